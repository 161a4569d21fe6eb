// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.team;

import android.util.Pair;

import com.netease.nimlib.database.MainDatabaseRevision;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM SDK's TeamDBHelperV2: the current account's normal team and team member
 * tables, kept in memory (see TeamTables).
 */
public class TeamDBHelperV2 {
    private static final TeamTables<TeamImpl> TABLES = new TeamTables<>(TeamImpl::getId);

    public static void saveTeam(TeamImpl team) {
        TABLES.saveTeam(team);
    }

    public static void saveTeamMember(V2NIMTeamMember member) {
        TABLES.saveMember(member);
    }

    /**
     * Highest row id of the team or super team table, 0 when it is empty, -1 for another table.
     */
    public static long queryMaxRowId(String table) {
        if (MainDatabaseRevision.getTableTeam().equals(table)) {
            return TABLES.maxRowId();
        }
        if (MainDatabaseRevision.getTableSuperTeam().equals(table)) {
            return SuperTeamDBHelperV2.queryMaxRowId();
        }
        return -1;
    }

    public static List<TeamImpl> queryTeamsInRowRange(long from, long to) {
        return TABLES.inRowRange(from, to);
    }

    public static ArrayList<Team> queryTeamListById(List<String> ids) {
        return new ArrayList<>(TABLES.byIds(ids));
    }

    public static Map<String, List<V2NIMTeamMember>> queryTeamMemberMapByNicks(List<Pair<String, String>> accountNickPairs) {
        return TABLES.membersByNicks(accountNickPairs);
    }
}
