/*
 * Holds the agent launch settings and converts them to and from properties text. The text
 * constructor starts from defaults and overrides only the keys present, ignoring values that fail
 * to parse. toPropertiesString writes back only the values that differ from a fresh default
 * instance, except the additional options, which are always written. The profiling options are
 * stored as bits in startupDelay, tested by hasFlag and read by AgentPathBuilder and
 * SettingsPanel.
 */
package com.alvero.launcher;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.settings.AllocationSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class AgentSettings {

  /**
   * Bit masks OR-ed into startupDelay; each flag is a distinct single bit.
   */
  public static final long FLAG_ALLOCATION_RECORDING = 0x0002;
  public static final long FLAG_CPU_PROFILING = 0x0004;
  public static final long FLAG_USE_TRACING = 0x0008;
  public static final long FLAG_J2EE = 0x0020;
  public static final long FLAG_ENABLE_MONITORS = 0x0080;

  /**
   * The default value 4 equals FLAG_CPU_PROFILING, so by default only CPU profiling (sampling) is
   * on.
   */
  public long startupDelay = 4;
  public final AllocationSettings allocSettings;
  public boolean launchUi;
  public boolean use64Bit;
  public String additionalOptions;  // comma separated 'option=value' list

  /**
   * The delegated constructor leaves use64Bit false when given null, so the bitness is taken from
   * the integration config here.
   */
  public AgentSettings() {
    this(null);
    use64Bit = IdeIntegrationConfig.is64BitAgentConfigured();
  }

  /**
   * With null text every field keeps its default, including use64Bit, which stays false.
   */
  public AgentSettings(String propertyText) {
    allocSettings = new AllocationSettings(
        /* recordEachEnabled */ true,
        /* recordEach */ 10,
        /* sizeLimitEnabled */ true,
        /* sizeLimit */ 1048576);
    launchUi = true;
    additionalOptions = "onexit=snapshot";

    if (propertyText != null) {
      Properties props = new Properties();
      try {
        // Read as characters, so non-Latin-1 characters arrive unchanged.
        props.load(new StringReader(propertyText));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      // A missing or non-numeric "startup" value keeps the current bits.
      try {
        String startupDelay = props.getProperty("startup");
        if (startupDelay != null)
          this.startupDelay = Long.parseLong(startupDelay);
      } catch (Exception e) {
        // ignore
      }

      String lui = props.getProperty("launch-ui");
      // Any value other than exactly "true" counts as false.
      if (lui != null)
        launchUi = "true".equals(lui);

      String is64bit = props.getProperty("use-64-bit");
      if (is64bit != null)
        use64Bit = "true".equals(is64bit);
      else
        use64Bit = IdeIntegrationConfig.is64BitAgentConfigured();

      // The newer key replaces the default options outright, even when its value is empty. Without
      // it, a non-empty older key is appended to the default; for example, "foo=1" gives
      // "onexit=snapshot,foo=1".
      String additionalOptions = props.getProperty("additional-options2");
      if (additionalOptions != null)
        this.additionalOptions = additionalOptions;
      else {
        String oldOptions = props.getProperty("additional-options");
        if (oldOptions != null && oldOptions.length() != 0)
          this.additionalOptions = this.additionalOptions + "," + oldOptions;
      }

      String recordEachEnabled = props.getProperty("alloc-record-each-enabled");
      if (recordEachEnabled != null)
        allocSettings.recordEachEnabled = "true".equals(recordEachEnabled);

      String recordEach = props.getProperty("alloc-record-each");
      if (recordEach != null) {
        // An unparsable number keeps the default of 10; the same holds for the size limit below.
        try {
          allocSettings.recordEach = Integer.parseInt(recordEach);
        } catch (Exception e) {
          // ignore
        }
      }

      String sizeLimitEnabled = props.getProperty("alloc-size-limit-enabled");
      if (sizeLimitEnabled != null)
        allocSettings.sizeLimitEnabled = "true".equals(sizeLimitEnabled);

      String sizeLimit = props.getProperty("alloc-size-limit");
      if (sizeLimit != null) {
        try {
          allocSettings.sizeLimit = Integer.parseInt(sizeLimit);
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  public String toPropertiesString() {
    Properties props = new Properties();
    // The defaults come from the no-argument constructor, so use64Bit is compared against the
    // configured bitness.
    AgentSettings defaults = new AgentSettings();
    if (defaults.startupDelay != startupDelay)
      props.setProperty("startup", Long.toString(startupDelay));
    if (defaults.launchUi != launchUi)
      props.setProperty("launch-ui", launchUi ? "true" : "false");
    if (defaults.use64Bit != use64Bit)
      props.setProperty("use-64-bit", use64Bit ? "true" : "false");
    props.remove("additional-options");
    // Always written, so an empty options string is saved and later overrides the
    // "onexit=snapshot" default.
    props.setProperty("additional-options2", additionalOptions);
    // The four allocation keys are written together or not at all, depending on whether
    // allocSettings equals the defaults.
    if (!defaults.allocSettings.equals(allocSettings)) {
      props.setProperty("alloc-record-each-enabled", allocSettings.recordEachEnabled ? "true" : "false");
      props.setProperty("alloc-record-each", Integer.toString(allocSettings.recordEach));
      props.setProperty("alloc-size-limit-enabled", allocSettings.sizeLimitEnabled ? "true" : "false");
      props.setProperty("alloc-size-limit", Integer.toString(allocSettings.sizeLimit));
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      props.store(buffer, null);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    String result;
    try {
      result = buffer.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    // Strips the timestamp comment line that Properties.store writes first, together with the line
    // break characters after it.
    if (result.startsWith("#")) {
      int i = 1;
      for (; result.charAt(i) != '\n' && result.charAt(i) != '\r'; i++) ;
      for (; result.charAt(i) == '\n' || result.charAt(i) == '\r'; i++) ;
      result = result.substring(i);
    }
    return result;
  }

  /**
   * Returns true if any bit of the mask is set in startupDelay.
   */
  public boolean hasFlag(long i) {
    return (startupDelay & i) != 0;
  }

}
