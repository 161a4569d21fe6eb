// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.team.impl;

import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamRefer;

/**
 * Stand-in for the IM SDK's V2NIMTeamReferImpl. Equal when id and type are, so it can key maps.
 */
public class V2NIMTeamReferImpl implements V2NIMTeamRefer {
    private final String teamId;
    private final V2NIMTeamType teamType;

    public V2NIMTeamReferImpl(String teamId, V2NIMTeamType teamType) {
        this.teamId = teamId;
        this.teamType = teamType;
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
    public boolean equals(Object o) {
        if (!(o instanceof V2NIMTeamReferImpl)) {
            return false;
        }
        V2NIMTeamReferImpl other = (V2NIMTeamReferImpl) o;
        return teamType == other.teamType && (teamId == null ? other.teamId == null : teamId.equals(other.teamId));
    }

    @Override
    public int hashCode() {
        return 31 * (teamId == null ? 0 : teamId.hashCode()) + (teamType == null ? 0 : teamType.hashCode());
    }
}
