/*
 * Holds profiler startup settings and converts them to and from Java Properties text. The settings
 * are the startup flags, whether to launch the UI, a forced CPU architecture, and comma-separated
 * additional options. Parsing overrides the defaults only for the keys that are present.
 * toPropertiesString writes only the values that differ from a fresh default model, except
 * additional-options2, which it always writes. The is* queries interpret startupFlags through
 * ProfilingModes.
 */
package com.alvero.ideplugin;

import com.alvero.profiling.ProfilingModes;
import com.alvero.util.CpuArch;
import com.alvero.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsModel {
  public long startupFlags = 4L;
  public boolean launchUi = true;
  @NotNull
  public CpuArch architecture;
  @NotNull
  private String additionalOptions;

  public SettingsModel() {
    this(null);
  }

  public SettingsModel(@Nullable String properties) {
    this.architecture = CpuArch.UNKNOWN;
    // The defaults are flags 4, UI launch on, architecture UNKNOWN and options "on_exit=snapshot".
    // toPropertiesString and getNonDefaultString compare against these values.
    this.additionalOptions = "on_exit=snapshot";
    Properties props = new Properties();
    if (properties != null) {
      try {
        // An IOException from the in-memory reader is rethrown unchecked.
        props.load(new StringReader(properties));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    try {
      // A value that does not parse as a long is ignored, so startupFlags keeps the default of 4.
      String startup = props.getProperty("startup");
      if (startup != null) {
        this.startupFlags = Long.parseLong(startup);
      }
    } catch (Exception e) {
    }

    String launchUi = props.getProperty("launch-ui");
    if (launchUi != null) {
      // Only the exact text "true" enables the UI launch. Any other present value, including
      // "TRUE", disables it.
      this.launchUi = "true".equals(launchUi);
    }

    String architecture = props.getProperty("force-architecture");
    if (architecture != null) {
      this.architecture = CpuArch.fromName(architecture);
    }

    String additionalOptions2 = props.getProperty("additional-options2");
    // additional-options2 replaces the default, even when it is empty. Only when it is absent is
    // the older additional-options key appended to the default: "delay=5" gives
    // "on_exit=snapshot,delay=5".
    if (additionalOptions2 != null) {
      this.additionalOptions = additionalOptions2;
    } else {
      String additionalOptions = props.getProperty("additional-options");
      if (additionalOptions != null && !additionalOptions.isEmpty()) {
        this.additionalOptions = this.additionalOptions + "," + additionalOptions;
      }
    }

  }

  @NotNull
  public String getAdditionalOptions() {
    return this.additionalOptions;
  }

  public void setAdditionalOptions(@NotNull String arg) {
    StringBuilder buffer = new StringBuilder();
    String[] split = arg.split(",");
    String[] pieces = split;
    int count = split.length;

    for(int i = 0; i < count; ++i) {
      String piece = pieces[i];
      // Each piece is trimmed and rejoined with Strings.appendCommaSeparated, so " a , b" is
      // stored from the pieces "a" and "b".
      Strings.appendCommaSeparated(buffer, piece.trim());
    }

    this.additionalOptions = buffer.toString();
  }

  public void addDefaultDelay() {
    String options = this.getAdditionalOptions();
    // A value is added only when no "delay=" text is present anywhere: "on_exit=snapshot" becomes
    // "on_exit=snapshot,delay=10000".
    if (!options.contains("delay=")) {
      this.setAdditionalOptions(options + ",delay=" + 10000);
    }

  }

  @NotNull
  public String toPropertiesString() {
    Properties props = new Properties();
    SettingsModel defaultOptions = new SettingsModel();
    if (defaultOptions.startupFlags != this.startupFlags) {
      props.setProperty("startup", Long.toString(this.startupFlags));
    }

    if (defaultOptions.launchUi != this.launchUi) {
      props.setProperty("launch-ui", Boolean.toString(this.launchUi));
    }

    if (defaultOptions.architecture != this.architecture) {
      props.setProperty("force-architecture", this.architecture.getName());
    }

    // additional-options2 is always written. Reading it back replaces the default rather than
    // appending to it, so the stored options round-trip as they are.
    props.setProperty("additional-options2", this.additionalOptions);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      // Properties.store with null comments still writes one leading "#" date line, which is
      // removed below.
      props.store(out, null);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    String result;
    try {
      result = out.toString(Strings.DEFAULT_CHARSET.name());
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    // Drop the timestamp comment line written by Properties.store
    if (result.startsWith("#")) {
      int index;
      for(index = 1; result.charAt(index) != '\n' && result.charAt(index) != '\r'; ++index) {
      }

      // Skips past the line-break characters at the end of the date line, so the result begins at
      // the first property.
      while(index < result.length() && (result.charAt(index) == '\n' || result.charAt(index) == '\r')) {
        ++index;
      }

      result = result.substring(index);
    }

    return result;
  }

  @Nullable
  public String getNonDefaultString() {
    String options = this.toPropertiesString().trim();
    // Comparing against the serialization of a fresh default model returns null for a model that
    // matches every default, such as new SettingsModel().
    return options.equals((new SettingsModel()).toPropertiesString().trim()) ? null : options;
  }

  public boolean isCpuProfiling() {
    return ProfilingModes.isCpuProfiling(this.startupFlags);
  }

  public boolean isTracing() {
    return ProfilingModes.isTracing(this.startupFlags);
  }

  public boolean isAsyncCpuSampling() {
    return ProfilingModes.isAsyncCpuSampling(this.startupFlags);
  }

  public boolean isAsyncPeriodicSampling() {
    return ProfilingModes.isAsyncPeriodicSampling(this.startupFlags);
  }

  public boolean isCallCounting() {
    return ProfilingModes.isCallCounting(this.startupFlags);
  }
}
