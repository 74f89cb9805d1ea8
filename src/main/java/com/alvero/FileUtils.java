package com.alvero;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import static com.alvero.ProfilerEnv.HPROF_EXT;
import static com.alvero.ProfilerEnv.SNAPSHOT_EXT;
import static com.alvero.ProfilerEnv.isWindows;
import static com.alvero.util.Preconditions.check;
import static com.alvero.util.Preconditions.checkNotNull;

public final class FileUtils {

    public static void copyFile(final File source, final File target) throws IOException {
        checkNotNull(source);
        checkNotNull(target);
        final FileInputStream inputStream = new FileInputStream(source);
        try {
            final FileOutputStream outputStream = new FileOutputStream(target);
            try {
                copyStream(inputStream, outputStream);
            }
            finally {
                outputStream.close();
            }
        }
        finally {
            inputStream.close();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buf = new byte[4096];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
    }

    public static String canonicalPathOf(final File file) {
        try {
            return file.getCanonicalPath();
        }
        catch (IOException ignored) {
            final String absolutePath = file.getAbsolutePath();
            return isWindows? absolutePath.toLowerCase() : absolutePath;
        }
    }

    public static boolean isSameFile(final File file1, final File file2) {
        checkNotNull(file1);
        checkNotNull(file2);
        if (isWindows) {
            return canonicalPathOf(file1).equalsIgnoreCase(canonicalPathOf(file2));
        }
        return canonicalPathOf(file1).equals(canonicalPathOf(file2));
    }

    public static boolean hasSuffix(final File file, final String suffix) {
        checkNotNull(file);
        checkNotNull(suffix);
        final String name = file.getName();
        return isWindows ? name.toLowerCase().endsWith(suffix) : name.endsWith(suffix);
    }

    public static String stripExtension(String path) {
        checkNotNull(path);
        final int dot = path.lastIndexOf('.');
        if (dot == -1 || dot < Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar))) {
            return path;
        }
        return path.substring(0, dot);
    }

    public static String extensionOf(String fileName) {
        checkNotNull(fileName);
        int periodIndex = fileName.lastIndexOf('.');
        if (periodIndex == -1) {
            return "";
        }
        return fileName.substring(periodIndex);
    }

    public static void makeExecutable(final File file) {
        checkNotNull(file);
        check(!isWindows);
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile()).waitFor();
        }
        catch (Exception ignore) {
            // ignore
        }
    }

    public static boolean isHeapDump(final File file) {
        return hasSuffix(file, HPROF_EXT) || hasSuffix(file, ".bin");
    }

    public static boolean isSnapshot(final File file) {
        return hasSuffix(file, SNAPSHOT_EXT);
    }

    public static String javaExecutablePath() {
        final File javaHome = new File(System.getProperty("java.home"));
        final File javaExecutable = new File(javaHome, isWindows? "bin\\java.exe" : "bin/java");
        return javaExecutable.getAbsolutePath();
    }

    public static byte[] readBytes(final File file) throws IOException {
        checkNotNull(file);
        final long length = file.length();
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too big: " + file.getAbsolutePath());
        }
        final byte[] bytes = new byte[(int)length];
        final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            in.read(bytes);
        }
        finally {
            in.close();
        }
        return bytes;
    }

    public static String readUtf8Text(final File file) throws IOException {
        final byte[] bytes = readBytes(file);
        return new String(bytes, "utf-8");
    }

    public static String readLatin1Text(final File file) throws IOException {
        final byte[] bytes = readBytes(file);
        final StringBuilder builder = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            byte b = bytes[i];
            // non-ASCII bytes are replaced with zero chars
            char c = (b >= 0) ? (char)b : '\u0000';
            builder.append(c);
        }
        return builder.toString();
    }

    public static void writeText(final File file, final String text) throws IOException {
        final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(text.getBytes("utf-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * Appends the text in UTF-8, trying up to {@code attempts} times while another process holds
     * the file; the last failure is thrown.
     */
    public static void appendFile(final File file, final String text, final int attempts) throws IOException {
        check(attempts > 0);
        for (int i = 1; ; ++i) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(text.getBytes("utf-8"));
                return;
            }
            catch (IOException e) {
                if (i >= attempts) {
                    throw e;
                }
            }
        }
    }

    public static void ensureDirectory(final File dir) {
        checkNotNull(dir);
        dir.mkdirs();
    }

    public static String[] readLines(final File file) throws IOException {
        final ArrayList lines = new ArrayList();
        final BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        }
        finally {
            in.close();
        }
        return (String[])lines.toArray(new String[lines.size()]);
    }

    /**
     * When canonicalization fails, the absolute path is used instead, and on Windows it is
     * lower-cased so that comparisons ignore case.
     */
    public static String getCanonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            String path = file.getAbsolutePath();
            if (isWindows) {
                path = path.toLowerCase();
            }
            return path;
        }
    }

    /**
     * On Windows only the file name is lower-cased, so the ending must already be lower case there
     * or it never matches.
     */
    public static boolean fileNameEndsWith(File file, String ending) {
        checkNotNull(file);
        checkNotNull(ending);
        String fileName = file.getName();
        if (isWindows) {
            return fileName.toLowerCase().endsWith(ending);
        } else {
            return fileName.endsWith(ending);
        }
    }

    public static String removeExtension(String fileName) {
        checkNotNull(fileName);
        // The last dot decides, so "a.tar.gz" gives "a.tar"; a leading dot gives "" for
        // ".profile".
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            return fileName;
        } else {
            return fileName.substring(0, i);
        }
    }

    public static String getExtension(String fileName) {
        checkNotNull(fileName);
        // The result keeps the dot, as ".gz" for "a.tar.gz"; it is "" when there is no dot.
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            return "";
        } else {
            return fileName.substring(i);
        }
    }

    public static String getJavaExecutable() {
        return new File(System.getProperty("java.home"), isWindows ? "bin\\java.exe" : "bin/java").getAbsolutePath();
    }

    public static String readUtf8(File file) throws IOException {
        byte[] data = readBytes(file);
        return new String(data, "utf-8");
    }

    public static String readAscii(File file) throws IOException {
        byte[] data = readBytes(file);
        StringBuilder sb = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // Bytes 0x80 and above become the NUL character rather than throwing, so the result
            // always has one char per byte.
            sb.append((char) (b >= 0 ? b : 0));
        }
        return sb.toString();
    }

    public static void writeUtf8(File file, String value) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(value.getBytes("utf-8"));
        } finally {
            out.close();
        }
    }

    public interface FileVisitor {
        void visitFile(File file) throws IOException;

        void preVisitDirectory(File directory) throws IOException;

        /**
         * Always called after {@code preVisitDirectory}.
         */
        void postVisitDirectory(File directory) throws IOException;
    }

    public static void walkFiles(File directory, FileVisitor visitor) throws IOException {
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; ++i) {
            final File content = files[i];
            if (content.isDirectory()) {
                visitor.preVisitDirectory(content);
                walkFiles(content, visitor);
                visitor.postVisitDirectory(content);
            }
            else {
                visitor.visitFile(content);
            }
        }
    }

    public static class NoOpFileVisitor implements FileVisitor {

        public void visitFile(File file) throws IOException {
        }

        public void preVisitDirectory(File directory) throws IOException {
        }

        public void postVisitDirectory(File directory) throws IOException {
        }
    }
}
