/*
 * Stand-in for the IDE's Ant-based project support (the J2SE/web project types): a folder with
 * nbproject/project.xml is a project. The project is plain: its folder, a display name and, when
 * opened, its src folder registered as a source root (as the IDE's project types do) so that the
 * Java infrastructure indexes it. Registered in stubs/src/resources/META-INF/services.
 */
package stubs.ide;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import javax.swing.Icon;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class AntProjectFactory implements ProjectFactory {
    @Override
    public boolean isProject(FileObject dir) {
        return dir.getFileObject("nbproject/project.xml") != null;
    }

    @Override
    public Project loadProject(FileObject dir, ProjectState state) throws IOException {
        return isProject(dir) ? new AntProject(dir) : null;
    }

    @Override
    public void saveProject(Project project) {
    }

    public static final class AntProject implements Project {
        private final FileObject dir;
        private final Lookup lookup;
        private ClassPath sourcePath;

        AntProject(FileObject dir) {
            this.dir = dir;
            this.lookup = Lookups.fixed(this, new Info(), new OpenedHook());
        }

        @Override
        public FileObject getProjectDirectory() {
            return dir;
        }

        @Override
        public Lookup getLookup() {
            return lookup;
        }

        /** The src folder (empty if there is none). */
        synchronized ClassPath sourcePath() {
            if (sourcePath == null) {
                FileObject src = dir.getFileObject("src");
                sourcePath = src == null ? ClassPath.EMPTY : ClassPathSupport.createClassPath(src);
            }
            return sourcePath;
        }

        ClassPath bootPath() {
            return JavaPlatform.getDefault().getBootstrapLibraries();
        }

        @Override
        public String toString() {
            return "AntProject[" + dir.getPath() + "]";
        }

        private final class Info implements ProjectInformation {
            @Override
            public String getName() {
                return dir.getNameExt();
            }

            @Override
            public String getDisplayName() {
                return dir.getNameExt();
            }

            @Override
            public Icon getIcon() {
                return null;
            }

            @Override
            public Project getProject() {
                return AntProject.this;
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {
            }

            @Override
            public void removePropertyChangeListener(PropertyChangeListener listener) {
            }
        }

        private final class OpenedHook extends ProjectOpenedHook {
            @Override
            protected void projectOpened() {
                GlobalPathRegistry.getDefault().register(ClassPath.BOOT, new ClassPath[] {bootPath()});
                GlobalPathRegistry.getDefault().register(ClassPath.SOURCE, new ClassPath[] {sourcePath()});
            }

            @Override
            protected void projectClosed() {
                GlobalPathRegistry.getDefault().unregister(ClassPath.SOURCE, new ClassPath[] {sourcePath()});
                GlobalPathRegistry.getDefault().unregister(ClassPath.BOOT, new ClassPath[] {bootPath()});
            }
        }
    }
}
