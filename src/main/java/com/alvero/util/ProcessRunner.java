/*
 * run() starts the stored command, gives it no input, drains its merged output into memory, waits
 * for it to exit, and wraps the text in a ProcessResult. getArchProperty then picks one property
 * out of that text.
 */
package com.alvero.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a command to its end and collects what it prints (standard output and error together).
 */
public final class ProcessRunner {

    @NotNull
    private final String[] command;

    public ProcessRunner(@NotNull String... command) {
        this.command = command;
    }

    @NotNull
    public ProcessResult run() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin at once gives the child end of input, so a command that reads it does not
        // wait forever.
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Draining to the end before waitFor keeps the child from blocking on a full pipe.
            in.transferTo(out);
        }
        process.waitFor();
        return new ProcessResult(out.toString(Strings.DEFAULT_CHARSET.name()));
    }

    public static final class ProcessResult {

        @NotNull
        private final String output;

        ProcessResult(@NotNull String output) {
            this.output = output;
        }

        @NotNull
        public String getOutput() {
            return output;
        }

        /**
         * The "os.arch = ..." line that "java -XshowSettings:properties" prints, or null.
         */
        @Nullable
        public String getArchProperty() {
            for (String line : output.split("\n")) {
                // Trimming also drops a trailing carriage return, so "  os.arch = amd64" yields
                // "amd64".
                line = line.trim();
                if (line.startsWith("os.arch =")) {
                    return line.substring("os.arch =".length()).trim();
                }
            }
            return null;
        }
    }
}
