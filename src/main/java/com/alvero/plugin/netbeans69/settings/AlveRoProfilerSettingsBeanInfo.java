/*
 * Bean info that reports no properties and no icon for its bean, so introspection finds nothing to
 * edit or show.
 */
package com.alvero.plugin.netbeans69.settings;

import java.awt.Image;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public final class AlveRoProfilerSettingsBeanInfo extends SimpleBeanInfo {

  public @Override PropertyDescriptor[] getPropertyDescriptors() {
    return new PropertyDescriptor[0];
  }

  public @Override Image getIcon(int iconType) {
    return null;
  }
}
