package com.netease.nimlib.superteam;

import android.util.Pair;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.sdk.superteam.SuperTeam;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the IM SDK's SuperTeamDBHelperV2: the current account's super team and super team
 * member tables, kept in memory. Row ids work as in TeamDBHelperV2.
 */
public class SuperTeamDBHelperV2 {
    private static final Map<String, TreeMap<Long, SuperTeamImpl>> TEAMS = new HashMap<>();
    private static final Map<String, List<V2NIMTeamMember>> MEMBERS = new HashMap<>();

    private static TreeMap<Long, SuperTeamImpl> teams() {
        String account = SDKCacheUI.getAccount();
        TreeMap<Long, SuperTeamImpl> teams = TEAMS.get(account);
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
     * Inserts the super team, or replaces the row of the super team with the same id.
     */
    public static synchronized void saveSuperTeam(SuperTeamImpl team) {
        TreeMap<Long, SuperTeamImpl> teams = teams();
        for (Map.Entry<Long, SuperTeamImpl> row : teams.entrySet()) {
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
    public static synchronized void saveSuperTeamMember(V2NIMTeamMember member) {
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
     * Highest row id of the super team table, 0 when it is empty.
     */
    public static synchronized long queryMaxRowId() {
        TreeMap<Long, SuperTeamImpl> teams = teams();
        return teams.isEmpty() ? 0 : teams.lastKey();
    }

    /**
     * Super teams with from < row id <= to, in row order.
     */
    public static synchronized List<SuperTeamImpl> querySuperTeamsInRowRange(long from, long to) {
        return new ArrayList<>(teams().subMap(from, false, to, true).values());
    }

    /**
     * The stored super teams with these ids, in the order of the ids; unknown ids are skipped.
     */
    public static synchronized ArrayList<SuperTeam> querySuperTeamListById(List<String> ids) {
        Map<String, SuperTeamImpl> byId = new HashMap<>();
        for (SuperTeamImpl team : teams().values()) {
            byId.put(team.getId(), team);
        }
        ArrayList<SuperTeam> list = new ArrayList<>();
        for (String id : ids) {
            SuperTeamImpl team = byId.get(id);
            if (team != null) {
                list.add(team);
            }
        }
        return list;
    }

    /**
     * Members whose (account, team nick) is one of the pairs, grouped by super team id; a null and
     * an empty nick match each other.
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
