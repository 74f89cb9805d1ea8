/*
 * Holds the fixed label, note and hint texts that SettingsPanel shows on its tabs.
 */
package com.alvero.launcher;

/**
 * Labels shown in the settings panel. An underscore appears to mark the mnemonic character for the
 * SwingUtils-created controls.
 */
public final class UiStrings {
  public static final String autoLaunchLabel = "Automatically launch the profiler UI";

  public static final String allocRecordingLabel = "Startup with allocation recording";
  /**
   * Used with a plain JCheckBox; together with objectAllocationSuffix it frames the spinner,
   * reading for example "Record each 10-th object allocation".
   */
  public static final String recordEachLabel = "Record each ";
  public static final String objectAllocationSuffix = "-th object allocation";
  /**
   * Passed to SwingUtils.createCheckBox as the label for the size-limit field.
   */
  public static final String allocSizeLabel = "Record allocation of each object with size bigger or equal than (bytes): ";

  public static final String cpuProfilingLabel = "Startup with CPU profiling";
  /**
   * The sampling and tracing labels are passed to SwingUtils.createRadioButton.
   */
  public static final String samplingLabel = "Startup with samp_ling";
  /**
   * Joined with filtersNote by "\n" into a single label that is enabled only when tracing is
   * chosen.
   */
  public static final String tracingNote = "Note: tracing will use filters to define which methods to profile.";
  public static final String filtersNote = "The filters can be edited from the profiler UI, 'Settings | Filters...'.";
  public static final String tracingLabel = "Startup with t_racing";
  public static final String j2eeLabel = "Profile J_2EE";

  public static final String monitorsLabel = "Startup with monitor usage profiling";

  /**
   * Used as a tab title only when IdeIntegrationConfig.shouldAskBitness() is true.
   */
  public static final String jreSelectionTitle = "32-bit or 64-bit JRE Selection";
  public static final String hintLabel = "Hint: If you are not sure what to choose, choose \"32-bit JRE\".";
  public static final String agentLibraryHint = "Change your choice if you get error message \"Could not find agent library\" on startup.";
  public static final String jre32Label = "32-bit JRE is used to run the profiled application";
  public static final String jre64Label = "64-bit JRE is used to run the profiled application";
  /**
   * Shown above the text field whose trimmed text becomes AgentSettings.additionalOptions.
   */
  public static final String startupOptionsLabel = "Startup options (comma separated if multiple; see Help for detail):";

}
