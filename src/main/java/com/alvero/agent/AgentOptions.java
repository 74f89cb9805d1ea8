/*
 * Holds the profiler agent settings as public mutable fields with defaults, reads them from
 * java.util.Properties text, and writes them back in that format. The string constructor starts
 * from the field defaults and overrides only the keys it finds; numbers that fail to parse keep
 * their defaults. toPropertiesString compares against a freshly built default instance, so
 * startup, launch-ui, use-64-bit and the allocation keys appear only when changed, while
 * snapshots-dir and additional-options2 are always written. AgentCommandBuilder turns these fields
 * into the -agentpath option string and reads flags as bits.
 */
package com.alvero.agent;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.settings.AllocationSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Provides access to agent options.
 */
public final class AgentOptions {
  /**
   * The default 4 sets only the CPU bit, which AgentCommandBuilder turns into sampling plus
   * noj2ee.
   */
  public long flags = 4L;
  public final AllocationSettings allocationOptions =
      new AllocationSettings(true, 10, true, 1048576);
  public boolean launchUi = true;
  /**
   * This default follows the current IDE configuration, so the default instance in
   * toPropertiesString uses the same rule.
   */
  public boolean use64BitJre = IdeIntegrationConfig.is64BitAgentConfigured();
  public String snapshotsDir = "";
  public String additionalOptions = "onexit=snapshot";

  public AgentOptions() {
    // A null string keeps every field at its default.
    this(null);
  }

  /*
   * @param propertiesStr maybe null
   */
  public AgentOptions(String propertiesStr) {
    if (propertiesStr == null) return;

    Properties p = new Properties();
    try {
      p.load(new StringReader(propertiesStr));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    try {
      String startup = p.getProperty("startup");
      // A value such as "abc" makes parseLong throw, and flags stays 4.
      if (startup != null) flags = Long.parseLong(startup);
    } catch (Exception e) {
      // ignore
    }

    String launchUi = p.getProperty("launch-ui");
    // Any value other than exactly "true", such as "TRUE" or "yes", gives false.
    if (launchUi != null) this.launchUi = "true".equals(launchUi);

    String use64Bit = p.getProperty("use-64-bit");
    if (use64Bit != null) use64BitJre = "true".equals(use64Bit);

    String snapshotsDir = p.getProperty("snapshots-dir");
    if (snapshotsDir != null) this.snapshotsDir = snapshotsDir;

    String additionalOptions2 = p.getProperty("additional-options2");
    // The newer key replaces the whole default string.
    if (additionalOptions2 != null) {
      this.additionalOptions = additionalOptions2;
    }
    else {
      // the older key is appended to the default value
      String additionalOptions = p.getProperty("additional-options");
      // For example, additional-options=x=1 gives "onexit=snapshot,x=1", while an empty value
      // leaves the default unchanged.
      if (additionalOptions != null && additionalOptions.length() != 0) this.additionalOptions += "," + additionalOptions;
    }

    {
      String allocRecordEachOptionsEnabled = p.getProperty(
          "alloc-record-each-enabled");
      if (allocRecordEachOptionsEnabled != null) {
        allocationOptions.recordEachEnabled = "true".equals(allocRecordEachOptionsEnabled);
      }
      String s = p.getProperty("alloc-record-each");
      if (s != null) {
        try {
          allocationOptions.recordEach = Integer.parseInt(s);
        }
        catch (Exception e) {
          // ignore
        }
      }
    }
    {
      String allocSizeLimitEnabled = p.getProperty("alloc-size-limit-enabled");
      if (allocSizeLimitEnabled != null) {
        allocationOptions.sizeLimitEnabled = "true".equals(allocSizeLimitEnabled);
      }
      String s = p.getProperty("alloc-size-limit");
      if (s != null) {
        try {
          allocationOptions.sizeLimit = Integer.parseInt(s);
        }
        catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Returns properties document without the leading comment line
   * that java.util.Properties.store() generates.
   *
   * @return properties document, not null
   */
  public String toPropertiesString() {
    Properties properties = new Properties();
    AgentOptions defaults = new AgentOptions();

    if (defaults.flags != flags) {
      properties.setProperty("startup", Long.toString(flags));
    }
    if (defaults.launchUi != launchUi) {
      properties.setProperty("launch-ui", launchUi ? "true" : "false");
    }
    if (defaults.use64BitJre != use64BitJre) {
      properties.setProperty("use-64-bit", use64BitJre ? "true" : "false");
    }
    properties.setProperty("snapshots-dir", snapshotsDir);
    properties.remove("additional-options");
    properties.setProperty("additional-options2", additionalOptions);
    // If any allocation setting differs from its default, all four allocation keys are written
    // together.
    if (!defaults.allocationOptions.equals(allocationOptions)) {
      properties.setProperty("alloc-record-each-enabled",
          allocationOptions.recordEachEnabled ? "true" : "false");
      properties.setProperty("alloc-record-each",
          Integer.toString(allocationOptions.recordEach));
      properties.setProperty("alloc-size-limit-enabled",
          allocationOptions.sizeLimitEnabled ? "true" : "false");
      properties.setProperty("alloc-size-limit",
          Integer.toString(allocationOptions.sizeLimit));
    }

    ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
    try {
      // With null comments, store still writes a timestamp comment line first, and it escapes
      // non-ASCII characters, so the UTF-8 decoding below sees only ASCII.
      properties.store(bufOut, null);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    String html = null;
    try {
      html = bufOut.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    if (html.startsWith("#")) {
      // Scans from after the '#' to the first CR or LF, then skips the whole line break, so
      // "#stamp\r\nstartup=8\r\n" becomes "startup=8\r\n".
      int firstLineEnd = 1;
      while (html.charAt(firstLineEnd) != '\n' && html.charAt(firstLineEnd) != '\r') {
        firstLineEnd++;
      }
      while (firstLineEnd < html.length() &&
          (html.charAt(firstLineEnd) == '\n' || html.charAt(firstLineEnd) == '\r')) {
        firstLineEnd++;
      }
      html = html.substring(firstLineEnd);
    }
    return html;
  }

  public boolean hasFlag(long flag) {
    // Returns true if any bit of the mask is set, so hasFlag(0x0C) is true when either bit 4 or
    // bit 8 is set.
    return (flags & flag) != 0;
  }
}
