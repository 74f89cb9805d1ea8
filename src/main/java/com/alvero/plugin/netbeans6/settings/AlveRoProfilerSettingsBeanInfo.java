/*
 * Bean info that reports an empty property list and no icon.
 */
package com.alvero.plugin.netbeans6.settings;

import java.awt.Image;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class AlveRoProfilerSettingsBeanInfo extends SimpleBeanInfo {

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// An empty array, rather than null, keeps introspection from falling back to automatic
		// property discovery.
		return new PropertyDescriptor[0];
	}

	@Override
	public Image getIcon(int iconKind) {

		/* Image used in Global Options dialog box. */
		return null;
	}
}
