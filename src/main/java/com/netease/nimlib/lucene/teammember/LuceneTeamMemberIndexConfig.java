/*
 * Builds the path of the per-account directory that holds the team member search index, under the
 * app data directory.
 */
package com.netease.nimlib.lucene.teammember;

import com.netease.nimlib.AppDirs;
import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.log.NimLog;

import java.io.File;

public class LuceneTeamMemberIndexConfig {
    public static final String INDEX_DIR_NAME = "lucene_team_member";
    private static final String TAG = "LuceneTeamMemberIndexConfig";

    private LuceneTeamMemberIndexConfig() {
    }

    public static String getLuceneIndexPath() {
        String account = SDKCacheUI.getAccount();
        // When no account is cached, the literal folder name null is used, for example
        // dataDir/null/lucene_team_member.
        if (account == null) {
            account = "null";
        }
        String path = AppDirs.dataDir + File.separator + account + File.separator + INDEX_DIR_NAME;
        NimLog.i(TAG, "lucene index path=" + path);
        return path;
    }
}
