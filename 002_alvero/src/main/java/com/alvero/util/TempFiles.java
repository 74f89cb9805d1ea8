package com.alvero.util;

import static com.alvero.util.Assertions.requireNonNull;

import com.alvero.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public final class TempFiles {
    public static final String UI_DIR = ".yjp_20071015_ui";
    public static final String IDE_DIR = ".yjp_ide";

    /**
     * The name is prefix followed by the number, e.g. "snap" and 3 give "snap3"; an existing file
     * is reused. Returns null on any failure.
     */
    public static File createTempFile(String prefix, int suffix) {
        requireNonNull(prefix);
        try {
            requireNonNull(prefix);
            File tmpFile = new File(getTempDir(), prefix + suffix);
            tmpFile.createNewFile();
            tmpFile.deleteOnExit();
            return tmpFile;
        } catch (Exception ex) {
            return null;
        }
    }

    public static File[] listTempFiles(String prefix) {
        ArrayList<File> result = new ArrayList<File>();
        collectFiles(getTempDir(), prefix, result);
        if (Environment.IS_WINDOWS) {
            // On Windows this fixed directory is also searched, besides the usual temp dir.
            collectFiles(new File("c:\\windows\\temp\\.yjp"), prefix, result);
        }
        File[] files = result.toArray(new File[result.size()]);
        return files;
    }

    private static void collectFiles(File dir, final String prefix, ArrayList<File> target) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().startsWith(prefix);
            }
        });
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // The filter already keeps only files, so this check repeats it.
                if (file.isFile()) {
                    target.add(file);
                }
            }
        }
    }

    private static File cachedTempDir;

    /**
     * The first answer is cached for the life of the class; /tmp is used on non-Windows systems
     * only when it is a writable directory.
     */
    private static File getTempDir() {
        if (cachedTempDir != null) {
            return cachedTempDir;
        }

        File linuxTmp = null;
        if (!Environment.IS_WINDOWS) {
            File tmpDir = new File("/tmp");
            if (tmpDir.isDirectory() && tmpDir.canWrite()) {
                linuxTmp = tmpDir;
            }
        }

        cachedTempDir = (linuxTmp != null) ? linuxTmp : Environment.TEMP_DIR;
        return cachedTempDir;
    }
}
