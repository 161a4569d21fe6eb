// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.superteam;

import android.util.Pair;

import com.netease.nimlib.sdk.superteam.SuperTeam;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.team.TeamTables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM SDK's SuperTeamDBHelperV2: the current account's super team and super team
 * member tables, kept in memory (see TeamTables).
 */
public class SuperTeamDBHelperV2 {
    private static final TeamTables<SuperTeamImpl> TABLES = new TeamTables<>(SuperTeamImpl::getId);

    public static void saveSuperTeam(SuperTeamImpl team) {
        TABLES.saveTeam(team);
    }

    public static void saveSuperTeamMember(V2NIMTeamMember member) {
        TABLES.saveMember(member);
    }

    public static long queryMaxRowId() {
        return TABLES.maxRowId();
    }

    public static List<SuperTeamImpl> querySuperTeamsInRowRange(long from, long to) {
        return TABLES.inRowRange(from, to);
    }

    public static ArrayList<SuperTeam> querySuperTeamListById(List<String> ids) {
        return new ArrayList<>(TABLES.byIds(ids));
    }

    public static Map<String, List<V2NIMTeamMember>> queryTeamMemberMapByNicks(List<Pair<String, String>> accountNickPairs) {
        return TABLES.membersByNicks(accountNickPairs);
    }
}
