// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.message.compat;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.v2.conversation.enums.V2NIMConversationType;
import com.netease.nimlib.sdk.v2.utils.V2NIMConversationIdUtil;
import com.netease.nimlib.session.IMMessageImpl;
import com.netease.nimlib.v2.message.impl.V2NIMMessageImpl;

/**
 * Stand-in for the IM SDK's V2MessageModelConverter: converts between the V1 and V2 message
 * models.
 */
public class V2MessageModelConverter {

    /**
     * The session type of a conversation type; null for an unknown one.
     */
    public static SessionTypeEnum toV1SessionTypeEnum(V2NIMConversationType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case V2NIM_CONVERSATION_TYPE_P2P:
                return SessionTypeEnum.P2P;
            case V2NIM_CONVERSATION_TYPE_TEAM:
                return SessionTypeEnum.TEAM;
            case V2NIM_CONVERSATION_TYPE_SUPER_TEAM:
                return SessionTypeEnum.SUPER_TEAM;
            default:
                return null;
        }
    }

    public static V2NIMMessageImpl toV2MessageImpl(IMMessageImpl message) {
        V2NIMConversationType type = V2NIMConversationType.V2NIM_CONVERSATION_TYPE_UNKNOWN;
        if (message.getSessionType() == SessionTypeEnum.P2P) {
            type = V2NIMConversationType.V2NIM_CONVERSATION_TYPE_P2P;
        } else if (message.getSessionType() == SessionTypeEnum.TEAM) {
            type = V2NIMConversationType.V2NIM_CONVERSATION_TYPE_TEAM;
        } else if (message.getSessionType() == SessionTypeEnum.SUPER_TEAM) {
            type = V2NIMConversationType.V2NIM_CONVERSATION_TYPE_SUPER_TEAM;
        }
        return new V2NIMMessageImpl(V2NIMConversationIdUtil.conversationId(type, message.getSessionId()),
                message.getMessageId());
    }
}
