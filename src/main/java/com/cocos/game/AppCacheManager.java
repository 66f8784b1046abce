/*
 * Deletes a file tree depth-first, since File.delete removes a directory only once it is empty;
 * deleteThisPath governs only the top path.
 */
package com.cocos.game;

import java.io.File;

/**
 * Clears cached game files.
 */
public class AppCacheManager {

    /**
     * Deletes everything under filePath; with deleteThisPath the folder (or file) itself goes too.
     * A missing path is ignored.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (filePath == null || filePath.isEmpty()) return;
        File file = new File(filePath);
        if (file.isDirectory()) {
            // listFiles gives null for a directory that can't be listed, and its contents are then
            // left in place.
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFolderFile(child.getAbsolutePath(), true);
                }
            }
        }
        if (deleteThisPath && file.exists()) {
            file.delete();
        }
    }
}
