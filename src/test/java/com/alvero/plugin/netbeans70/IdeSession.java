package com.alvero.plugin.netbeans70;

import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import stubs.ide.Ide;

/**
 * The IDE stand-in in this JVM with one generation's module loaded (NetBeans 7.0 unless named), and
 * what it prints.
 */
public final class IdeSession {
    /**
     * Every byte printed to System.out since the session started, never cleared; a mark is a byte
     * offset into it.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private static Ide ide;

    public static synchronized Ide start() throws Exception {
        // Only the first start in a JVM loads a manifest, so this gives the 7.0 module only when
        // nothing was loaded before.
        return start("com/alvero/plugin/netbeans70/manifest.mf");
    }

    /** The profiler installed as stubs/profiler.sh installs it, and the IDE with that module manifest. */
    public static synchronized Ide start(String manifest) throws Exception {
        // Later calls return the IDE already loaded and ignore the manifest asked for, so all
        // tests in one JVM share one module generation.
        if (ide == null) {
            PrintStream console = System.out;
            // Each byte goes both to the real console and into output; the stream flushes on every
            // println.
            System.setOut(new PrintStream(new OutputStream() {
                public synchronized void write(int b) {
                    console.write(b);
                    output.write(b);
                }
            }, true));
            // set by the test runner, it would be every Ant script's basedir
            System.clearProperty("basedir");
            ProcessBuilder install = new ProcessBuilder("bash", "stubs/profiler.sh").inheritIO();
            // The install script inherits this JVM's console and gets the user's home as IDE_HOME;
            // a non-zero exit stops the start.
            install.environment().put("IDE_HOME", System.getProperty("user.home"));
            if (install.start().waitFor() != 0) {
                throw new IOException("stubs/profiler.sh failed");
            }
            ide = new Ide();
            ide.load(manifest);
        }
        return ide;
    }

    /** The settings file the profiler writes for the IDE. */
    public static void installProfiler(String agentPath, String profilerDir) throws IOException {
        ProfilerEnv.configDir.mkdirs();
        // One agent path, for this JDK's architecture only, with the profiler directory made
        // absolute.
        new IdeConfig(Collections.singletonMap(CpuArch.currentArch(), new File(agentPath).getAbsolutePath()),
                "netbeans70", "1", new File(profilerDir).getAbsolutePath(), null).save();
    }

    /** Profile Main Project, and the dialog that stops it. */
    public static void profile(Ide ide, String message) throws Exception {
        int mark = mark();
        ide.run("invoke Profile Main Project");
        await(mark, "dialog: " + message);
    }

    /** Opens the project, sets it main and profiles it; what is printed from then on starts at the mark returned. */
    public static int profileMainProject(String project) {
        ide.run("open " + project(project));
        ide.run("main " + project(project));
        int mark = mark();
        ide.run("invoke Profile Main Project");
        return mark;
    }

    public static String project(String name) {
        return new File("stubs/projects/" + name).getAbsolutePath();
    }

    /** Everything printed from now on, until the text shows (or 60 s pass). */
    public static String await(String text) throws InterruptedException {
        // Starts at the current end, so text printed before this call never matches.
        return await(output.size(), text);
    }

    public static int mark() {
        return output.size();
    }

    public static String await(int from, String text) throws InterruptedException {
        return await(from, text, 60);
    }

    /** The same, for up to that many seconds (a Maven build that may first download its plugins). */
    public static String await(int from, String text, int seconds) throws InterruptedException {
        // Checks every 100 ms: 60 seconds means 600 checks. On timeout, everything printed since
        // the mark goes into the error.
        for (int i = 0; i < seconds * 10; i++) {
            String printed = printedSince(from);
            if (printed.contains(text)) {
                return printed;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not printed: " + text + "\n---\n" + printedSince(from));
    }

    public static synchronized String printedSince(int from) {
        byte[] printed = output.toByteArray();
        // The bytes from the mark on, decoded with the platform charset; the mark must not exceed
        // what has been printed.
        return new String(printed, from, printed.length - from);
    }

    /**
     * The last line reported, kept across calls: an editor still on that line counts as not moved
     * yet.
     */
    private static String shownLine = "";

    /** The reply, and the line the editor then moves to (each place asked for is on another line). */
    public static String shown(String reply) throws Exception {
        // Up to 50 checks 200 ms apart, about 10 s; after that, the reply comes back without a
        // line.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(200);
            int mark = mark();
            ide.run("editor");
            String printed = printedSince(mark);
            // The line number is taken as the text after the last "line " in the editor's answer.
            String line = printed.contains(".java line ") ? printed.substring(printed.lastIndexOf("line ") + 5).trim() : "";
            if (!line.isEmpty() && !line.equals(shownLine)) {
                shownLine = line;
                return reply + " " + line;
            }
        }
        return reply;
    }

    /** A showing button of that text, as a user would see it (waits up to 20 s for it). */
    public static AbstractButton button(String text) throws Exception {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        // Up to 200 checks 100 ms apart; null if none shows. The search runs on the event thread,
        // and a later window's match replaces an earlier one.
        for (int i = 0; i < 200 && found.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    AbstractButton b = w.isShowing() ? Ide.button(w, text) : null;
                    if (b != null) {
                        found.set(b);
                    }
                }
            });
        }
        return found.get();
    }
}
