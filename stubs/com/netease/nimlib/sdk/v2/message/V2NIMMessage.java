// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.message;

/**
 * Stand-in for the IM SDK's V2NIMMessage: a message as the V2 API hands it out.
 */
public interface V2NIMMessage {

    String getConversationId();
}
