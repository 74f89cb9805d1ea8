/*
 * Registers an options-dialog category whose controller shows a ProfilerSettingsPanel and moves
 * settings between it and AlveRoProfilerSettings2 as a properties string. update loads the stored
 * string into AgentOptions and applies it to the panel, applyChanges writes the panel's settings
 * back, and isChanged compares the two strings. The panel is a static field created lazily and
 * shared by every controller, so getComponent must run before update, applyChanges or isChanged
 * use it.
 */
package com.alvero.plugin.netbeans6.settings;

import com.alvero.agent.AgentOptions;
import com.alvero.settings.ProfilerSettingsPanel;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.Utilities;

public final class AlveRoOptionsCategory extends OptionsCategory {

    public Icon getIcon() {
        return new ImageIcon(Utilities.loadImage("com/alvero/plugin/netbeans6/settings/profilerSettings.png"));
    }

    public String getCategoryName() {
        return "AlveRo Profiler";
    }

    public String getTitle() {
        return "AlveRo Java Profiler Integration";
    }

    /**
     * Each call returns a new controller, but every controller shares the same static panel.
     */
    public OptionsPanelController create() {
        return new ProfilerPanelController();
    }

    private final static class ProfilerPanelController extends OptionsPanelController {
        private static ProfilerSettingsPanel panel = null;

        public void update() {
            panel.applySettings(new AgentOptions(AlveRoProfilerSettings2.getInstance().getExternalizedOptions()));
        }

        public void applyChanges() {
            AlveRoProfilerSettings2.getInstance().setExternalizedOptions(panel.readSettings().toPropertiesString());
        }

        public void cancel() {
        }

        /**
         * Any panel content is accepted; no validation is done.
         */
        public boolean isValid() {
            return true;
        }

        public boolean isChanged() {
            String options = AlveRoProfilerSettings2.getInstance().getExternalizedOptions();
            // A null stored value is compared as the empty string, so a never-saved setting only
            // counts as changed if the panel's string is not empty.
            if (options == null) options = "";
            return !options.equals(panel.readSettings().toPropertiesString());
        }

        public JComponent getComponent() {
            return getComponent(Lookup.getDefault());
        }

        public JComponent getComponent(Lookup masterLookup) {
            if (panel == null) panel = new ProfilerSettingsPanel();
            return panel;
        }

        public HelpCtx getHelpCtx() {
            return null;
        }

        /**
         * Listeners are ignored, so this controller never fires change events to the dialog.
         */
        public void addPropertyChangeListener(PropertyChangeListener propertychangelistener) {
        }

        public void removePropertyChangeListener(PropertyChangeListener propertychangelistener) {
        }
    }
}
