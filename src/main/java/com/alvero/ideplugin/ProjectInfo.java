/*
 * Immutable pair of an IDE project's name and version string; getVersionCode parses the version
 * through VersionNumbers.parseVersionCode, and toString shows both through
 * Strings.quoteForDisplay.
 */
package com.alvero.ideplugin;

import com.alvero.util.Strings;
import com.alvero.util.VersionNumbers;

import org.jetbrains.annotations.NotNull;

public class ProjectInfo {

	@NotNull
	public final String projectName;

	@NotNull
	public final String version;

	public ProjectInfo(@NotNull final String projectName, @NotNull final String version) {
		this.projectName = projectName;
		this.version = version;
	}
	
	public int getVersionCode() {
		return VersionNumbers.parseVersionCode(version);
	}
	
	@Override
	public String toString() {
		return "[project=" + Strings.quoteForDisplay(projectName) 
				+ ", version=" + Strings.quoteForDisplay(version) + "]";
	}
}
