// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.superteam;

/**
 * Stand-in for the IM SDK's SuperTeam: a super team as the V1 API hands it out.
 */
public interface SuperTeam {

    String getId();

    String getName();

    long getCreateTime();
}
