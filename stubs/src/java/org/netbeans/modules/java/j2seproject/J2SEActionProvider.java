/*
 * Stand-in for the NetBeans 6 J2SE project type's action provider, which the 6 generation asks by
 * reflection (getTargetNames) for the Ant targets and properties of an action, as the IDE's Run
 * and Run File do. The served module declares getTargetNames only with another parameter list.
 */
package org.netbeans.modules.java.j2seproject;

import java.util.Properties;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

public final class J2SEActionProvider {
    private final Project project;

    public J2SEActionProvider(Project project) {
        this.project = project;
    }

    /** "run" runs the project; "run.single" runs the selected class of the src folder. */
    String[] getTargetNames(String command, Lookup context, Properties p) {
        if (command.equals("run")) {
            return new String[] {"run"};
        }
        // Other commands give null; the IDE's provider also maps build, clean, test.
        if (!command.equals("run.single")) {
            return null;
        }
        FileObject src = project.getProjectDirectory().getFileObject("src");
        String path = FileUtil.getRelativePath(src, context.lookup(DataObject.class).getPrimaryFile());
        p.setProperty("javac.includes", path);
        p.setProperty("run.class", path.substring(0, path.length() - ".java".length()).replace('/', '.'));
        return new String[] {"run-single"};
    }
}
