/*
 * Stand-in for the IDE's Ant-based project support (the J2SE/web project types): a folder with
 * nbproject/project.xml is a project. The project is plain: its folder, a display name, the
 * <configuration> fragments of its project.xml and, when opened, its src folder registered as a
 * source root (as the IDE's project types do) so that the Java infrastructure indexes it. A web
 * project (type org.netbeans.modules.web.project) also has its module's server: the instance
 * j2ee.server.instance of nbproject/project.properties, or the one chosen in its properties, and its
 * pages' folder (document base) web.
 * Registered in stubs/src/resources/META-INF/services.
 */
package stubs.ide;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import javax.swing.Icon;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.j2ee.core.Profile;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.api.J2eeModule;
import org.netbeans.modules.j2ee.deployment.devmodules.api.ModuleChangeReporter;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.dd.api.web.WebAppMetadata;
import org.netbeans.modules.j2ee.metadata.model.api.MetadataModel;
import org.netbeans.modules.web.spi.webmodule.WebModuleFactory;
import org.netbeans.modules.web.spi.webmodule.WebModuleImplementation2;
import org.netbeans.modules.web.spi.webmodule.WebModuleProvider;
import org.netbeans.spi.project.AuxiliaryConfiguration;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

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
            Object[] services = {this, new Info(), new OpenedHook(), new Configuration(), new WebModule()};
            boolean web = "org.netbeans.modules.web.project".equals(projectXml().getElementsByTagNameNS("*", "type").item(0).getTextContent());
            this.lookup = Lookups.fixed(web ? services : Arrays.copyOf(services, 4));
        }

        private Document projectXml() {
            try (InputStream in = dir.getFileObject("nbproject/project.xml").getInputStream()) {
                return XMLUtil.parse(new InputSource(in), false, true, null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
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

        /** The <configuration> fragments of project.xml (shared); there are no private ones. */
        private final class Configuration implements AuxiliaryConfiguration {
            @Override
            public Element getConfigurationFragment(String elementName, String namespace, boolean shared) {
                NodeList found = projectXml().getElementsByTagNameNS(namespace, elementName);
                return shared && found.getLength() > 0 ? (Element) found.item(0) : null;
            }

            @Override
            public void putConfigurationFragment(Element fragment, boolean shared) {
                throw new UnsupportedOperationException("read-only project");
            }

            @Override
            public boolean removeConfigurationFragment(String elementName, String namespace, boolean shared) {
                return false;
            }
        }

        /** The web module's server instance; choosing one readies its J2EE platform, as the project's classpath does. */
        private final class WebModule extends J2eeModuleProvider implements WebModuleProvider {
            private String serverInstanceID;

            @Override
            public synchronized String getServerInstanceID() {
                if (serverInstanceID == null) {
                    Properties p = new Properties();
                    try (InputStream in = dir.getFileObject("nbproject/project.properties").getInputStream()) {
                        p.load(in);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    setServerInstanceID(p.getProperty("j2ee.server.instance"));
                }
                return serverInstanceID;
            }

            @Override
            public synchronized void setServerInstanceID(String id) {
                try {
                    Deployment.getDefault().getServerInstance(id).getJ2eePlatform();
                } catch (Exception e) {
                    throw new IllegalArgumentException("no such server: " + id, e);
                }
                serverInstanceID = id;
            }

            @Override
            public org.netbeans.modules.web.api.webmodule.WebModule findWebModule(FileObject file) {
                return WebModuleFactory.createWebModule(new WebModuleImplementation2() {
                    public FileObject getDocumentBase() { return dir.getFileObject("web"); }
                    public String getContextPath() { return "/" + dir.getNameExt(); }
                    public Profile getJ2eeProfile() { return Profile.JAVA_EE_5; }
                    public FileObject getWebInf() { return null; }
                    public FileObject getDeploymentDescriptor() { return null; }
                    public FileObject[] getJavaSources() { return new FileObject[0]; }
                    public MetadataModel<WebAppMetadata> getMetadataModel() { return null; }
                    public void addPropertyChangeListener(PropertyChangeListener listener) { }
                    public void removePropertyChangeListener(PropertyChangeListener listener) { }
                });
            }

            @Override
            public String getServerID() {
                return "StubServer";
            }

            @Override
            public J2eeModule getJ2eeModule() {
                return null;
            }

            @Override
            public ModuleChangeReporter getModuleChangeReporter() {
                return null;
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
