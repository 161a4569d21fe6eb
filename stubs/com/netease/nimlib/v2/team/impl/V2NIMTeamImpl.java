// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.team.impl;

import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeam;
import com.netease.nimlib.superteam.SuperTeamImpl;
import com.netease.nimlib.team.TeamImpl;

/**
 * Stand-in for the IM SDK's V2NIMTeamImpl.
 */
public class V2NIMTeamImpl implements V2NIMTeam {
    private final String teamId;
    private final V2NIMTeamType teamType;
    private final String name;
    private final long createTime;

    private V2NIMTeamImpl(String teamId, V2NIMTeamType teamType, String name, long createTime) {
        this.teamId = teamId;
        this.teamType = teamType;
        this.name = name;
        this.createTime = createTime;
    }

    public static V2NIMTeamImpl fromV1Team(TeamImpl team) {
        return new V2NIMTeamImpl(team.getId(), V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL, team.getName(), team.getCreateTime());
    }

    public static V2NIMTeamImpl fromV1Team(SuperTeamImpl team) {
        return new V2NIMTeamImpl(team.getId(), V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER, team.getName(), team.getCreateTime());
    }

    @Override
    public String getTeamId() {
        return teamId;
    }

    @Override
    public V2NIMTeamType getTeamType() {
        return teamType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }
}
