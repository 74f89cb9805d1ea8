/*
 * Puts the main project profile action on the toolbar as a drop-down button. Clicking the button
 * runs the action. Its popup holds an item for the same action and an item that opens the options
 * panel. Every Action method delegates to the wrapped action, so enabled state, values and
 * listeners all live there. The button is built on the first getToolbarPresenter call and cached
 * after that.
 */
package com.alvero.plugin.netbeans70.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.netbeans.api.options.OptionsDisplayer;
import org.openide.awt.Actions;
import org.openide.awt.DropDownButtonFactory;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.Presenter;

public final class ToolbarDropdownAction implements Action, Presenter.Toolbar {

    /**
     * One wrapped action is created for each instance, and every delegate method below targets it.
     */
    final Action action = MyModuleInstall.profileProject();
    /**
     * Null until getToolbarPresenter first runs; later calls return the same button.
     */
    private Component toolbarPresenter;

    public Component getToolbarPresenter() {
        if (toolbarPresenter == null) {
            // The starting text comes from the action's menuText value; later changes reach the
            // item through the listener below.
            final JMenuItem menuItem = new JMenuItem((String) action.getValue("menuText"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    action.actionPerformed(evt);
                }
            });
            // This is registered only once, inside the null check. It mirrors changes to enabled
            // and menuText onto the menu item and ignores every other property.
            action.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String prop = evt.getPropertyName();
                    if ("enabled".equals(prop)) {
                        menuItem.setEnabled((Boolean) evt.getNewValue());
                    } else if ("menuText".equals(prop)) {
                        menuItem.setText((String) evt.getNewValue());
                    }
                }
            });
            final JMenuItem optionsMenuItem = new JMenuItem("Profiler Options...");
            optionsMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Opens the IDE options dialog at the category id "AlveRoOptionsPanel".
                    OptionsDisplayer.getDefault().open("AlveRoOptionsPanel");
                }
            });
            JPopupMenu menu = new JPopupMenu() {
                @Override
                public void setVisible(boolean b) {
                    // Re-reads the action's enabled state each time the popup is shown or hidden.
                    // This keeps the item correct even without a change event. The options item
                    // stays enabled.
                    menuItem.setEnabled(action.isEnabled());
                    optionsMenuItem.setEnabled(true);
                    super.setVisible(b);
                }
            };
            menu.add(menuItem);
            menu.add(optionsMenuItem);
            JButton button = DropDownButtonFactory.createDropDownButton(new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans70/actions/resources/profile.png")), menu);
            // Binds the button to the action, so a click runs it and its enabled state follows the
            // action.
            Actions.connect(button, action);
            toolbarPresenter = button;
        }
        return toolbarPresenter;
    }

    public Object getValue(String key) {
        return action.getValue(key);
    }

    public void putValue(String key, Object value) {
        action.putValue(key, value);
    }

    /**
     * Changes the shared action's state; the listener added in getToolbarPresenter then forwards
     * it to the menu item.
     */
    public void setEnabled(boolean b) {
        action.setEnabled(b);

    }

    public boolean isEnabled() {
        return action.isEnabled();
    }

    /**
     * Listeners attach to the wrapped action itself, so they receive the same events as the menu
     * item listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e) {
        action.actionPerformed(e);
    }
}
