package com.netease.nimlib.lucene.team.index;

import com.netease.nimlib.AppDirs;
import com.netease.nimlib.SDKCacheUI;

import java.io.File;

/**
 * Path and switches of the team-name search index.
 */
public class LuceneTeamIndexConfig {
    private static final String INDEX_DIR_NAME = "lucene_team";

    private LuceneTeamIndexConfig() {
    }

    /**
     * The current account's team index folder, beside the team member index folder.
     */
    public static String getLuceneIndexPath() {
        String account = SDKCacheUI.getAccount();
        if (account == null) {
            account = "null";
        }
        return AppDirs.dataDir + File.separator + account + File.separator + INDEX_DIR_NAME;
    }

    public static boolean enableTeamPinyinIndex() {
        return true;
    }

    public static boolean enableTeamPinyinSearch() {
        return true;
    }
}
