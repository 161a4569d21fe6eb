// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.team.impl.result;

import com.netease.nimlib.sdk.v2.team.model.V2NIMTeam;

import java.util.List;

/**
 * Stand-in for the IM SDK's team-search result: one page of a local team-name search and the
 * token that fetches the next page, null when there is none.
 */
public class V2NIMTeamSearchResultImpl {
    private final List<V2NIMTeam> teams;
    private final String nextPageToken;

    public V2NIMTeamSearchResultImpl(List<V2NIMTeam> teams, String nextPageToken) {
        this.teams = teams;
        this.nextPageToken = nextPageToken;
    }

    public List<V2NIMTeam> getTeams() {
        return teams;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
