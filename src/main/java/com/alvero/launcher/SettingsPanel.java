/*
 * Swing panel that edits AgentSettings across tabs for CPU profiling, memory allocation, the
 * optional monitors and JRE bitness tabs, and advanced options. load copies a settings object into
 * the controls; save builds a new one, clearing startupDelay and OR-ing in one flag bit per
 * selected box. The optional tabs are built only when the "yjp.monitors" system property is "true"
 * or IdeIntegrationConfig.shouldAskBitness() returns true. load and save test the same conditions
 * before touching those controls, whose fields stay null otherwise. Action listeners disable
 * dependent controls whenever their parent option is off.
 */
package com.alvero.launcher;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public final class SettingsPanel extends JPanel {

  /**
   * Read once, when the class loads; only the exact string "true" enables the monitors tab.
   */
  private static final boolean monitorsEnabled = "true".equals(System.getProperty("yjp.monitors"));

  private final JCheckBox launchUiBox;
  private final JTextField startupOptionsField;

  /**
   * These fields are not final because the create*Panel helpers assign them during construction.
   */
  private JCheckBox cpuProfilingBox;
  private JRadioButton samplingRadio;
  private JRadioButton tracingRadio;
  private JLabel filtersNote;
  private JCheckBox j2eeBox;
  private JCheckBox monitorsBox;
  private JRadioButton jre32Radio;
  private JRadioButton jre64Radio;
  private final AllocationPanel memoryPanel;

  public SettingsPanel() {
    super(new BorderLayout());

    final JTabbedPane tabbedPane = new JTabbedPane();
    add(tabbedPane, BorderLayout.CENTER);

    // createCpuPanel assigns the CPU controls, which load and save later use.
    addSection(tabbedPane, "CPU Profiling", createCpuPanel());

    memoryPanel = new AllocationPanel();
    addSection(tabbedPane, "Memory Profiling", memoryPanel);

    if (monitorsEnabled)
      addSection(tabbedPane, "Monitors", createMonitorsPanel());

    // The JRE radio buttons exist only when this condition is true here.
    if (IdeIntegrationConfig.shouldAskBitness())
      addSection(tabbedPane, UiStrings.jreSelectionTitle, createJrePanel());

    JPanel advanced = new JPanel(new GridBagLayout());
    advanced.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addSection(tabbedPane, "Advanced", advanced);

    JPanel ssOpts = new JPanel(new GridBagLayout());
    ssOpts.add(new JLabel(UiStrings.startupOptionsLabel),
        new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    startupOptionsField = new JTextField();
    ssOpts.add(startupOptionsField,
        new GridBagConstraints(0, 1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 0, 0, 0), 0, 0));

    // The grid rows fix the vertical order (options at row 5, the UI checkbox at row 6, the filler
    // at row 20), so the order of the add calls does not matter.
    advanced.add(ssOpts,
        new GridBagConstraints(0, 5, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

    addFiller(advanced);

    launchUiBox = new JCheckBox(UiStrings.autoLaunchLabel);
    advanced.add(launchUiBox,
        new GridBagConstraints(0, 6, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 0, 0, 0), 0, 0));
  }

  /**
   * Wraps each tab's content with a disabled product-name label at the bottom.
   */
  private static void addSection(JTabbedPane tabbedPane, String title, JComponent component) {
    JPanel withHint = new JPanel(new BorderLayout(0, 10));
    withHint.add(component, BorderLayout.CENTER);

    JLabel hint = new JLabel(" " + com.alvero.ProfilerEnv.productTitle + " plugin");
    hint.setEnabled(false);
    withHint.add(hint, BorderLayout.SOUTH);

    tabbedPane.addTab(title, withHint);
  }

  /**
   * An empty label at row 20 with vertical weight 1 takes up the extra height, so the real rows,
   * all below index 20, stay at the top.
   */
  private void addFiller(JPanel panel) {
    panel.add(new JLabel(),
        new GridBagConstraints(0, 20, 1, 1, 0, 1,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
  }

  private JPanel createCpuPanel() {
    JPanel panel = new JPanel(new GridBagLayout());

    cpuProfilingBox = new JCheckBox(UiStrings.cpuProfilingLabel);
    cpuProfilingBox.setOpaque(false);
    panel.add(cpuProfilingBox,
        new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 0, 0, 10), 0, 0));

    samplingRadio = SwingUtils.createRadioButton(UiStrings.samplingLabel);
    samplingRadio.setOpaque(false);
    panel.add(samplingRadio,
        new GridBagConstraints(0, 1, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 10, 0, 10), 0, 0));

    tracingRadio = SwingUtils.createRadioButton(UiStrings.tracingLabel);
    tracingRadio.setOpaque(false);
    panel.add(tracingRadio,
        new GridBagConstraints(0, 2, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 10, 0, 10), 0, 0));

    // Makes sampling and tracing mutually exclusive; neither is selected until load picks one.
    ButtonGroup samplingOrTracing = new ButtonGroup();
    samplingOrTracing.add(samplingRadio);
    samplingOrTracing.add(tracingRadio);

    filtersNote = SwingUtils.createLabel(
        UiStrings.tracingNote + "\n" + UiStrings.filtersNote,
        null);

    panel.add(filtersNote,
        new GridBagConstraints(0, 3, 2, 1, 0, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 35, 0, 0), 0, 0));

    j2eeBox = SwingUtils.createCheckBox(UiStrings.j2eeLabel);
    j2eeBox.setOpaque(false);
    // J2EE profiling is selected by default, before any load.
    j2eeBox.setSelected(true);
    panel.add(j2eeBox,
        new GridBagConstraints(0, 4, 1, 1, 0, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(10, 10, 0, 10), 0, 0));

    // The three CPU controls share one listener, so any change refreshes all dependent enabled
    // states.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateEnabledState();
      }
    };

    cpuProfilingBox.addActionListener(listener);
    samplingRadio.addActionListener(listener);
    tracingRadio.addActionListener(listener);

    // Filler row for this panel, placed directly under the J2EE box at row 5.
    panel.add(new JLabel(),
        new GridBagConstraints(0, 5, 1, 1, 0, 1,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    return panel;
  }

  private JComponent createMonitorsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    monitorsBox = SwingUtils.createCheckBox(UiStrings.monitorsLabel);
    monitorsBox.setOpaque(false);
    panel.add(monitorsBox,
        new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 0, 5, 10), 0, 0));
    addFiller(panel);
    return panel;
  }

  private JComponent createJrePanel() {
    final JPanel jrePanel = new JPanel(new GridBagLayout());

    // The hints use rows 11 and 12, so they appear below the radio buttons at rows 3 and 4 even
    // though they are added first.
    jrePanel.add(new JLabel(UiStrings.hintLabel),
        new GridBagConstraints(0, 11, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 10), 0, 0));
    jrePanel.add(new JLabel(UiStrings.agentLibraryHint),
        new GridBagConstraints(0, 12, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 10), 0, 0));

    jre32Radio = SwingUtils.createRadioButton(UiStrings.jre32Label);
    jre32Radio.setOpaque(false);
    jrePanel.add(jre32Radio,
        new GridBagConstraints(0, 3, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 0, 5, 10), 0, 0));

    jre64Radio = SwingUtils.createRadioButton(UiStrings.jre64Label);
    jre64Radio.setOpaque(false);
    jrePanel.add(jre64Radio,
        new GridBagConstraints(0, 4, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 5, 10), 0, 0));

    ButtonGroup jreGroup = new ButtonGroup();
    jreGroup.add(jre32Radio);
    jreGroup.add(jre64Radio);

    addFiller(jrePanel);

    return jrePanel;
  }

  /**
   * The filters note is enabled only when CPU profiling is on and tracing is chosen.
   */
  private void updateEnabledState() {
    boolean cpu = cpuProfilingBox.isSelected();
    samplingRadio.setEnabled(cpu);
    tracingRadio.setEnabled(cpu);
    filtersNote.setEnabled(cpu && tracingRadio.isSelected());
    j2eeBox.setEnabled(cpu);
  }

  public void load(AgentSettings settings) {
    cpuProfilingBox.setSelected(settings.hasFlag(AgentSettings.FLAG_CPU_PROFILING));
    // A radio button is always selected, even when CPU profiling is off: tracing if its bit is
    // set, sampling otherwise.
    if (settings.hasFlag(AgentSettings.FLAG_USE_TRACING)) tracingRadio.setSelected(true);
    else samplingRadio.setSelected(true);

    j2eeBox.setSelected(settings.hasFlag(AgentSettings.FLAG_J2EE));

    if (IdeIntegrationConfig.shouldAskBitness()) {
      if (settings.use64Bit)
        jre64Radio.setSelected(true);
      else
        jre32Radio.setSelected(true);
    }

    // The outer class can read the inner panel's private fields directly.
    memoryPanel.allocEnabledBox.setSelected(settings.hasFlag(AgentSettings.FLAG_ALLOCATION_RECORDING));
    memoryPanel.recordEachBox.setSelected(settings.allocSettings.recordEachEnabled);
    memoryPanel.recordEachSpinner.setValue(new Integer(settings.allocSettings.recordEach));
    memoryPanel.sizeLimitBox.setSelected(settings.allocSettings.sizeLimitEnabled);
    memoryPanel.sizeLimitField.setText(Integer.toString(settings.allocSettings.sizeLimit));
    // Programmatic setSelected fires no ActionEvent, so enabled states must be refreshed by hand
    // here and at the end of load.
    memoryPanel.updateEnabledState();

    if (monitorsEnabled)
      monitorsBox.setSelected(settings.hasFlag(AgentSettings.FLAG_ENABLE_MONITORS));
    launchUiBox.setSelected(settings.launchUi);
    startupOptionsField.setText(settings.additionalOptions);

    updateEnabledState();
  }

  public AgentSettings save() {
    // The fresh instance supplies the configured use64Bit, which is kept when no bitness tab
    // exists.
    AgentSettings settings = new AgentSettings();
    // Cleared so that only boxes selected now set bits; otherwise the default value 4 would leave
    // CPU profiling on.
    settings.startupDelay = 0;
    if (memoryPanel.allocEnabledBox.isSelected())
      settings.startupDelay |= AgentSettings.FLAG_ALLOCATION_RECORDING;
    settings.allocSettings.recordEachEnabled = memoryPanel.recordEachBox.isSelected();
    // The spinner model was built from int values, so it yields Integer objects.
    settings.allocSettings.recordEach = ((Integer)memoryPanel.recordEachSpinner.getValue()).intValue();
    settings.allocSettings.sizeLimitEnabled = memoryPanel.sizeLimitBox.isSelected();
    // Non-numeric text keeps the default limit of 1048576.
    try {
      settings.allocSettings.sizeLimit = Integer.parseInt(memoryPanel.sizeLimitField.getText());
    } catch (NumberFormatException e) {
      // ignore
    }
    if (cpuProfilingBox.isSelected())
      settings.startupDelay |= AgentSettings.FLAG_CPU_PROFILING;
    // The tracing bit can be set while CPU profiling is off; AgentPathBuilder only reads it when
    // the CPU bit is set.
    if (tracingRadio.isSelected())
      settings.startupDelay |= AgentSettings.FLAG_USE_TRACING;
    if (j2eeBox.isSelected())
      settings.startupDelay |= AgentSettings.FLAG_J2EE;
    if (monitorsEnabled && monitorsBox.isSelected())
      settings.startupDelay |= AgentSettings.FLAG_ENABLE_MONITORS;
    if (IdeIntegrationConfig.shouldAskBitness())
      settings.use64Bit = jre64Radio.isSelected();
    settings.launchUi = launchUiBox.isSelected();
    settings.additionalOptions = startupOptionsField.getText().trim();
    return settings;
  }

  /**
   * Uses the focused component if it is showing. Otherwise it uses that component's JFrame
   * ancestor, or the JOptionPane root frame when there is none, and returns the result if it is a
   * Window, else its window ancestor.
   */
  public static Window findDialogOwner() {
    Component focusOwner = DefaultKeyboardFocusManager
        .getCurrentKeyboardFocusManager()
        .getFocusOwner();
    if (focusOwner == null || !focusOwner.isShowing()) {
      if (focusOwner != null)
        focusOwner = SwingUtilities.getAncestorOfClass(JFrame.class, focusOwner);
      if (focusOwner == null)
        focusOwner = JOptionPane.getRootFrame();
    }
    return focusOwner instanceof Window ? (Window)focusOwner
        : SwingUtilities.getWindowAncestor(focusOwner);
  }

  /**
   * Memory tab; its checkboxes enable or disable the sampling spinner and the size-limit field.
   */
  private final class AllocationPanel extends JPanel {
    private final JCheckBox allocEnabledBox;
    private final JCheckBox recordEachBox;
    private final JSpinner recordEachSpinner;
    private final JCheckBox sizeLimitBox;
    private final JTextField sizeLimitField;
    private final JLabel objectSuffixLabel;

    public AllocationPanel() {
      super(new GridBagLayout());

      allocEnabledBox = new JCheckBox(UiStrings.allocRecordingLabel);
      add(allocEnabledBox,
          new GridBagConstraints(0, 0, 1, 1, 1, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(5, 0, 0, 0), 0, 0));

      allocEnabledBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
        }
      });

      JPanel recordEachPanel = new JPanel(new GridBagLayout());
      add(recordEachPanel,
          new GridBagConstraints(0, 1, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(5, 10, 0, 0), 0, 0));

      recordEachBox = new JCheckBox(UiStrings.recordEachLabel);
      recordEachBox.setOpaque(false);
      recordEachPanel.add(recordEachBox,
          new GridBagConstraints(0, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 10), 0, 0));

      // Starts at 10, allows 1 to 1000000, and steps by 10.
      recordEachSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 1000000, 10));
      recordEachSpinner.setPreferredSize(
          new Dimension(100, recordEachSpinner.getPreferredSize().height));
      recordEachPanel.add(recordEachSpinner,
          new GridBagConstraints(1, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 10), 0, 0));

      objectSuffixLabel = new JLabel(UiStrings.objectAllocationSuffix);
      recordEachPanel.add(objectSuffixLabel,
          new GridBagConstraints(2, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 10), 0, 0));

      recordEachBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
        }
      });

      // Defaults are set after the listeners are attached; setSelected fires no action, so
      // updateEnabledState at the end of the constructor applies them.
      recordEachBox.setSelected(true);

      JPanel sizeLimitPanel = new JPanel(new GridBagLayout());
      add(sizeLimitPanel,
          new GridBagConstraints(0, 2, 1, 1, 0, 1,
              GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
              new Insets(5, 10, 0, 0), 0, 0));

      sizeLimitBox = SwingUtils.createCheckBox(UiStrings.allocSizeLabel);
      sizeLimitBox.setOpaque(false);
      sizeLimitPanel.add(sizeLimitBox,
          new GridBagConstraints(0, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 5, 10), 0, 0));

      sizeLimitField = new JTextField(10);
      sizeLimitPanel.add(sizeLimitField,
          new GridBagConstraints(1, 0, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 10), 0, 0));

      sizeLimitBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateEnabledState();
        }
      });

      sizeLimitField.setText(Integer.toString(1048576));
      sizeLimitBox.setSelected(true);

      updateEnabledState();
    }

    /**
     * The spinner, suffix label and size field need both the master allocation box and their own
     * checkbox selected.
     */
    void updateEnabledState() {
      boolean allocEnabled = allocEnabledBox.isSelected();
      recordEachBox.setEnabled(allocEnabled);
      recordEachSpinner.setEnabled(allocEnabled && recordEachBox.isSelected());
      objectSuffixLabel.setEnabled(allocEnabled && recordEachBox.isSelected());
      sizeLimitBox.setEnabled(allocEnabled);
      sizeLimitField.setEnabled(allocEnabled && sizeLimitBox.isSelected());
    }
  }

}
