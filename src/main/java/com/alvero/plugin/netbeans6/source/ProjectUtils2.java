/*
 * Two lookup helpers: one reads a project's display name from its lookup, the other finds the
 * project that owns a node's primary file.
 */
package com.alvero.plugin.netbeans6.source;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public final class ProjectUtils2 {

  public static String getProjectDisplayName(Project project) {
    // See ProjectUtils.getInformation(project).getDisplayName()
    return project.getLookup().lookup(ProjectInformation.class).getDisplayName();
  }

  /**
   * The owner is found through the node's DataObject cookie; FileOwnerQuery returns null when no
   * project owns the file.
   */
  public static Project getOwnerProject(Node n) {
    return FileOwnerQuery.getOwner(n.getCookie(DataObject.class).getPrimaryFile());
  }

}
