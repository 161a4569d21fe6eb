// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.search.helper;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.model.NIMIndexRecord;
import com.netease.nimlib.session.IMMessageImpl;
import com.netease.nimlib.session.MsgDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM SDK's MsgIndexHelper: turns stored messages into index records.
 */
public class MsgIndexHelper {
    /** record type of messages */
    private static final long TYPE_MESSAGE = 65536L;

    /**
     * The record id of a session, e.g. "P2P|alice"; every message of the session carries it.
     */
    public static String toNIMRecordId(SessionTypeEnum sessionType, String sessionId) {
        return sessionType + "|" + sessionId;
    }

    /**
     * Records of the account's messages with from < store id <= to.
     */
    public static List<NIMIndexRecord> recordsInRange(long from, long to, String account) {
        List<NIMIndexRecord> records = new ArrayList<>();
        for (IMMessageImpl message : MsgDBHelper.queryMsgListInRange(from, to, account)) {
            records.add(toRecord(message));
        }
        return records;
    }

    public static NIMIndexRecord toRecord(IMMessageImpl message) {
        NIMIndexRecord record = new NIMIndexRecord();
        record.type = TYPE_MESSAGE;
        record.dataid = message.getMessageId();
        record.id = toNIMRecordId(message.getSessionType(), message.getSessionId());
        record.time = message.getTime();
        record.content = message.getContent();
        return record;
    }

    /**
     * Wraps each record, keeping its search hit for paging. Null stays null.
     */
    public static List<MsgIndexRecord> toMsgIndexRecord(List<NIMIndexRecord> records, String query) {
        if (records == null) {
            return null;
        }
        List<MsgIndexRecord> list = new ArrayList<>(records.size());
        for (NIMIndexRecord record : records) {
            list.add(new MsgIndexRecord(record));
        }
        return list;
    }
}
