package com.alvero.plugin.netbeans68.a;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;

/**
 * The profiling session name for a project (its display name), under the name ProfileServerTask
 * uses.
 */
public final class d {
  public static String a(Project project) {
    return ProjectUtils.getInformation(project).getDisplayName();
  }
}
