/*
 * Registers the profiler page in the IDE options dialog and moves settings between a settings
 * panel and the stored externalized options string. update loads the stored string into the panel
 * as AgentOptions, applyChanges writes the panel's properties string back, and isChanged compares
 * the two strings. cancel does nothing, so unapplied edits stay in the panel until update loads
 * the stored values again.
 */
package com.alvero.plugin.netbeans69.settings;

import com.alvero.agent.AgentOptions;
import com.alvero.settings.ProfilerSettingsPanel;

import java.awt.Image;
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
        Image im = ImageUtilities.loadImage("com/alvero/plugin/netbeans69/settings/profilerSettings.png");
        return new ImageIcon(im);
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
         * Because the field is static, every controller returned by create shares one panel. It
         * stays null until getComponent runs, so update, applyChanges and isChanged need
         * getComponent to be called first.
         */
        private static ProfilerSettingsPanel panel = null;

        public void update() {
            panel.applySettings(new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions()));
        }

        public void applyChanges() {
            AlveRoProfilerSettings2.setExternalizedOptions(panel.readSettings().toPropertiesString());
        }

        public void cancel() {
        }

        public boolean isValid() {
            return true;
        }

        public boolean isChanged() {
            String opts = AlveRoProfilerSettings2.getExternalizedOptions();
            // Null stored options count as empty, so a panel whose properties string is empty
            // reports no change.
            if (opts == null) {
                opts = "";
            }
            return !opts.equals(panel.readSettings().toPropertiesString());
        }

        public JComponent getComponent() {
            return getComponent(Lookup.getDefault());
        }

        public JComponent getComponent(Lookup lookup) {
            if (panel == null) {
                panel = new ProfilerSettingsPanel();
            }
            return panel;
        }

        public HelpCtx getHelpCtx() {
            return null;
        }

        public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        }

        public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        }
    }

}
