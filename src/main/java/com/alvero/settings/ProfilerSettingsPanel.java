/*
 * Builds the profiler's startup-settings UI as tabs and converts between its controls and an
 * AgentOptions object. The constructor creates every tab. Each create method stores its controls
 * in fields, which applySettings fills from an AgentOptions and readSettings reads back into a new
 * one. The Monitors tab and the JRE bitness tab exist only under a condition, and both
 * applySettings and readSettings repeat that condition before touching their controls. Listeners
 * re-run updateEnablement or updateAllocationControls so that dependent controls are greyed out
 * while their parent option is off. getActiveWindow is a separate static helper that picks a
 * window for dialogs.
 */
package com.alvero.settings;

import com.alvero.ProfilerEnv;
import com.alvero.agent.AgentOptions;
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

public final class ProfilerSettingsPanel extends JPanel {

  /**
   * Read once when the class loads, and only the exact string "true" turns it on. Because of that,
   * the Monitors tab cannot appear or vanish during the life of the JVM, and the guards in
   * applySettings and readSettings always agree with the constructor.
   */
  private static final boolean monitorsEnabled = "true".equals(System.getProperty("yjp.monitors"));

  public ProfilerSettingsPanel() {
    super(new BorderLayout());
    final JTabbedPane tabbedPane = new JTabbedPane();
    this.add(tabbedPane, BorderLayout.CENTER);

    // CPU profiling panel
    addTab(tabbedPane, "CPU Profiling", createCpuPanel());

    // allocation panel
    memoryPanel = new AllocationPanel();
    // memoryPanel is final and must be assigned here, before applySettings or readSettings can
    // reach its controls.
    addTab(tabbedPane, "Memory Profiling", memoryPanel);

    if (monitorsEnabled) {
      // monitors panel
      addTab(tabbedPane, "Monitors", createMonitorsPanel());
    }

    // 32 or 64 bits JRE selection panel
    if (IdeIntegrationConfig.shouldAskBitness()) {
      // When this is false, createJrePanel never runs and bit32Radio and bit64Radio stay null.
      addTab(tabbedPane, "32-bit or 64-bit JRE Selection", createJrePanel());
    }

    // advanced panel
    final JPanel panelAdv = new JPanel(new GridBagLayout());
    panelAdv.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // panelAdv's rows are 5 (options), 6 (auto launch) and 20 (filler). GridBagLayout collapses
    // empty rows, so only their order matters, and the filler's weighty of 1 pushes the two real
    // rows to the top.
    addTab(tabbedPane, "Advanced", panelAdv);

    final JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.add(new JLabel("Startup options (comma separated if multiple; see Help for detail):"),
        new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    // Assigned in the constructor because the field is final.
    startupOptionsField = new JTextField();
    optionsPanel.add(startupOptionsField,
        new GridBagConstraints(0, 1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 0, 0, 0), 0, 0));
    panelAdv.add(optionsPanel,
        new GridBagConstraints(0, 5, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    addFiller(panelAdv);

    // auto launch
    autoLaunchCheckBox = new JCheckBox("Automatically launch the profiler UI");
    panelAdv.add(autoLaunchCheckBox,
        new GridBagConstraints(0, 6, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(10, 0, 0, 0), 0, 0));
  }

  /**
   * Wraps every tab's content with a disabled, so greyed, product label at the bottom. The
   * vertical gap is 10 pixels.
   */
  private static void addTab(JTabbedPane tabbedPane, String title, JComponent component) {
    final JPanel tabPanel = new JPanel(new BorderLayout(0, 10));
    tabPanel.add(component, BorderLayout.CENTER);
    final JLabel productLabel = new JLabel(" " + ProfilerEnv.PRODUCT_NAME + " plugin");
    productLabel.setEnabled(false);
    tabPanel.add(productLabel, BorderLayout.SOUTH);

    tabbedPane.addTab(title, tabPanel);
  }

  private void addFiller(final JPanel panel) {
    panel.add(new JLabel(),
        new GridBagConstraints(0, 20, 1, 1, 0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
  }

  private JPanel createCpuPanel() {
    final JPanel cpuPanel = new JPanel(new GridBagLayout());
    // The create methods assign these non-final fields as a side effect, which is why the
    // constructor must call them before applySettings or readSettings is used.
    cpuProfilingCheckBox = new JCheckBox("Startup with CPU profiling");
    cpuProfilingCheckBox.setOpaque(false);
    cpuPanel.add(cpuProfilingCheckBox, new GridBagConstraints(0, 0, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(5, 0, 0, 10), 0, 0));

    samplingRadio = SwingUtils.createRadioButton("Startup with samp_ling");
    samplingRadio.setOpaque(false);
    cpuPanel.add(samplingRadio, new GridBagConstraints(0, 1, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(5, 10, 0, 10), 0, 0));
    tracingRadio = SwingUtils.createRadioButton("Startup with t_racing");
    tracingRadio.setOpaque(false);
    cpuPanel.add(tracingRadio, new GridBagConstraints(0, 2, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(5, 10, 0, 10), 0, 0));
    // The group makes sampling and tracing mutually exclusive. Neither starts selected, and
    // applySettings always selects exactly one of them.
    final ButtonGroup tracingSampling = new ButtonGroup();
    tracingSampling.add(samplingRadio);
    tracingSampling.add(tracingRadio);
    filterNoteLabel = SwingUtils.createLabel("Note: tracing will use filters to define which methods to profile.\n" +
        "The filters can be edited from the profiler UI, 'Settings | Filters...'.", null);

    // Spans two columns with a 35-pixel left inset so that the note sits indented under the radio
    // buttons.
    cpuPanel.add(filterNoteLabel,
        new GridBagConstraints(0, 3, 2, 1, 0, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 35, 0, 0), 0, 0));

    j2eeCheckBox = SwingUtils.createCheckBox("Profile J_2EE");
    j2eeCheckBox.setOpaque(false);
    // J2EE starts selected, but applySettings overwrites it from flag 32.
    j2eeCheckBox.setSelected(true);
    cpuPanel.add(j2eeCheckBox, new GridBagConstraints(0, 4, 1, 1, 0, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(10, 10, 0, 10), 0, 0));

    // A single listener on the parent checkbox and both radios covers every input that
    // updateEnablement reads. j2eeCheckBox needs no listener because nothing depends on it.
    final ActionListener updateEnablementActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateEnablement();
      }
    };
    cpuProfilingCheckBox.addActionListener(updateEnablementActionListener);
    samplingRadio.addActionListener(updateEnablementActionListener);
    tracingRadio.addActionListener(updateEnablementActionListener);

    // An invisible filler with weighty 1 takes all the spare height, so the controls above it stay
    // packed at the top.
    cpuPanel.add(new JLabel(),
        new GridBagConstraints(0, 5, 1, 1, 0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    return cpuPanel;
  }

  private JComponent createMonitorsPanel() {
    final JPanel monitorsPanel = new JPanel(new GridBagLayout());
    monitorUsageCheckBox = SwingUtils.createCheckBox("Startup with monitor usage profiling");
    monitorUsageCheckBox.setOpaque(false);
    monitorsPanel.add(monitorUsageCheckBox, new GridBagConstraints(0, 0, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 10), 0, 0));
    addFiller(monitorsPanel);
    return monitorsPanel;
  }

  private JComponent createJrePanel() {
    final JPanel jrePanel = new JPanel(new GridBagLayout());

    // The hints sit in rows 11 and 12 and the radios in rows 3 and 4, so the radios appear above
    // the hints even though they are added later.
    jrePanel.add(new JLabel("Hint: If you are not sure what to choose, choose \"32-bit JRE\"."),
        new GridBagConstraints(0, 11, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 10), 0, 0));
    jrePanel.add(new JLabel("Change your choice if you get error message \"Could not find agent library\" on startup."),
        new GridBagConstraints(0, 12, 1, 1, 1, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 5, 5, 10), 0, 0));

    bit32Radio = SwingUtils.createRadioButton("32-bit JRE is used to run the profiled application");
    bit32Radio.setOpaque(false);
    jrePanel.add(bit32Radio, new GridBagConstraints(0, 3, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 10), 0, 0));
    bit64Radio = SwingUtils.createRadioButton("64-bit JRE is used to run the profiled application");
    bit64Radio.setOpaque(false);
    jrePanel.add(bit64Radio, new GridBagConstraints(0, 4, 1, 1, 1, 0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 5, 10), 0, 0));
    final ButtonGroup bitnessGroup = new ButtonGroup();
    bitnessGroup.add(bit32Radio);
    bitnessGroup.add(bit64Radio);

    addFiller(jrePanel);
    return jrePanel;
  }

  /**
   * Example: CPU profiling on with tracing selected enables both radios, the note and J2EE.
   * Switching to sampling disables only the note. CPU profiling off disables all four controls.
   */
  private void updateEnablement() {
    boolean cpuEnabled = cpuProfilingCheckBox.isSelected();
    samplingRadio.setEnabled(cpuEnabled);
    tracingRadio.setEnabled(cpuEnabled);
    filterNoteLabel.setEnabled(cpuEnabled && tracingRadio.isSelected());
    j2eeCheckBox.setEnabled(cpuEnabled);
  }

  /**
   * Pushes every value from options into the controls, overwriting the defaults set in the
   * constructors.
   */
  public void applySettings(AgentOptions options) {
    // CPU panel: flag 4 = CPU profiling, 8 = tracing, 32 = J2EE
    cpuProfilingCheckBox.setSelected(options.hasFlag(4L));
    if (options.hasFlag(8L))
      tracingRadio.setSelected(true);
    else
      samplingRadio.setSelected(true);
    j2eeCheckBox.setSelected(options.hasFlag(32L));

    // The same test as in the constructor, so the radios it touches are never null.
    if (IdeIntegrationConfig.shouldAskBitness())
      if (options.use64BitJre) bit64Radio.setSelected(true);
      else bit32Radio.setSelected(true);

    // allocPanel: flag 2 = allocation recording
    memoryPanel.allocRecordingCheckBox.setSelected(options.hasFlag(2L));
    memoryPanel.recordEachCheckBox.setSelected(options.allocationOptions.recordEachEnabled);
    // SpinnerNumberModel was built from int arguments, so it expects Integer values. readSettings
    // casts getValue back to Integer.
    memoryPanel.objectCountSpinner.setValue(new Integer(options.allocationOptions.recordEach));
    memoryPanel.sizeThresholdCheckBox.setSelected(options.allocationOptions.sizeLimitEnabled);
    memoryPanel.sizeThresholdField.setText(Integer.toString(options.allocationOptions.sizeLimit));
    // A programmatic setSelected fires no ActionEvent, so the listeners do not run. This explicit
    // call is what brings the enabled state in line with the newly loaded values.
    memoryPanel.updateAllocationControls();

    // monitors panel: flag 128 = monitor usage profiling
    if (monitorsEnabled) {
      monitorUsageCheckBox.setSelected(options.hasFlag(128L));
    }

    // advanced panel
    autoLaunchCheckBox.setSelected(options.launchUi);
    startupOptionsField.setText(options.additionalOptions);

    // Needed for the same reason as updateAllocationControls above: setSelected does not trigger
    // the CPU listeners.
    updateEnablement();
  }

  /**
   * Builds a new AgentOptions from the controls. Flags are rebuilt from zero rather than merged
   * with any earlier value.
   */
  public AgentOptions readSettings() {
    final AgentOptions result = new AgentOptions();
    // Starts at zero and ORs in one bit per selected control. Example: allocation plus CPU tracing
    // gives 2 | 4 | 8 = 14.
    result.flags = 0L;
    // alloc
    if (memoryPanel.allocRecordingCheckBox.isSelected()) {
      result.flags |= 2L;
    }

    result.allocationOptions.recordEachEnabled = memoryPanel.recordEachCheckBox.isSelected();
    // Reads the value even when the control is disabled, so the stored count survives while
    // recording is off.
    result.allocationOptions.recordEach = ((Integer)memoryPanel.objectCountSpinner.getValue()).intValue();
    result.allocationOptions.sizeLimitEnabled = memoryPanel.sizeThresholdCheckBox.isSelected();
    try {
      // An empty or non-numeric field leaves sizeLimit at whatever the new AgentOptions
      // holds. Negative numbers parse and are kept.
      result.allocationOptions.sizeLimit = Integer.parseInt(memoryPanel.sizeThresholdField.getText());
    } catch (NumberFormatException e) {
      // ignore
    }

    // CPU
    if (cpuProfilingCheckBox.isSelected()) {
      // The bit is set from the checkbox regardless of the radios, and tracing (8) below is set
      // whenever its radio is selected, even if CPU profiling is off.
      result.flags |= 4L;
    }

    if (tracingRadio.isSelected()) {
      result.flags |= 8L;
    }

    // J2EE
    if (j2eeCheckBox.isSelected()) {
      // 0x20 is 32, the bit that applySettings reads back into j2eeCheckBox.
      result.flags |= 0x20L;
    }

    // Monitors usage
    if (monitorsEnabled && monitorUsageCheckBox.isSelected()) {
      // 0x80 is 128. The monitorsEnabled test comes first so that the null monitorUsageCheckBox is
      // never dereferenced.
      result.flags |= 0x80L;
    }

    // bit32Radio and bit64Radio exist only when the shouldAskBitness call in the constructor returned
    // true, so this test has to give the same answer as that one.
    if (IdeIntegrationConfig.shouldAskBitness())
      result.use64BitJre = bit64Radio.isSelected();
    // advanced
    result.launchUi = autoLaunchCheckBox.isSelected();
    // Surrounding whitespace is removed so that a field holding only spaces yields an empty
    // string.
    result.additionalOptions = startupOptionsField.getText().trim();
    return result;
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final JCheckBox autoLaunchCheckBox;
  private final JTextField startupOptionsField;

  /**
   * The create methods fill these. The monitor and bitness controls stay null when their tab is
   * skipped.
   */
  private JCheckBox cpuProfilingCheckBox;
  private JRadioButton samplingRadio;
  private JRadioButton tracingRadio;
  private JLabel filterNoteLabel;
  private JCheckBox j2eeCheckBox;

  private JCheckBox monitorUsageCheckBox;

  /**
   * Non-null only when the JRE tab was built. The ButtonGroup in createJrePanel keeps at most one
   * of them selected.
   */
  private JRadioButton bit32Radio;
  private JRadioButton bit64Radio;

  /**
   * Holds the controls of the Memory Profiling tab. The outer class reads and writes its private
   * fields directly.
   */
  private final AllocationPanel memoryPanel;

  /**
   * A non-static inner class, so its field initializers and listeners run against this particular
   * panel instance.
   */
  private final class AllocationPanel extends JPanel {
    public AllocationPanel() {
      super(new GridBagLayout());
      // allocRecordingCheckBox is already set here because field initializers run before the rest
      // of the constructor body.
      this.add(allocRecordingCheckBox,
          new GridBagConstraints(0, 0, 1, 1, 1, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(5, 0, 0, 0), 0, 0));
      allocRecordingCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateAllocationControls();
        }
      });

      final JPanel recordingDetailsPanel = new JPanel(new GridBagLayout());
      add(recordingDetailsPanel,
          new GridBagConstraints(0, 1, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(5, 10, 0, 0), 0, 0));
      recordEachCheckBox = new JCheckBox("Record each ");
      recordEachCheckBox.setOpaque(false);
      recordingDetailsPanel.add(recordEachCheckBox,
          new GridBagConstraints(0, 0, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 10), 0, 0));
      // Starts at 10 within the range 1 to 1,000,000, stepping by 10 on each arrow click.
      objectCountSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 1000000, 10));
      // Fixes the width at 100 pixels but keeps the spinner's own preferred height.
      objectCountSpinner.setPreferredSize(new Dimension(100, objectCountSpinner.getPreferredSize().height));
      recordingDetailsPanel.add(objectCountSpinner,
          new GridBagConstraints(1, 0, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 10), 0, 0));
      objectCountSuffixLabel = new JLabel("-th object allocation");
      recordingDetailsPanel.add(objectCountSuffixLabel,
          new GridBagConstraints(2, 0, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 10), 0, 0));
      recordEachCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateAllocationControls();
        }
      });
      // Set after the listener is attached but fires no ActionEvent. The final
      // updateAllocationControls call applies the state instead.
      recordEachCheckBox.setSelected(true);

      final JPanel sizeFilterPanel = new JPanel(new GridBagLayout());
      // weighty 1 lets this last row absorb the extra height, so the rows above stay at the top
      // under the NORTHWEST anchor.
      add(sizeFilterPanel,
          new GridBagConstraints(0, 2, 1, 1,
              0, 1,
              GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
              new Insets(5, 10, 0, 0), 0, 0));
      sizeThresholdCheckBox = SwingUtils.createCheckBox("Record allocation of each object with size bigger or equal than (bytes): ");
      sizeThresholdCheckBox.setOpaque(false);
      sizeFilterPanel.add(sizeThresholdCheckBox,
          new GridBagConstraints(0, 0, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 5, 10), 0, 0));
      sizeThresholdField = new JTextField(10);
      sizeFilterPanel.add(sizeThresholdField,
          new GridBagConstraints(1, 0, 1, 1,
              0, 0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(0, 0, 0, 10), 0, 0));
      sizeThresholdCheckBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateAllocationControls();
        }
      });
      // The default threshold is 1048576 bytes, that is 1024 × 1024.
      sizeThresholdField.setText(Integer.toString(1048576));
      sizeThresholdCheckBox.setSelected(true);
      // allocRecordingCheckBox starts unselected, so this leaves every detail control disabled
      // until recording is turned on.
      updateAllocationControls();
    }

    private final JCheckBox allocRecordingCheckBox = new JCheckBox("Startup with allocation recording");

    private final JCheckBox recordEachCheckBox;
    private final JSpinner objectCountSpinner;
    private final JCheckBox sizeThresholdCheckBox;
    private final JTextField sizeThresholdField;
    private final JLabel objectCountSuffixLabel;

    /**
     * Example: recording on with "Record each" off leaves the checkbox enabled but disables the
     * spinner and its suffix label. Recording off disables all five controls.
     */
    void updateAllocationControls() {
      boolean isRecordingAlloc = allocRecordingCheckBox.isSelected();

      recordEachCheckBox.setEnabled(isRecordingAlloc);
      objectCountSpinner.setEnabled(isRecordingAlloc && recordEachCheckBox.isSelected());
      objectCountSuffixLabel.setEnabled(isRecordingAlloc && recordEachCheckBox.isSelected());

      sizeThresholdCheckBox.setEnabled(isRecordingAlloc);
      sizeThresholdField.setEnabled(isRecordingAlloc && sizeThresholdCheckBox.isSelected());
    }
  }


  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Utilities
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

  public static Window getActiveWindow() {
    // Starts from the keyboard focus owner, which may be null when no window of this application
    // has focus.
    Component component = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (component == null || !component.isShowing()) {
      // A hidden focus owner is replaced by its enclosing JFrame. If it has none, the lookup gives
      // null and the next line falls back to the root frame.
      if (component != null) component = SwingUtilities.getAncestorOfClass(JFrame.class, component);
      if (component == null) component = JOptionPane.getRootFrame();
    }
    // A component that is itself a Window, such as the JFrame or root frame, is returned as is.
    // Any other component yields its containing window, for example the dialog that holds a
    // focused text field.
    return component instanceof Window ? (Window)component : SwingUtilities.getWindowAncestor(component);
  }
}
