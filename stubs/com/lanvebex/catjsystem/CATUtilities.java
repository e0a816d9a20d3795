/*
 * Stand-in for the servlet engine's file utilities (not the real engine): looks files up under an
 * install root.
 */
package com.lanvebex.catjsystem;

import java.io.File;
import java.util.Arrays;

public class CATUtilities {

    /**
     * Returns the file at relativePath under root, or null when there is none.
     */
    public static File searchFile(String root, String relativePath) {
        File file = new File(root, relativePath);
        return file.isFile() ? file : null;
    }

    /**
     * Returns the names, less the extension, of the files of folder under root that end with
     * extension; an empty array when there is none.
     */
    public static String[] searchFileNames(String root, String folder, String extension) {
        String[] names = new File(root, folder).list((dir, name) -> name.endsWith(extension));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].substring(0, names[i].length() - extension.length());
        }
        return names;
    }
}
