// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.message.impl;

import com.netease.nimlib.sdk.v2.message.V2NIMMessage;

/**
 * Stand-in for the IM SDK's V2NIMMessageImpl.
 */
public class V2NIMMessageImpl implements V2NIMMessage {
    private final String conversationId;
    private final long messageId;

    public V2NIMMessageImpl(String conversationId, long messageId) {
        this.conversationId = conversationId;
        this.messageId = messageId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    /** the message's id in the local message store */
    public long getMessageId() {
        return messageId;
    }
}
