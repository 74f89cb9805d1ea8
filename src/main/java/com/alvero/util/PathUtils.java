package com.alvero.util;

import com.alvero.FileUtils;

import java.io.File;

public final class PathUtils {

    /**
     * True when the file is the folder itself or lies inside it, comparing canonical paths.
     */
    public static boolean isUnder(File file, File folder) {
        String folderPath = FileUtils.canonicalPathOf(folder);
        String path = FileUtils.canonicalPathOf(file);
        // Adding the separator keeps a sibling such as "/a/bc" from counting as inside "/a".
        return path.equals(folderPath) || path.startsWith(folderPath + File.separator);
    }
}
