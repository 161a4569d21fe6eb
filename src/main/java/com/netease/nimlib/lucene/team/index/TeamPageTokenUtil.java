package com.netease.nimlib.lucene.team.index;

import com.netease.nimlib.sdk.v2.team.params.V2NIMTeamSearchParams;

/**
 * Page token of the team-name search. The token is handed back to
 * TeamLuceneIndex.searchTeamsByName as the cursor key, so it is the key itself.
 */
public final class TeamPageTokenUtil {

    private TeamPageTokenUtil() {
    }

    public static String createPageToken(V2NIMTeamSearchParams params, String lastScoreDocKey) {
        return lastScoreDocKey;
    }
}
