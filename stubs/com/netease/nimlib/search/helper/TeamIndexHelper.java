// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.search.helper;

import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.search.model.team.NIMTeamIndexRecord;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;
import com.netease.nimlib.superteam.SuperTeamImpl;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.team.TeamImpl;
import com.netease.nimlib.v2.team.impl.V2NIMTeamImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM SDK's TeamIndexHelper: turns stored teams into team-name index records.
 */
public class TeamIndexHelper {
    private static final long TYPE_NORMAL_TEAM = 65536L;
    private static final long TYPE_SUPER_TEAM = 65537L;

    /**
     * Records of the normal teams with from < row id <= to in the team table.
     */
    public static List<NIMTeamIndexRecord> recordsInRange(String table, long from, long to) {
        List<NIMTeamIndexRecord> records = new ArrayList<>();
        for (TeamImpl team : TeamDBHelperV2.queryTeamsInRowRange(from, to)) {
            records.add(toRecord(TYPE_NORMAL_TEAM, team.getId(), team.getName(), team.getCreateTime()));
        }
        return records;
    }

    /**
     * Records of the super teams with from < row id <= to in the super team table.
     */
    public static List<NIMTeamIndexRecord> recordsInRangeSuper(String table, long from, long to) {
        List<NIMTeamIndexRecord> records = new ArrayList<>();
        for (SuperTeamImpl team : SuperTeamDBHelperV2.querySuperTeamsInRowRange(from, to)) {
            records.add(toRecord(TYPE_SUPER_TEAM, team.getId(), team.getName(), team.getCreateTime()));
        }
        return records;
    }

    /**
     * The record of a V2 team; null for a null team or one of another type.
     */
    public static NIMTeamIndexRecord toRecordFromV2Team(V2NIMTeamImpl team) {
        if (team == null) {
            return null;
        }
        if (team.getTeamType() == V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL) {
            return toRecord(TYPE_NORMAL_TEAM, team.getTeamId(), team.getName(), team.getCreateTime());
        }
        if (team.getTeamType() == V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER) {
            return toRecord(TYPE_SUPER_TEAM, team.getTeamId(), team.getName(), team.getCreateTime());
        }
        return null;
    }

    private static NIMTeamIndexRecord toRecord(long type, String id, String name, long createTime) {
        NIMTeamIndexRecord record = new NIMTeamIndexRecord();
        record.type = type;
        record.id = id;
        record.name = name;
        record.time = createTime;
        return record;
    }
}
