package com.netease.nimlib.team;

import android.util.Pair;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.database.MainDatabaseRevision;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the IM SDK's TeamDBHelperV2: the current account's normal team and team member
 * tables, kept in memory. Each team row has a row id; a new team gets the highest row id plus one
 * and a saved-again team keeps its row id.
 */
public class TeamDBHelperV2 {
    private static final Map<String, TreeMap<Long, TeamImpl>> TEAMS = new HashMap<>();
    private static final Map<String, List<V2NIMTeamMember>> MEMBERS = new HashMap<>();

    private static TreeMap<Long, TeamImpl> teams() {
        String account = SDKCacheUI.getAccount();
        TreeMap<Long, TeamImpl> teams = TEAMS.get(account);
        if (teams == null) {
            teams = new TreeMap<>();
            TEAMS.put(account, teams);
        }
        return teams;
    }

    private static List<V2NIMTeamMember> members() {
        String account = SDKCacheUI.getAccount();
        List<V2NIMTeamMember> members = MEMBERS.get(account);
        if (members == null) {
            members = new ArrayList<>();
            MEMBERS.put(account, members);
        }
        return members;
    }

    /**
     * Inserts the team, or replaces the row of the team with the same id.
     */
    public static synchronized void saveTeam(TeamImpl team) {
        TreeMap<Long, TeamImpl> teams = teams();
        for (Map.Entry<Long, TeamImpl> row : teams.entrySet()) {
            if (row.getValue().getId().equals(team.getId())) {
                row.setValue(team);
                return;
            }
        }
        teams.put(teams.isEmpty() ? 1 : teams.lastKey() + 1, team);
    }

    /**
     * Inserts the member, or replaces the member with the same team and account.
     */
    public static synchronized void saveTeamMember(V2NIMTeamMember member) {
        List<V2NIMTeamMember> members = members();
        for (int i = 0; i < members.size(); i++) {
            V2NIMTeamMember old = members.get(i);
            if (old.getTeamId().equals(member.getTeamId()) && old.getAccountId().equals(member.getAccountId())) {
                members.set(i, member);
                return;
            }
        }
        members.add(member);
    }

    /**
     * Highest row id of the team or super team table, 0 when it is empty, -1 for another table.
     */
    public static synchronized long queryMaxRowId(String table) {
        if (MainDatabaseRevision.getTableTeam().equals(table)) {
            TreeMap<Long, TeamImpl> teams = teams();
            return teams.isEmpty() ? 0 : teams.lastKey();
        }
        if (MainDatabaseRevision.getTableSuperTeam().equals(table)) {
            return SuperTeamDBHelperV2.queryMaxRowId();
        }
        return -1;
    }

    /**
     * Teams with from < row id <= to, in row order.
     */
    public static synchronized List<TeamImpl> queryTeamsInRowRange(long from, long to) {
        return new ArrayList<>(teams().subMap(from, false, to, true).values());
    }

    /**
     * The stored teams with these ids, in the order of the ids; unknown ids are skipped.
     */
    public static synchronized ArrayList<Team> queryTeamListById(List<String> ids) {
        Map<String, TeamImpl> byId = new HashMap<>();
        for (TeamImpl team : teams().values()) {
            byId.put(team.getId(), team);
        }
        ArrayList<Team> list = new ArrayList<>();
        for (String id : ids) {
            TeamImpl team = byId.get(id);
            if (team != null) {
                list.add(team);
            }
        }
        return list;
    }

    /**
     * Members whose (account, team nick) is one of the pairs, grouped by team id; a null and an
     * empty nick match each other.
     */
    public static synchronized Map<String, List<V2NIMTeamMember>> queryTeamMemberMapByNicks(List<Pair<String, String>> accountNickPairs) {
        Set<String> keys = new HashSet<>();
        for (Pair<String, String> pair : accountNickPairs) {
            keys.add(pair.first + "\u0000" + (pair.second == null ? "" : pair.second));
        }
        Map<String, List<V2NIMTeamMember>> map = new LinkedHashMap<>();
        for (V2NIMTeamMember member : members()) {
            String nick = member.getTeamNick() == null ? "" : member.getTeamNick();
            if (keys.contains(member.getAccountId() + "\u0000" + nick)) {
                List<V2NIMTeamMember> list = map.get(member.getTeamId());
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(member.getTeamId(), list);
                }
                list.add(member);
            }
        }
        return map;
    }
}
