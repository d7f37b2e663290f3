/*
 * Makes numbered variants of a file name by inserting "(index)" before the last extension; for
 * example, "clip.mp4" with 2 gives "clip(2).mp4".
 */
package com.syrenor.spn.download;

import android.text.TextUtils;

public final class FileNameBuilder {
    public static final FileNameBuilder instance = new FileNameBuilder();

    public final String buildUniqueFileName(String fileName, int index) {
        String result = "";
        if (TextUtils.isEmpty((CharSequence)fileName)) {
            // Null or empty input gives "default" with no index appended.
            return "default";
        } else {
            int index1;
            String namebuilder;
            // Only the last dot counts, so "a.tar.gz" with 1 becomes "a.tar(1).gz", and ".hidden"
            // becomes "(1).hidden".
            boolean noExtension = (index1 = fileName.lastIndexOf('.')) < 0;
            if (noExtension) {
                namebuilder = fileName;
            } else {
                String ext = fileName.substring(index1);
                String baseName = fileName.substring(0, index1);
                namebuilder = baseName;
                result = ext;
            }

            namebuilder = namebuilder + "(" + index + ")" + result;
            return namebuilder;
        }
    }

    private FileNameBuilder(){

    }
}
