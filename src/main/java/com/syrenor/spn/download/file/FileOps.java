/*
 * Deletes or moves files on disk through one shared static Companion instance. Both operations use
 * java.io.File and report success as a boolean instead of throwing.
 */
package com.syrenor.spn.download.file;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class FileOps {


    /**
     * Single shared entry point. The constructor that takes a DefaultConstructorMarker only
     * forwards to the private one.
     */
    public static final Companion instance = new Companion(null);

    public static final class Companion {


        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * @param absPath
         * @param markDeleted true: 给absPath对应的文件加DEL_前缀重命名
         *                    false: 直接删除absPath 对应的文件
         */
        public final boolean delete(String absPath, boolean markDeleted) {
            Intrinsics.checkNotNullParameter(absPath, "absPath");
            File file = new File(absPath);
            // Soft delete: the file is renamed to "DEL_" plus its name in the same directory. For
            // example, /d/a.mp4 becomes /d/DEL_a.mp4. The result of renameTo is returned as it is.
            if (markDeleted) {
                String name = file.getName();
                String dstPath = file.getParent();
                File dst = new File(dstPath, "DEL_" + name);
                return file.renameTo(dst);
            } else {
                // A missing file returns false without trying to delete it.
                return file.exists() && file.delete();
            }
        }

        /**
         * @param absPath 文件原始路径
         * @param toPath  文件目标路径
         */
        public final boolean moveFile(String absPath, String toPath) {
            Intrinsics.checkNotNullParameter(absPath, "absPath");
            Intrinsics.checkNotNullParameter(toPath, "toPath");
            File src = new File(absPath);
            File dst = new File(toPath);
            String dstPath = dst.getParent();
            File parentFile = new File(dstPath);
            // The destination folder is created first so the rename can land in a new directory.
            // The result of mkdirs is ignored.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            // This is a rename, not a copy, so it may return false when source and target are on
            // different file systems.
            return src.renameTo(dst);
        }


    }
}
