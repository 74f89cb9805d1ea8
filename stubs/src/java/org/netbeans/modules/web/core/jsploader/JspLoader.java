/*
 * Stand-in for the NetBeans 6 JSP module's loader and data object (*.jsp files), which the 6
 * generation finds by class name: it patches the loader's actions and asks the data object for
 * the page's URL. Registered in stubs/src/resources/META-INF/services.
 */
package org.netbeans.modules.web.core.jsploader;

import java.io.IOException;
import org.netbeans.modules.web.api.webmodule.WebModule;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.UniFileLoader;
import org.openide.util.actions.SystemAction;
import stubs.ide.DebugWrapper;

public final class JspLoader extends UniFileLoader {
    public JspLoader() {
        super("org.netbeans.modules.web.core.jsploader.JspLoader$JspDataObject");
        getExtensions().addExtension("jsp");
    }

    @Override
    protected SystemAction[] defaultActions() {
        // Only the debug action, unlike the IDE's JSP loader, which also offers Open and Edit.
        return new SystemAction[] {SystemAction.get(DebugWrapper.class)};
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws IOException {
        return new JspDataObject(primaryFile, this);
    }

    public static final class JspDataObject extends MultiDataObject {
        JspDataObject(FileObject file, MultiFileLoader loader) throws IOException {
            super(file, loader);
        }

        /** The page's part of the URL: its path in the web module's document base. */
        public String getURL() {
            return "/" + FileUtil.getRelativePath(WebModule.getWebModule(getPrimaryFile()).getDocumentBase(), getPrimaryFile());
        }
    }
}
