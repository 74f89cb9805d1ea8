/*
 * Stand-in for the NetBeans 6 HTML module's loader and data object (*.html files), which the 6
 * generation finds by class name to patch the loader's actions and to tell a page from other
 * files. Registered in stubs/src/resources/META-INF/services.
 */
package org.netbeans.modules.html;

import java.io.IOException;
import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.loaders.UniFileLoader;
import org.openide.util.actions.SystemAction;
import stubs.ide.DebugWrapper;

public final class HtmlLoader extends UniFileLoader {
    public HtmlLoader() {
        super("org.netbeans.modules.html.HtmlLoader$HtmlDataObject");
        getExtensions().addExtension("html");
    }

    @Override
    protected SystemAction[] defaultActions() {
        return new SystemAction[] {SystemAction.get(DebugWrapper.class)};
    }

    @Override
    protected MultiDataObject createMultiObject(FileObject primaryFile) throws IOException {
        return new HtmlDataObject(primaryFile, this);
    }

    public static final class HtmlDataObject extends MultiDataObject {
        HtmlDataObject(FileObject file, MultiFileLoader loader) throws IOException {
            super(file, loader);
        }
    }
}
