// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.team;

import com.netease.nimlib.sdk.team.model.Team;

/**
 * Stand-in for the IM SDK's TeamImpl: a row of the normal team table.
 */
public class TeamImpl implements Team {
    private final String id;
    private final String name;
    private final long createTime;

    public TeamImpl(String id, String name, long createTime) {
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
