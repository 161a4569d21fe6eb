// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.search.model;

/**
 * Stand-in for the IM SDK's NIMIndexRecord: one record of the full-text index.
 */
public class NIMIndexRecord {
    /** record type, 65536 for messages */
    public long type;
    public long subtype;
    /** id of the row the record was built from, for messages the message's store id */
    public long dataid;
    /** id of the group the record belongs to, for messages the session's record id */
    public String id;
    public long time;
    public String content;
    /** number of hits this record stands for */
    public int count;
    /** the search hit (a Lucene ScoreDoc) the record came from, used as a paging anchor */
    public Object doc;
}
