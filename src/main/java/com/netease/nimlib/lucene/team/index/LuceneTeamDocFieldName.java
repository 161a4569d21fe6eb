package com.netease.nimlib.lucene.team.index;

/**
 * Field names of a team index document. The pinyin field "content_pinyin" is named in place by
 * its users.
 */
public final class LuceneTeamDocFieldName {
    public static final String DATAID = "dataid";
    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String TIME = "time";
    public static final String CONTENT = "content";
    public static final String NAME = "name";

    private LuceneTeamDocFieldName() {
    }
}
