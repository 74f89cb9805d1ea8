/*
 * Stand-in for the IDE's JSP and HTML file types (the web and HTML modules' data loaders): a .jsp
 * file is a JspDataObject, an .html file an HtmlDataObject, as the profile actions tell them apart
 * by class name. Registered in stubs/src/resources/META-INF/services.
 */
package stubs.ide;

import java.io.IOException;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.UniFileLoader;

public final class WebPages extends UniFileLoader {
    public WebPages() {
        super("org.openide.loaders.MultiDataObject");
    }

    @Override
    protected void initialize() {
        super.initialize();
        getExtensions().addExtension("jsp");
        getExtensions().addExtension("html");
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject file) throws IOException {
        return file.hasExt("jsp") ? new JspDataObject(file, this) : new HtmlDataObject(file, this);
    }

    public static final class JspDataObject extends MultiDataObject {
        JspDataObject(FileObject file, MultiFileLoader loader) throws DataObjectExistsException {
            super(file, loader);
        }
    }

    public static final class HtmlDataObject extends MultiDataObject {
        HtmlDataObject(FileObject file, MultiFileLoader loader) throws DataObjectExistsException {
            super(file, loader);
        }
    }
}
