/*
 * Stand-in for the IDE's Ant-based project support (the J2SE/web project types): a folder with
 * nbproject/project.xml is a project. The project is plain: its folder, a display name, its src
 * folder as Java sources, the <configuration> fragments of its project.xml, its properties
 * (nbproject/project.properties, through evaluator() as the IDE's types have it), the action provider of
 * its type (J2SE, web: see their stand-ins) and, when opened, its src folder registered as a
 * source root (as the IDE's project types do) so that the Java infrastructure indexes it. A web
 * project (type org.netbeans.modules.web.project) also has its module's server: the instance
 * j2ee.server.instance of nbproject/project.properties, or the one chosen in its properties; and
 * its module's files (document base "web"). The project's class is named as the IDE's project
 * types name theirs (J2SEProject, WebProject, NbModuleProject, FreeformProject; AntProject for
 * other types). Registered in stubs/src/resources/META-INF/services.
 */
package stubs.ide;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.swing.Icon;
import javax.swing.event.ChangeListener;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.modules.j2ee.dd.api.web.WebAppMetadata;
import org.netbeans.modules.j2ee.metadata.model.api.MetadataModel;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.api.J2eeModule;
import org.netbeans.modules.j2ee.deployment.devmodules.api.ModuleChangeReporter;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.java.j2seproject.J2SEActionProvider;
import org.netbeans.modules.web.project.WebActionProvider;
import org.netbeans.modules.web.spi.webmodule.WebModuleFactory;
import org.netbeans.modules.web.spi.webmodule.WebModuleImplementation;
import org.netbeans.modules.web.spi.webmodule.WebModuleProvider;
import org.netbeans.spi.project.AuxiliaryConfiguration;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.support.GenericSources;
import org.netbeans.spi.project.support.ant.PropertyEvaluator;
import org.netbeans.spi.project.support.ant.PropertyUtils;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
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
        if (!isProject(dir)) {
            return null;
        }
        switch (type(dir)) {
            case "org.netbeans.modules.ant.freeform": return new FreeformProject(dir);
            case "org.netbeans.modules.java.j2seproject": return new J2SEProject(dir);
            case "org.netbeans.modules.web.project": return new WebProject(dir);
            case "org.netbeans.modules.apisupport.project": return new NbModuleProject(dir);
            default: return new AntProject(dir);
        }
    }

    /** The project type that nbproject/project.xml names. */
    static String type(FileObject dir) {
        return projectXml(dir).getElementsByTagNameNS("*", "type").item(0).getTextContent();
    }

    static Document projectXml(FileObject dir) {
        try (InputStream in = dir.getFileObject("nbproject/project.xml").getInputStream()) {
            return XMLUtil.parse(new InputSource(in), false, true, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes nothing, unlike the IDE's Ant project support, which saves changed project metadata.
     */
    @Override
    public void saveProject(Project project) {
    }

    public static class AntProject implements Project {
        private final FileObject dir;
        private final Lookup lookup;
        private ClassPath sourcePath;

        AntProject(FileObject dir) {
            this.dir = dir;
            List<Object> services = new ArrayList<>(Arrays.asList(this, new Info(), new OpenedHook(), new Configuration(), (Sources) new JavaSources()));
            if ("org.netbeans.modules.java.j2seproject".equals(type(dir))) {
                services.add(new J2SEActionProvider(this));
            } else if ("org.netbeans.modules.web.project".equals(type(dir))) {
                org.netbeans.modules.web.api.webmodule.WebModule files = WebModuleFactory.createWebModule(new Web());
                services.addAll(Arrays.asList(new WebModule(), new WebActionProvider(this), (WebModuleProvider) file -> files));
            }
            this.lookup = Lookups.fixed(services.toArray());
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

        /** What a project type with one source root answers. */
        public FileObject getSourceDirectory() {
            return dir.getFileObject("src");
        }

        /** The project's properties (nbproject/project.properties), as the IDE's Ant-based project types evaluate them. */
        PropertyEvaluator evaluator() {
            return PropertyUtils.sequentialPropertyEvaluator(null,
                    PropertyUtils.propertiesFilePropertyProvider(FileUtil.toFile(dir.getFileObject("nbproject/project.properties"))));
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
                // The folder's name; the IDE's Ant project types take the name from project.xml.
                return dir.getNameExt();
            }

            @Override
            public String getDisplayName() {
                return dir.getNameExt();
            }

            @Override
            public Icon getIcon() {
                // No icon, unlike the IDE's project types.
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

        /** The src folder as the project's Java sources; the project folder as its generic ones. */
        private final class JavaSources implements Sources {
            @Override
            public SourceGroup[] getSourceGroups(String type) {
                FileObject src = getSourceDirectory();
                return !type.equals("java") ? GenericSources.genericOnly(AntProject.this).getSourceGroups(type)
                        : src == null ? new SourceGroup[0]
                        : new SourceGroup[] {GenericSources.group(AntProject.this, src, "src", "Source Packages", null, null)};
            }

            @Override
            public void addChangeListener(ChangeListener listener) {
            }

            @Override
            public void removeChangeListener(ChangeListener listener) {
            }
        }

        /** The <configuration> fragments of project.xml (shared); there are no private ones. */
        private final class Configuration implements AuxiliaryConfiguration {
            @Override
            public Element getConfigurationFragment(String elementName, String namespace, boolean shared) {
                NodeList found = projectXml(dir).getElementsByTagNameNS(namespace, elementName);
                // Non-shared fragments always give null; the IDE reads them from
                // nbproject/private/private.xml.
                return shared && found.getLength() > 0 ? (Element) found.item(0) : null;
            }

            @Override
            public void putConfigurationFragment(Element fragment, boolean shared) {
                // Always throws, where the IDE writes the fragment into project.xml.
                throw new UnsupportedOperationException("read-only project");
            }

            @Override
            public boolean removeConfigurationFragment(String elementName, String namespace, boolean shared) {
                // Removes nothing and always answers false.
                return false;
            }
        }

        /** The web module's server instance; choosing one readies its J2EE platform, as the project's classpath does. */
        private final class WebModule extends J2eeModuleProvider {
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
            public String getServerID() {
                // A fixed ID, not the server type of the chosen instance as in the IDE.
                return "StubServer";
            }

            @Override
            public J2eeModule getJ2eeModule() {
                // No module, unlike the IDE's web project.
                return null;
            }

            @Override
            public ModuleChangeReporter getModuleChangeReporter() {
                return null;
            }
        }

        /** A web project's module files: its pages in "web", its classes in "src". */
        private final class Web implements WebModuleImplementation {
            @Override
            public FileObject getDocumentBase() {
                return dir.getFileObject("web");
            }

            @Override
            public String getContextPath() {
                return "/" + dir.getNameExt();
            }

            @Override
            public String getJ2eePlatformVersion() {
                // Fixed, whatever the project sets; the IDE's web project reads it from its
                // properties.
                return "1.4";
            }

            @Override
            public FileObject getWebInf() {
                // Null even when web/WEB-INF exists, unlike the IDE's web project.
                return null;
            }

            @Override
            public FileObject getDeploymentDescriptor() {
                return null;
            }

            @Override
            public FileObject[] getJavaSources() {
                return new FileObject[] {getSourceDirectory()};
            }

            @Override
            public MetadataModel<WebAppMetadata> getMetadataModel() {
                return null;
            }
        }

        private final class OpenedHook extends ProjectOpenedHook {
            @Override
            protected void projectOpened() {
                // Only boot and source paths; the IDE's types also register the compile path.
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

    /** The IDE's freeform project type (a project.xml of type org.netbeans.modules.ant.freeform). */
    public static final class FreeformProject extends AntProject {
        FreeformProject(FileObject dir) {
            super(dir);
        }
    }

    public static final class J2SEProject extends AntProject {
        J2SEProject(FileObject dir) {
            super(dir);
        }

        /** Declared by the project's class itself (the plug-ins ask its class by reflection). */
        @Override
        PropertyEvaluator evaluator() {
            return super.evaluator();
        }
    }

    public static final class WebProject extends AntProject {
        WebProject(FileObject dir) {
            super(dir);
        }

        /** Declared by the web project's class itself (the plug-ins ask its class by reflection). */
        @Override
        public FileObject getSourceDirectory() {
            return super.getSourceDirectory();
        }

        @Override
        PropertyEvaluator evaluator() {
            return super.evaluator();
        }
    }

    public static final class NbModuleProject extends AntProject {
        NbModuleProject(FileObject dir) {
            super(dir);
        }
    }
}
