// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.team.model;

import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;

/**
 * Stand-in for the IM SDK's V2NIMTeamRefer: names a team by id and type.
 */
public interface V2NIMTeamRefer {

    String getTeamId();

    V2NIMTeamType getTeamType();
}
