/*
 * Bridges the Options dialog to the single stored options string. getComponent creates the panel
 * lazily and update() fills it from AlveRoProfilerSettings2. isChanged() and applyChanges() both
 * turn the panel back into properties text, first to compare it with the stored string and then to
 * store it.
 */
package com.alvero.plugin.netbeans68.settings;

import com.alvero.launcher.AgentSettings;
import com.alvero.launcher.SettingsPanel;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * launcher.SettingsPanel in the Options dialog (the layer's OptionsDialog/AlveRoOptionsPanel): it
 * shows the stored options, and OK stores what it shows.
 */
public final class SettingsPanelController extends OptionsPanelController {
  /**
   * The panel is null until getComponent first runs, and update, applyChanges and isChanged all
   * dereference it, so the dialog must ask for the component first.
   */
  private SettingsPanel panel;

  public void update() {
    panel.load(new AgentSettings(AlveRoProfilerSettings2.getExternalizedOptions()));
  }

  public void applyChanges() {
    AlveRoProfilerSettings2.setExternalizedOptions(panel.save().toPropertiesString());
  }

  public void cancel() {
  }

  public boolean isValid() {
    return true;
  }

  public boolean isChanged() {
    // Changed means the panel's text differs from the stored string, so any non-empty text counts
    // as a change while nothing is stored yet.
    return !AlveRoProfilerSettings2.getExternalizedOptions().equals(panel.save().toPropertiesString());
  }

  public JComponent getComponent(Lookup masterLookup) {
    if (panel == null) {
      panel = new SettingsPanel();
    }
    return panel;
  }

  public HelpCtx getHelpCtx() {
    return null;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
  }
}
