// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.msg.constant;

/**
 * Stand-in for the IM SDK's SessionTypeEnum: the kind of a message session.
 */
public enum SessionTypeEnum {
    P2P,
    TEAM,
    SUPER_TEAM
}
