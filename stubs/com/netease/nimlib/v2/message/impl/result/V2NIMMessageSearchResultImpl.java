// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.message.impl.result;

import com.netease.nimlib.sdk.v2.message.V2NIMMessage;

import java.util.List;

/**
 * Stand-in for the IM SDK's V2NIMMessageSearchResultImpl: one page of a local message search,
 * grouped by conversation.
 */
public class V2NIMMessageSearchResultImpl {
    private final int count;
    private final List<V2NIMMessageSearchItemImpl> items;
    private final String nextPageToken;
    private final boolean hasMore;

    public V2NIMMessageSearchResultImpl(int count, List<V2NIMMessageSearchItemImpl> items, String nextPageToken, boolean hasMore) {
        this.count = count;
        this.items = items;
        this.nextPageToken = nextPageToken;
        this.hasMore = hasMore;
    }

    public int getCount() {
        return count;
    }

    public List<V2NIMMessageSearchItemImpl> getItems() {
        return items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * The messages of one conversation in the page; count may exceed their number.
     */
    public static class V2NIMMessageSearchItemImpl {
        private final String conversationId;
        private final List<V2NIMMessage> messages;
        private final int count;

        public V2NIMMessageSearchItemImpl(String conversationId, List<V2NIMMessage> messages, int count) {
            this.conversationId = conversationId;
            this.messages = messages;
            this.count = count;
        }

        public String getConversationId() {
            return conversationId;
        }

        public List<V2NIMMessage> getMessages() {
            return messages;
        }

        public int getCount() {
            return count;
        }
    }
}
