/*
 * Adds a profiler page to the NetBeans Options dialog, with an icon, name and title, and a
 * controller that moves settings between a stored options string and a settings panel. The
 * controller keeps one static panel, created lazily in getComponent. update, applyChanges and
 * isChanged all use that panel, so getComponent must run before them. Settings are read and
 * written as one externalized string through AlveRoProfilerSettings2.
 */
package com.alvero.plugin.netbeans70.settings;

import com.alvero.ideplugin.SettingsModel;
import com.alvero.ideplugin.ProfilerSettingsPanel;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;

/**
 * Options category for the AlveRo profiler settings panel
 */
public final class AlveRoOptionsCategory extends OptionsCategory {
    @Override
    public Icon getIcon() {
        return new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans70/settings/profilerSettings.png"));
    }
    @Override
    public String getCategoryName() {
        return "AlveRo Profiler";
    }
    @Override
    public String getTitle() {
        return "AlveRo Java Profiler Integration";
    }
    @Override
    public OptionsPanelController create() {
        return new ProfilerPanelController();
    }

    private static final class ProfilerPanelController extends OptionsPanelController {
        /**
         * Static, so every controller returned by create() shares this single panel.
         */
        private static ProfilerSettingsPanel panel;

        public void update() {
            // Wraps the stored options string in a SettingsModel and loads it into the panel.
            panel.setOptions(new SettingsModel(AlveRoProfilerSettings2.getExternalizedOptions()));
        }
        public void applyChanges() {
            // Saves the panel's options in the same properties-string form that isChanged compares
            // against.
            AlveRoProfilerSettings2.setExternalizedOptions(panel.getOptions().toPropertiesString());
        }
        public void cancel() {
        }
        public boolean isValid() {
            return true;
        }
        public boolean isChanged() {
            String oldValue = AlveRoProfilerSettings2.getExternalizedOptions();
            // A null stored value is compared as an empty string, so the equals call below cannot
            // throw.
            if (oldValue == null) {
                oldValue = "";
            }
            // Reports a change whenever the panel's serialized options differ from the stored
            // text.
            return !(oldValue.equals(panel.getOptions().toPropertiesString()));
        }
        public JComponent getComponent(Lookup masterLookup) {
            // The panel is created on first request and reused after that.
            if (panel == null) {
                panel = new ProfilerSettingsPanel();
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
}
