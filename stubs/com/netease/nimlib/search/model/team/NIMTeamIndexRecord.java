// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.search.model.team;

/**
 * Stand-in for the IM SDK's NIMTeamIndexRecord: one record of the team-name index.
 */
public class NIMTeamIndexRecord {
    /** 65536 for a normal team, 65537 for a super team */
    public long type;
    /** team id */
    public String id;
    public long time;
    /** team name */
    public String name;
    /** the search hit (a Lucene ScoreDoc) the record came from */
    public Object doc;

    /**
     * Key of a team's document, unique across both team types, e.g. "65536|t1".
     */
    public static String generateDataId(long type, String id) {
        return type + "|" + id;
    }

    public String getDataId() {
        return generateDataId(type, id);
    }
}
