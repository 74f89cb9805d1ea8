package com.alvero.plugin.netbeans68;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;

/**
 * ServerStarter under the name ProfileServerTask uses: a(options) starts WebLogic in profile mode.
 */
public final class a_2 extends ServerStarter {
  public a_2(DeploymentManager deploymentManager, StartServer startServer, InstanceProperties instanceProperties) {
    super(deploymentManager, startServer, instanceProperties);
  }

  public ProgressObject a(String javaOptions) {
    return startInProfileMode(javaOptions);
  }
}
