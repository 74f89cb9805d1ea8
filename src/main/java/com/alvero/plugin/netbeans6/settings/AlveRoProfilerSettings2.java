/*
 * Persisted system option that keeps all profiler settings as a single string property, which the
 * options panel controller reads and writes.
 */
package com.alvero.plugin.netbeans6.settings;

import org.openide.options.SystemOption;
import org.openide.util.SharedClassObject;

public final class AlveRoProfilerSettings2 extends SystemOption {
	public static final String PROP_OPTIONS = "externalizedOptions";

	public static AlveRoProfilerSettings2 getInstance() {
		// Passing true makes findObject create the shared instance on first use.
		return SharedClassObject.findObject(AlveRoProfilerSettings2.class, true);
	}

	public String displayName() {
		/* Name which appears in Global Options dialog box. */
		return "AlveRo Java Profiler Settings";
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Starting with an empty string means a freshly initialized option has no null value.
		setExternalizedOptions("");
	}

	public String getExternalizedOptions() {
		return (String) getProperty(PROP_OPTIONS);
	}

	public void setExternalizedOptions(final String options) {
		// Passing true fires a property change for "externalizedOptions".
		putProperty(PROP_OPTIONS, options, true);
	}

}
