package com.alvero.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import static com.alvero.ProfilerEnv.isWindows;
import static com.alvero.ProfilerEnv.yjpDir;
import static com.alvero.util.Preconditions.checkNotNull;

/**
 * Helper class for working with temp files.
 */
public final class TempFiles {

    public static final String IDE_TEMP_DIR_NAME = ".yjp_ide";
    public static final String UI_TEMP_DIR_NAME = ".yjp_20071015_ui";
    public static final String UI_DIR = ".yjp_20071015_ui";
    public static final String IDE_DIR = ".yjp_ide";

    /**
     * Creates a new temp file named by the given prefix followed by the given number.
     * The file is deleted on exit.
     *
     * @param nameSuffix the beginning of the file name
     * @return the created file or null if temp file cannot be created
     */
    public static File createTempFile(final String nameSuffix, final int extension) {
        checkNotNull(nameSuffix);
        try {
            checkNotNull(nameSuffix);
            // The file name is the prefix followed by the decimal number. For example, "a" and 42
            // give "a42" in the temp directory.
            final File file = new File(tempDirectory(), nameSuffix + Integer.toString(extension));
            // If the file already exists, it is still returned and still marked for deletion on
            // exit.
            file.createNewFile();
            file.deleteOnExit();
            return file;
        }
        // SecurityException, IOException and others
        catch (Exception ignored) {
        }
        // Any failure, including SecurityException, returns null.
        return null;
    }

    /**
     * @param extension the beginning of temp file's names to search for (e.g. "a" -> a6346872384)
     * @return all files in the temp directories whose names start with {@code extension}
     */
    public static File[] listTempFiles(final String extension) {
        final ArrayList foundFiles = new ArrayList();
        collectFiles(tempDirectory(), extension, foundFiles);
        if (isWindows) {
            // On Windows, this fixed directory is searched in addition to the cached temp
            // directory.
            collectFiles(new File("c:\\windows\\temp\\.yjp"), extension, foundFiles);
        }
        return (File[])foundFiles.toArray(new File[foundFiles.size()]);
    }

    /**
     * Files from the temp directory come first, then the Windows directory. A directory that cannot
     * be listed adds nothing.
     */
    public static File[] findFiles(final String prefix) {
        ArrayList files = new ArrayList();
        collectFiles(tempDirectory(), prefix, files);

        if (isWindows) {
            collectFiles(new File("c:\\windows\\temp\\.yjp"), prefix, files);
        }

        return (File[])files.toArray(new File[files.size()]);
    }

    private static void collectFiles(final File dir, final String nameSuffix, final ArrayList foundFiles) {
        // listFiles returns null when the directory is missing or cannot be read. In that case
        // nothing is added.
        final File[] filesWithRightSuffixInTempDir = dir.listFiles(new FileFilter() {
            public boolean accept(final File file) {
                return file.isFile() && file.getName().startsWith(nameSuffix);
            }
        });
        if (filesWithRightSuffixInTempDir != null) {
            for (int j = 0; j < filesWithRightSuffixInTempDir.length; ++j) {
                final File file = filesWithRightSuffixInTempDir[j];
                if (file.isFile()) {
                    foundFiles.add(file);
                }
            }
        }
    }

    private static File cachedTempDir;

    /**
     * The result is cached after the first call. On Windows it is always yjpDir. Elsewhere it is
     * /tmp if that is a writable directory, otherwise yjpDir.
     */
    public static File tempDirectory() {
        if (cachedTempDir != null) {
            return cachedTempDir;
        }
        File candidate = null;
        if (!isWindows) {
            final File tmpdir = new File("/tmp");
            if (tmpdir.isDirectory() && tmpdir.canWrite()) {
                candidate = tmpdir;
            }
        }
        cachedTempDir = (candidate != null) ? candidate : yjpDir;
        return cachedTempDir;
    }
}
