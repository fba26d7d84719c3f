package com.dravivia.icam.sportdv.app.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the image files (.jpg/.jpeg/.png) under a directory and its subdirectories, skipping
 * THUMB folders like the video scans do. The scan runs in the constructor.
 */
public class FindImage {

    private ArrayList<String> imagePaths = new ArrayList<String>();

    public FindImage(String dirPath) {
        scanDirectory(new File(dirPath));
    }

    private void scanDirectory(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory; such a directory adds
        // nothing.
        if (files == null) {
            return;
        }
        // Sorted by path name, so files come in name order, with a subdirectory's images placed
        // where its name falls.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().equals("THUMB")) {
                    scanDirectory(file);
                }
            } else if (isImage(file.getName())) {
                imagePaths.add(file.getAbsolutePath());
            }
        }
    }

    private boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getList() {
        return imagePaths;
    }

    public int getSize() {
        return imagePaths.size();
    }
}
