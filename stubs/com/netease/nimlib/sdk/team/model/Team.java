// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.team.model;

/**
 * Stand-in for the IM SDK's Team: a normal team as the V1 API hands it out.
 */
public interface Team {

    String getId();

    String getName();

    long getCreateTime();
}
