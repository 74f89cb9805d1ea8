/*
 * Toolbar action that forwards every Action method to the main-project profile action built by
 * MyModuleInstall and presents itself as a drop-down button. Clicking the button runs that action
 * through Actions.connect. Its popup offers the same profiling entry plus one that opens the
 * options panel registered as AlveRoOptionsPanel. The button is created on first request and
 * reused afterwards.
 */
package com.alvero.plugin.netbeans69.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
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
   * Each instance builds its own delegate, so enabled state and values set here live on that
   * delegate alone.
   */
  private final Action profileAction = MyModuleInstall.profileProject();
  private Component toolbarButton;

  public Component getToolbarPresenter() {
    // Built only on the first call; later calls return the cached button.
    if (toolbarButton == null) {
      final JMenuItem profileItem = new JMenuItem("Profile Main Project");

      profileItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          profileAction.actionPerformed(e);
        }
      });

      final JMenuItem optionsItem = new JMenuItem("Profiler Options...");
      optionsItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          OptionsDisplayer.getDefault().open("AlveRoOptionsPanel");
        }
      });


      // Each time the popup is shown or hidden, the profile item is re-synced to the delegate's
      // current enabled state, while the options item stays enabled.
      JPopupMenu popup = new JPopupMenu() {
        @Override
        public void setVisible(boolean b) {
          profileItem.setEnabled(profileAction.isEnabled());
          optionsItem.setEnabled(true);
          super.setVisible(b);
        }
      };
      popup.add(profileItem);
      popup.add(optionsItem);

      // the first argument of DropDownButtonFactory#createDropDownButton
      final Icon iconOfDropDown = new ImageIcon(ImageUtilities.loadImage(
          "com/alvero/plugin/netbeans69/actions/resources/profile.png"
      ));
      JButton button = DropDownButtonFactory.createDropDownButton(
          iconOfDropDown,
          popup
      );

      // Ties the button's click and enabled state to the delegate, so the main part of the
      // drop-down behaves as a plain button for it.
      Actions.connect(button, profileAction);

      return toolbarButton = button;
    } else {
      return toolbarButton;
    }
  }


  /**
   * From here on every method forwards to the delegate, so callers and listeners work with the
   * delegate's own values.
   */
  public Object getValue(String key) {
    return profileAction.getValue(key);
  }

  public void putValue(String key, Object value) {
    profileAction.putValue(key, value);
  }

  public void setEnabled(boolean b) {
    profileAction.setEnabled(b);
  }

  public boolean isEnabled() {
    return profileAction.isEnabled();
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    profileAction.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    profileAction.removePropertyChangeListener(listener);
  }

  public void actionPerformed(ActionEvent e) {
    profileAction.actionPerformed(e);
  }

}
