package com.netease.nimlib.lucene.msg;

import com.netease.nimlib.AppDirs;

import java.io.File;

/**
 * Builds the per-account directory path of the message search index under the app data directory.
 */
public class LuceneMsgIndexConfig {
    private static final String INDEX_DIR_NAME = "lucene_msg";

    private LuceneMsgIndexConfig() {
    }

    public static String getLuceneIndexPath(String account) {
        // A missing account uses the literal folder name "null", as the team member index does.
        if (account == null) {
            account = "null";
        }
        return AppDirs.dataDir + File.separator + account + File.separator + INDEX_DIR_NAME;
    }
}
