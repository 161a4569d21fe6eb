// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.utils;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.sdk.v2.conversation.enums.V2NIMConversationType;

/**
 * Stand-in for the IM SDK's V2NIMConversationIdUtil. A conversation id here is
 * "{own account}|{type value}|{target id}", e.g. "me|1|alice".
 */
public class V2NIMConversationIdUtil {

    /**
     * The current account's conversation id with this target.
     */
    public static String conversationId(V2NIMConversationType type, String targetId) {
        return SDKCacheUI.getAccount() + "|" + type.getValue() + "|" + targetId;
    }

    /**
     * The type part of the id; UNKNOWN when the id is not of the form above.
     */
    public static V2NIMConversationType conversationType(String conversationId) {
        String[] parts = split(conversationId);
        if (parts == null) {
            return V2NIMConversationType.V2NIM_CONVERSATION_TYPE_UNKNOWN;
        }
        try {
            return V2NIMConversationType.typeOfValue(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return V2NIMConversationType.V2NIM_CONVERSATION_TYPE_UNKNOWN;
        }
    }

    /**
     * The target part of the id; null when the id is not of the form above.
     */
    public static String conversationTargetId(String conversationId) {
        String[] parts = split(conversationId);
        return parts == null ? null : parts[2];
    }

    private static String[] split(String conversationId) {
        if (conversationId == null) {
            return null;
        }
        String[] parts = conversationId.split("\\|", 3);
        return parts.length == 3 ? parts : null;
    }
}
