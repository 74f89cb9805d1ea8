/*
 * Stand-in for an application server plug-in of the IDE (a j2eeserver JSR-88 plug-in: its layer is
 * stubs/src/resources/stubs/server/layer.xml, merged by the IDE stand-in). Its instances are
 * "stubserver:<kind>" (tomcat, weblogic, jboss, and other: a server the profiler plug-ins do not
 * support); each server is the plain Java process StubServer,
 * started with the JVM options it is given. The deployment managers carry the class names the
 * profiler plug-ins look for (...TomcatManager, ...JBDeploymentManager; WebLogic's is
 * org.netbeans.modules.j2ee.weblogic9.deploy.WLDeploymentManager).
 */
package stubs.server;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;
import javax.enterprise.deploy.spi.status.ProgressObject;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.modules.j2ee.deployment.plugins.spi.FindJSPServlet;
import org.netbeans.modules.j2ee.deployment.plugins.spi.IncrementalDeployment;
import org.netbeans.modules.j2ee.deployment.plugins.spi.J2eePlatformFactory;
import org.netbeans.modules.j2ee.deployment.plugins.spi.J2eePlatformImpl;
import org.netbeans.modules.j2ee.deployment.plugins.spi.OptionalDeploymentManagerFactory;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;
import org.netbeans.modules.j2ee.weblogic9.deploy.WLDeploymentManager;
import org.netbeans.modules.j2ee.weblogic9.optional.WLStartServer;
import org.netbeans.spi.project.libraries.LibraryImplementation;
import org.openide.filesystems.FileObject;

/**
 * Unlike a JSR-88 factory, whose getDeploymentManager gives a connected manager, this stub ignores
 * the user name and password and gives the same disconnected manager for both calls.
 */
public final class StubServers implements DeploymentFactory {
    @Override
    public boolean handlesURI(String uri) {
        return uri != null && uri.startsWith("stubserver:");
    }

    @Override
    public DeploymentManager getDeploymentManager(String uri, String username, String password) {
        return getDisconnectedDeploymentManager(uri);
    }

    @Override
    public DeploymentManager getDisconnectedDeploymentManager(String uri) {
        // The kind after "stubserver:" picks the manager class, and any kind other than weblogic,
        // jboss or other falls to TomcatManager, so "stubserver:foo" gives a TomcatManager.
        switch (uri.substring("stubserver:".length())) {
            case "weblogic": return new WLDeploymentManager(uri);
            case "jboss": return new JBDeploymentManager(uri);
            case "other": return new Manager(uri);
            default: return new TomcatManager(uri);
        }
    }

    @Override
    public String getDisplayName() {
        return "Stand-in server";
    }

    @Override
    public String getProductVersion() {
        return "1.0";
    }

    /** The layer's value of an instance's server folder (domainRoot, root-dir): stubs/servers/<kind>. */
    public static String home(FileObject instance) {
        return new File("stubs/servers/" + instance.getName().substring("stub_".length())).getAbsolutePath();
    }

    public static final class TomcatManager extends Manager {
        TomcatManager(String uri) {
            super(uri);
        }
    }

    public static final class JBDeploymentManager extends Manager {
        JBDeploymentManager(String uri) {
            super(uri);
        }
    }

    public static final class Optional extends OptionalDeploymentManagerFactory {
        @Override
        public StartServer getStartServer(DeploymentManager dm) {
            return dm instanceof WLDeploymentManager ? new WLStartServer() : new StubStartServer(((Manager) dm).uri);
        }

        @Override
        public IncrementalDeployment getIncrementalDeployment(DeploymentManager dm) {
            return null;
        }

        @Override
        public FindJSPServlet getFindJSPServlet(DeploymentManager dm) {
            return null;
        }
    }

    /** The server's J2EE platform: no libraries of its own, run on the IDE's default Java platform. */
    public static final class Platforms extends J2eePlatformFactory {
        @Override
        public J2eePlatformImpl getJ2eePlatformImpl(DeploymentManager dm) {
            return new J2eePlatformImpl() {
                public LibraryImplementation[] getLibraries() { return new LibraryImplementation[0]; }
                public String getDisplayName() { return "Stand-in server"; }
                public Image getIcon() { return null; }
                public File[] getPlatformRoots() { return new File[0]; }
                public File[] getToolClasspathEntries(String toolName) { return new File[0]; }
                public boolean isToolSupported(String toolName) { return false; }
                public Set getSupportedJavaPlatformVersions() { return Collections.emptySet(); }
                public JavaPlatform getJavaPlatform() { return null; }
            };
        }
    }

    /** A deployment manager that deploys nothing (the profiler plug-ins only start servers). */
    public static class Manager implements DeploymentManager {
        protected final String uri;

        protected Manager(String uri) {
            this.uri = uri;
        }

        public Target[] getTargets() { return new Target[0]; }
        public TargetModuleID[] getRunningModules(ModuleType type, Target[] targets) { return new TargetModuleID[0]; }
        public TargetModuleID[] getNonRunningModules(ModuleType type, Target[] targets) { return new TargetModuleID[0]; }
        public TargetModuleID[] getAvailableModules(ModuleType type, Target[] targets) { return new TargetModuleID[0]; }
        public DeploymentConfiguration createConfiguration(DeployableObject object) { return null; }
        /**
         * Every deploy, start, stop, undeploy and redeploy call here gives null instead of the
         * ProgressObject a JSR-88 deployment manager returns.
         */
        public ProgressObject distribute(Target[] targets, File archive, File plan) { return null; }
        public ProgressObject distribute(Target[] targets, InputStream archive, InputStream plan) { return null; }
        public ProgressObject distribute(Target[] targets, ModuleType type, InputStream archive, InputStream plan) { return null; }
        public ProgressObject start(TargetModuleID[] modules) { return null; }
        public ProgressObject stop(TargetModuleID[] modules) { return null; }
        public ProgressObject undeploy(TargetModuleID[] modules) { return null; }
        public boolean isRedeploySupported() { return false; }
        public ProgressObject redeploy(TargetModuleID[] modules, File archive, File plan) { return null; }
        public ProgressObject redeploy(TargetModuleID[] modules, InputStream archive, InputStream plan) { return null; }
        public void release() { }
        public Locale getDefaultLocale() { return Locale.getDefault(); }
        public Locale getCurrentLocale() { return Locale.getDefault(); }
        /**
         * The argument is ignored, so getCurrentLocale stays the default locale.
         */
        public void setLocale(Locale locale) { }
        public Locale[] getSupportedLocales() { return new Locale[] {Locale.getDefault()}; }
        /**
         * Answers false for every locale, the default one that getSupportedLocales lists included.
         */
        public boolean isLocaleSupported(Locale locale) { return false; }
        public DConfigBeanVersionType getDConfigBeanVersion() { return DConfigBeanVersionType.V1_4; }
        public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) { return false; }
        /**
         * The argument is ignored, so getDConfigBeanVersion stays V1_4.
         */
        public void setDConfigBeanVersion(DConfigBeanVersionType version) { }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + uri + "]";
        }
    }
}
