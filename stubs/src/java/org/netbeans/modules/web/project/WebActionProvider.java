/*
 * Stand-in for the NetBeans 6 web project type's action provider, whose internals the 6 generation
 * reaches by reflection to profile one file of a web project: the selected HTML pages and Java
 * sources, whether a class has a main method, and the project (its source directory).
 */
package org.netbeans.modules.web.project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

public final class WebActionProvider {
    private final Project project;

    public WebActionProvider(Project project) {
        this.project = project;
    }

    private static FileObject[] selected(Lookup context, String ext) {
        List<FileObject> files = new ArrayList<>();
        for (DataObject d : context.lookupAll(DataObject.class)) {
            if (ext.equals(d.getPrimaryFile().getExt())) {
                files.add(d.getPrimaryFile());
            }
        }
        return files.toArray(new FileObject[0]);
    }

    FileObject[] findHtml(Lookup context) {
        return selected(context, "html");
    }

    FileObject[] findJavaSources(Lookup context) {
        return selected(context, "java");
    }

    boolean hasMainMethod(FileObject file) throws IOException {
        // A text match, not the IDE's analysis of the parsed class.
        return file.asText().contains("static void main(");
    }
}
