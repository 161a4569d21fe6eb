// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.search.model;

import com.netease.nimlib.search.model.NIMIndexRecord;

/**
 * Stand-in for the IM SDK's MsgIndexRecord: a message search hit handed to callers.
 */
public class MsgIndexRecord {
    private final NIMIndexRecord record;

    public MsgIndexRecord(NIMIndexRecord record) {
        this.record = record;
    }

    public NIMIndexRecord getRecord() {
        return record;
    }
}
