// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.team.enums;

/**
 * Stand-in for the IM SDK's V2NIMTeamType.
 */
public enum V2NIMTeamType {
    V2NIM_TEAM_TYPE_NORMAL,
    V2NIM_TEAM_TYPE_SUPER
}
