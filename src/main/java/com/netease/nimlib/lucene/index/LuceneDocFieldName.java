package com.netease.nimlib.lucene.index;

/**
 * Field names of a message index document.
 */
public final class LuceneDocFieldName {
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String DATAID = "dataid";
    public static final String ID = "id";
    public static final String TIME = "time";
    public static final String CONTENT = "content";
    public static final String ORIGINAL_CONTENT = "original_content";

    private LuceneDocFieldName() {
    }
}
