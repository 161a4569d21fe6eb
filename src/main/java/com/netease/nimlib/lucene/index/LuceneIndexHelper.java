package com.netease.nimlib.lucene.index;

import java.io.File;

/**
 * Helpers for the index folders on disk.
 */
public final class LuceneIndexHelper {

    private LuceneIndexHelper() {
    }

    /**
     * Total size in bytes of the files below folder, or 0 if it does not exist.
     */
    public static long getFolderSize(File folder) {
        if (folder == null || !folder.exists()) {
            return 0;
        }
        if (folder.isFile()) {
            return folder.length();
        }
        long size = 0;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }
}
