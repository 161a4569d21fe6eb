// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.team.model;

/**
 * Stand-in for the IM SDK's V2NIMTeamMember: one account's membership of one team.
 */
public class V2NIMTeamMember {
    private final String teamId;
    private final String accountId;
    private final String teamNick;

    public V2NIMTeamMember(String teamId, String accountId, String teamNick) {
        this.teamId = teamId;
        this.accountId = accountId;
        this.teamNick = teamNick;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** the member's nickname in this team, may be null */
    public String getTeamNick() {
        return teamNick;
    }
}
