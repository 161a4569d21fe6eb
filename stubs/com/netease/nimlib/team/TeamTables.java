// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.team;

import android.util.Pair;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Part of the IM SDK stand-in: one kind of team table and its member table per account, kept in
 * memory, behind TeamDBHelperV2 and SuperTeamDBHelperV2. Each team row has a row id; a new team
 * gets the highest row id plus one and a saved-again team keeps its row id.
 */
public final class TeamTables<T> {
    private final Map<String, TreeMap<Long, T>> teams = new HashMap<>();
    private final Map<String, List<V2NIMTeamMember>> members = new HashMap<>();
    private final Function<T, String> idOf;

    public TeamTables(Function<T, String> idOf) {
        this.idOf = idOf;
    }

    private TreeMap<Long, T> teams() {
        return teams.computeIfAbsent(SDKCacheUI.getAccount(), account -> new TreeMap<>());
    }

    private List<V2NIMTeamMember> members() {
        return members.computeIfAbsent(SDKCacheUI.getAccount(), account -> new ArrayList<>());
    }

    /** Inserts the team, or replaces the row of the team with the same id. */
    public synchronized void saveTeam(T team) {
        TreeMap<Long, T> rows = teams();
        for (Map.Entry<Long, T> row : rows.entrySet()) {
            if (idOf.apply(row.getValue()).equals(idOf.apply(team))) {
                row.setValue(team);
                return;
            }
        }
        rows.put(rows.isEmpty() ? 1 : rows.lastKey() + 1, team);
    }

    /** Inserts the member, or replaces the member with the same team and account. */
    public synchronized void saveMember(V2NIMTeamMember member) {
        List<V2NIMTeamMember> list = members();
        for (int i = 0; i < list.size(); i++) {
            V2NIMTeamMember old = list.get(i);
            if (old.getTeamId().equals(member.getTeamId()) && old.getAccountId().equals(member.getAccountId())) {
                list.set(i, member);
                return;
            }
        }
        list.add(member);
    }

    /** Highest row id, 0 when the table is empty. */
    public synchronized long maxRowId() {
        TreeMap<Long, T> rows = teams();
        return rows.isEmpty() ? 0 : rows.lastKey();
    }

    /** Teams with from < row id <= to, in row order. */
    public synchronized List<T> inRowRange(long from, long to) {
        return new ArrayList<>(teams().subMap(from, false, to, true).values());
    }

    /** The stored teams with these ids, in the order of the ids; unknown ids are skipped. */
    public synchronized List<T> byIds(List<String> ids) {
        Map<String, T> byId = new HashMap<>();
        for (T team : teams().values()) {
            byId.put(idOf.apply(team), team);
        }
        List<T> list = new ArrayList<>();
        for (String id : ids) {
            T team = byId.get(id);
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
    public synchronized Map<String, List<V2NIMTeamMember>> membersByNicks(List<Pair<String, String>> accountNickPairs) {
        Set<String> keys = new HashSet<>();
        for (Pair<String, String> pair : accountNickPairs) {
            keys.add(pair.first + "\u0000" + (pair.second == null ? "" : pair.second));
        }
        Map<String, List<V2NIMTeamMember>> map = new LinkedHashMap<>();
        for (V2NIMTeamMember member : members()) {
            String nick = member.getTeamNick() == null ? "" : member.getTeamNick();
            if (keys.contains(member.getAccountId() + "\u0000" + nick)) {
                map.computeIfAbsent(member.getTeamId(), teamId -> new ArrayList<>()).add(member);
            }
        }
        return map;
    }
}
