package com.alvero.plugin.netbeans69.settings;

import com.alvero.agent.OptionsModel;
import com.alvero.agent.OptionsPanel;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;

public final class AlveRoOptionsCategory extends OptionsCategory {

  public Icon getIcon() {
    return new ImageIcon(ImageUtilities.loadImage(
        "com/alvero/plugin/netbeans69/settings/profilerSettings.png"));
  }

  public String getCategoryName() {
    return "AlveRo Profiler";
  }

  public String getTitle() {
    return "AlveRo Java Profiler Integration";
  }

  public OptionsPanelController create() {
    return new ProfilerPanelController();
  }

  private static final class ProfilerPanelController extends OptionsPanelController {
    /**
     * Static, so every controller created by this category shares one panel. getComponent builds
     * it on first use.
     */
    private static OptionsPanel optionsPanel = null;

    @Override
    public void update() {
      // getComponent must have run first, because it creates the panel.
      optionsPanel.load(new OptionsModel(AlveRoProfilerSettings2.getExternalizedOptions()));
    }

    @Override
    public void applyChanges() {
      // The whole model is stored as a single serialized string.
      AlveRoProfilerSettings2.setExternalizedOptions(
          optionsPanel.getModel().serialize());
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
      return true;
    }

    @Override
    public boolean isChanged() {
      String oldOptions = AlveRoProfilerSettings2.getExternalizedOptions();
      // A missing value counts as empty, so an empty serialized model reports no change.
      if (oldOptions == null) {
        oldOptions = "";
      }
      return !oldOptions.equals(optionsPanel.getModel().serialize());
    }

    @Override
    public JComponent getComponent() {
      // The lookup is ignored; both overloads return the shared panel.
      return getComponent(Lookup.getDefault());
    }

    @Override
    public JComponent getComponent(Lookup lookup) {
      if (optionsPanel == null) {
        optionsPanel = new OptionsPanel();
      }
      return optionsPanel;
    }

    @Override
    public HelpCtx getHelpCtx() {
      return null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
  }
}
