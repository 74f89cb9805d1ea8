package com.alvero;

import static com.alvero.util.Assertions.assertTrue;
import static com.alvero.util.Assertions.requireNonNull;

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

public final class FileUtils {
    public static void copyFile(File src, File dst) throws IOException {
        requireNonNull(src);
        requireNonNull(dst);
        // The output stream is opened inside the first try, so the input is closed even when the
        // destination cannot be created.
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies until end of input; neither stream is closed or flushed here, which is left to the
     * caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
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
            if (Environment.IS_WINDOWS) {
                path = path.toLowerCase();
            }
            return path;
        }
    }

    public static boolean isSameFile(File file1, File file2) {
        requireNonNull(file1);
        requireNonNull(file2);
        // Paths are compared as strings, so two different links to the same file count as the same
        // only if canonicalization resolves them.
        if (Environment.IS_WINDOWS) {
            // on Windows paths are case-insensitive
            return getCanonicalOrAbsolutePath(file1).equalsIgnoreCase(getCanonicalOrAbsolutePath(file2));
        } else {
            return getCanonicalOrAbsolutePath(file1).equals(getCanonicalOrAbsolutePath(file2));
        }
    }

    /**
     * On Windows only the file name is lower-cased, so the ending must already be lower case there
     * or it never matches.
     */
    public static boolean fileNameEndsWith(File file, String ending) {
        requireNonNull(file);
        requireNonNull(ending);
        String fileName = file.getName();
        if (Environment.IS_WINDOWS) {
            return fileName.toLowerCase().endsWith(ending);
        } else {
            return fileName.endsWith(ending);
        }
    }

    public static String removeExtension(String fileName) {
        requireNonNull(fileName);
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
        requireNonNull(fileName);
        // The result keeps the dot, as ".gz" for "a.tar.gz"; it is "" when there is no dot.
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            return "";
        } else {
            return fileName.substring(i);
        }
    }

    public static void makeExecutable(File file) {
        requireNonNull(file);
        // chmod runs in the parent directory on the bare name, so the file must have a parent; any
        // failure is silently ignored.
        assertTrue(!Environment.IS_WINDOWS);
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
        } catch (Exception e) {
            //ignore
        }
    }

    public static boolean isHeapDump(File file) {
        return FileUtils.fileNameEndsWith(file, ".hprof") || FileUtils.fileNameEndsWith(file, ".bin");
    }

    public static boolean isSnapshot(File file) {
        return FileUtils.fileNameEndsWith(file, ".snapshot");
    }

    public static String getJavaExecutable() {
        return new File(System.getProperty("java.home"), Environment.IS_WINDOWS ? "bin\\java.exe" : "bin/java").getAbsolutePath();
    }

    public static byte[] readBytes(File file) throws IOException {
        requireNonNull(file);
        // Files over Integer.MAX_VALUE bytes cannot fit in one array and are rejected.
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too big: " + file.getAbsolutePath());
        }
        byte[] data = new byte[(int) length];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            //noinspection ResultOfMethodCallIgnored
            in.read(data);
        } finally {
            in.close();
        }
        return data;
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

    public static String[] readLines(File file) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        // FileReader uses the platform default charset, unlike the UTF-8 readers above.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        } finally {
            reader.close();
        }
        return result.toArray(new String[result.size()]);
    }

    public interface FileVisitor {
        void visitFile(File file) throws IOException;

        void preVisitDirectory(File dir) throws IOException;

        void postVisitDirectory(File dir) throws IOException;
    }

    /**
     * Depth-first: each directory gets a pre-visit, then its contents, then a post-visit. An
     * unreadable or non-directory parent is skipped without error.
     */
    public static void walkFiles(File parent, FileVisitor visitor) throws IOException {
        File[] files = parent.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File child = files[i];
            if (child.isDirectory()) {
                visitor.preVisitDirectory(child);
                walkFiles(child, visitor);
                visitor.postVisitDirectory(child);
            } else {
                visitor.visitFile(child);
            }
        }
    }

    public static class NoOpFileVisitor implements FileVisitor {
        public void visitFile(File file) throws IOException {
        }

        public void preVisitDirectory(File dir) throws IOException {
        }

        public void postVisitDirectory(File dir) throws IOException {
        }
    }
}
