/*
 * Builds the Swing settings panel as tabs: CPU profiling mode, an optional JVM architecture
 * choice, and advanced options. The panel converts between its controls and SettingsModel.
 * setOptions pushes a model into the controls, and getOptions reads the controls back into a new
 * model, mapping each CPU radio button to a fixed startup-flags value. A shared listener keeps the
 * CPU mode buttons enabled only while CPU profiling is checked. Static helpers create unfocusable,
 * transparent buttons and find a parent window for dialogs.
 */
package com.alvero.ideplugin;

import com.alvero.config.IdeConfig;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.util.CpuArch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings editor for SettingsModel. setOptions fills the controls, and getOptions builds a new
 * instance from them.
 */
public final class ProfilerSettingsPanel extends JPanel {
  /**
   * These insets are shared by every radio button so each one is indented under its heading.
   */
  private static final Insets indentInsets = new Insets(1, 10, 0, 5);
  private final JCheckBox autoLaunchBox;
  private final JTextField extraOptionsField;
  private JCheckBox cpuProfilingBox;
  private JRadioButton samplingButton;
  private JRadioButton asyncCpuButton;
  private JRadioButton asyncPeriodicButton;
  private JRadioButton tracingButton;
  private JRadioButton callCountingButton;
  /**
   * Stays null when only one architecture is supported, because no architecture tab is built then.
   * setOptions and getOptions check for null before using it.
   */
  @Nullable
  private Map<JRadioButton, CpuArch> architectureButtons;

  public ProfilerSettingsPanel() {
    super(new BorderLayout());
    JTabbedPane tabbedPane = new JTabbedPane();
    this.add(tabbedPane, BorderLayout.CENTER);
    this.addTab(tabbedPane, "CPU Profiling", this.createCpuPanel());
    CpuArch[] supportedArchs = IdeConfig.getSupportedArchs();
    // A single supported architecture leaves nothing to choose, so the tab is added only when
    // there are two or more.
    if (supportedArchs.length > 1) {
      this.addTab(tabbedPane, "JVM Architecture Selection", this.createArchitecturePanel(supportedArchs));
    }

    JPanel advancedPanel = new JPanel(new GridBagLayout());
    advancedPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.addTab(tabbedPane, "Advanced", advancedPanel);
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(new JLabel("Other startup options (comma separated if multiple; see Help for detail):"), new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 0)));
    this.extraOptionsField = new JTextField();
    panel.add(this.extraOptionsField, new GridConstraints(0, 1, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.HORIZONTAL, new Insets(3, 0, 0, 0)));
    advancedPanel.add(panel, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
    this.addSpacer(advancedPanel);
    this.autoLaunchBox = createCheckBox("Automatically launch the profiler UI");
    advancedPanel.add(this.autoLaunchBox, new GridConstraints(0, 6, 1, 1, 0.0D, 0.0D, Anchor.CENTER, Fill.BOTH, new Insets(10, 0, 0, 0)));
  }

  /**
   * Wraps the content and a disabled version label in one GridBagLayout panel. The label uses the
   * same cell as the content but is anchored to the southeast corner, and both are made non-opaque
   * so the tab background shows through.
   */
  private void addTab(JTabbedPane tabbedPane, String title, JComponent content) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(content, new GridConstraints(0, 0, 1, 1, 1.0D, 1.0D, Anchor.CENTER, Fill.BOTH));
    JLabel versionBox = new JLabel("Acme Perf Studio 2024.3-b152 ");
    versionBox.setEnabled(false);
    content.setOpaque(false);
    versionBox.setOpaque(false);
    panel.add(versionBox, new GridConstraints(0, 0, 1, 1, 1.0D, 1.0D, Anchor.SOUTHEAST, Fill.NONE));
    tabbedPane.addTab(title, panel);
  }

  private void addSpacer(JPanel panel) {
    // Adds an empty label as a filler cell. It has no content, and its only role is to take up
    // layout space below the real rows.
    panel.add(new JLabel(), new GridConstraints(0, 20, 1, 1, 0.0D, 1.0D, Anchor.CENTER, Fill.NONE));
  }

  private JPanel createCpuPanel() {
    JPanel cpuPanel = new JPanel(new GridBagLayout());
    this.cpuProfilingBox = createCheckBox("Startup with CPU profiling");
    cpuPanel.add(this.cpuProfilingBox, new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, new Insets(5, 0, 0, 10)));
    this.samplingButton = createRadioButton("Sampling");
    cpuPanel.add(this.samplingButton, new GridConstraints(0, 1, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    this.asyncCpuButton = createRadioButton("Async. CPU sampling");
    cpuPanel.add(this.asyncCpuButton, new GridConstraints(0, 3, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    this.asyncPeriodicButton = createRadioButton("Async. periodic sampling");
    cpuPanel.add(this.asyncPeriodicButton, new GridConstraints(0, 4, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    this.tracingButton = createRadioButton("Tracing");
    cpuPanel.add(this.tracingButton, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    this.callCountingButton = createRadioButton("Call counting");
    cpuPanel.add(this.callCountingButton, new GridConstraints(0, 7, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    // Grouping the five CPU mode buttons makes them mutually exclusive. Until setOptions runs,
    // none of them is selected.
    ButtonGroup cpuGroup = new ButtonGroup();
    cpuGroup.add(this.samplingButton);
    cpuGroup.add(this.asyncCpuButton);
    cpuGroup.add(this.asyncPeriodicButton);
    cpuGroup.add(this.tracingButton);
    cpuGroup.add(this.callCountingButton);
    // The same listener is attached to the checkbox and to every mode button, so any click
    // re-applies the enabled state of the mode buttons.
    ActionListener listener = (e) -> {
      this.updateCpuOptionsEnabled();
    };
    this.cpuProfilingBox.addActionListener(listener);
    this.samplingButton.addActionListener(listener);
    this.asyncCpuButton.addActionListener(listener);
    this.asyncPeriodicButton.addActionListener(listener);
    this.tracingButton.addActionListener(listener);
    this.callCountingButton.addActionListener(listener);
    cpuPanel.add(new JLabel(), new GridConstraints(0, 7, 1, 1, 0.0D, 1.0D, Anchor.NORTHWEST, Fill.NONE));
    return cpuPanel;
  }

  private JComponent createArchitecturePanel(@NotNull CpuArch[] cpuArchitectures) {
    JPanel architecturePanel = new JPanel(new GridBagLayout());
    architecturePanel.add(new JLabel("Change in case of the \"Could not find agent library\" error:"), new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, new Insets(5, 5, 5, 10)));
    // y counts rows downward. It starts at 1 because row 0 holds the explanatory label.
    int y = 1;
    this.architectureButtons = new HashMap();
    JRadioButton detectAutomaticallyButton = createRadioButton("Detect automatically");
    architecturePanel.add(detectAutomaticallyButton, new GridConstraints(0, y++, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
    // "Detect automatically" maps to UNKNOWN, the default in SettingsModel.
    this.architectureButtons.put(detectAutomaticallyButton, CpuArch.UNKNOWN);
    CpuArch[] archs = cpuArchitectures;
    int count = cpuArchitectures.length;

    for(int i = 0; i < count; ++i) {
      CpuArch arch = archs[i];
      JRadioButton button = createRadioButton(arch.getName() + " JVM is used to run the profiled application");
      architecturePanel.add(button, new GridConstraints(0, y++, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.NONE, indentInsets));
      this.architectureButtons.put(button, arch);
    }

    ButtonGroup archGroup = new ButtonGroup();

    JRadioButton button;
    // Each map key is added to one ButtonGroup, so the architecture buttons are exclusive. The
    // HashMap's iteration order does not matter for grouping.
    for(Iterator iterator = this.architectureButtons.keySet().iterator(); iterator.hasNext(); archGroup.add(button)) {
      button = (JRadioButton)iterator.next();
    }

    this.addSpacer(architecturePanel);
    return architecturePanel;
  }

  private void updateCpuOptionsEnabled() {
    // The mode buttons keep their selection while disabled, so unchecking and rechecking the box
    // restores the previous mode.
    boolean isCpuProfiling = this.cpuProfilingBox.isSelected();
    this.samplingButton.setEnabled(isCpuProfiling);
    this.asyncCpuButton.setEnabled(isCpuProfiling);
    this.asyncPeriodicButton.setEnabled(isCpuProfiling);
    this.tracingButton.setEnabled(isCpuProfiling);
    this.callCountingButton.setEnabled(isCpuProfiling);
  }

  public void setOptions(SettingsModel options) {
    this.cpuProfilingBox.setSelected(options.isCpuProfiling());
    // This order fixes precedence when the model reports more than one mode: tracing, then call
    // counting, then async CPU, then async periodic. Sampling is the fallback, so some mode button
    // is always selected, even when CPU profiling is off.
    if (options.isTracing()) {
      this.tracingButton.setSelected(true);
    } else if (options.isCallCounting()) {
      this.callCountingButton.setSelected(true);
    } else if (options.isAsyncCpuSampling()) {
      this.asyncCpuButton.setSelected(true);
    } else if (options.isAsyncPeriodicSampling()) {
      this.asyncPeriodicButton.setSelected(true);
    } else {
      this.samplingButton.setSelected(true);
    }

    if (this.architectureButtons != null) {
      Iterator iterator = this.architectureButtons.entrySet().iterator();

      while(iterator.hasNext()) {
        Map.Entry<JRadioButton, CpuArch> e = (Map.Entry)iterator.next();
        // Values are compared by identity, and the first matching button is selected. If no button
        // matches, the current selection is left unchanged.
        if (e.getValue() == options.architecture) {
          e.getKey().setSelected(true);
          break;
        }
      }
    }

    this.autoLaunchBox.setSelected(options.launchUi);
    this.extraOptionsField.setText(options.getAdditionalOptions());
    // Calling setSelected does not fire action listeners, so the enabled state is refreshed here
    // explicitly.
    this.updateCpuOptionsEnabled();
  }

  public SettingsModel getOptions() {
    SettingsModel options = new SettingsModel();
    // 0 is kept when the box is unchecked, or when it is checked but no mode button is selected.
    options.startupFlags = 0L;
    if (this.cpuProfilingBox.isSelected()) {
      // Each mode stores its own fixed value: tracing 12, call counting 4100, sampling 4, async
      // CPU 131076, async periodic 262148.
      if (this.tracingButton.isSelected()) {
        options.startupFlags = 12L;
      } else if (this.callCountingButton.isSelected()) {
        options.startupFlags = 4100L;
      } else if (this.samplingButton.isSelected()) {
        options.startupFlags = 4L;
      } else if (this.asyncCpuButton.isSelected()) {
        options.startupFlags = 131076L;
      } else if (this.asyncPeriodicButton.isSelected()) {
        options.startupFlags = 262148L;
      }
    }

    if (this.architectureButtons != null) {
      Iterator iterator = this.architectureButtons.entrySet().iterator();

      while(iterator.hasNext()) {
        Map.Entry<JRadioButton, CpuArch> e = (Map.Entry)iterator.next();
        // When no architecture button is selected, the model keeps UNKNOWN from its constructor.
        if (e.getKey().isSelected()) {
          options.architecture = e.getValue();
        }
      }
    }

    options.launchUi = this.autoLaunchBox.isSelected();
    // The text goes through setAdditionalOptions, so each comma-separated piece is trimmed before
    // it is stored.
    options.setAdditionalOptions(this.extraOptionsField.getText());
    return options;
  }

  @NotNull
  private static JRadioButton createRadioButton(@NotNull String text) {
    JRadioButton button = new JRadioButton(text);
    // The button is made non-focusable and transparent so it draws over the tab's background.
    // createCheckBox below applies the same two settings.
    button.setFocusable(false);
    button.setOpaque(false);
    return button;
  }

  @NotNull
  public static JCheckBox createCheckBox(@NotNull String text) {
    JCheckBox button = new JCheckBox(text);
    button.setFocusable(false);
    button.setOpaque(false);
    return button;
  }

  @NotNull
  public static Window getParentWindow() {
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Object component = focusManager.getFocusOwner();
    // The focus owner is used directly only when it is showing. Otherwise the nearest JFrame
    // ancestor is tried, and then the JOptionPane root frame.
    if (component == null || !((Component)component).isShowing()) {
      if (component != null) {
        component = SwingUtilities.getAncestorOfClass(JFrame.class, (Component)component);
      }

      if (component == null) {
        component = JOptionPane.getRootFrame();
      }
    }

    Window window;
    // A component that is already a Window is returned as is; any other component resolves to its
    // enclosing window.
    if (component instanceof Window) {
      window = (Window)component;
    } else {
      window = SwingUtilities.getWindowAncestor((Component)component);
    }

    return window;
  }
}
