// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.superteam;

import com.netease.nimlib.sdk.superteam.SuperTeam;

/**
 * Stand-in for the IM SDK's SuperTeamImpl: a row of the super team table.
 */
public class SuperTeamImpl implements SuperTeam {
    private final String id;
    private final String name;
    private final long createTime;

    public SuperTeamImpl(String id, String name, long createTime) {
        this.id = id;
        this.name = name;
        this.createTime = createTime;
    }

    @Override
    public String getId() {
        return id;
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
