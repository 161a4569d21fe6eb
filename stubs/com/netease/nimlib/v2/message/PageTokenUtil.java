// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.v2.message;

import com.netease.nimlib.sdk.v2.message.params.V2NIMMessageSearchExParams;

/**
 * Stand-in for the IM SDK's PageTokenUtil: the page token of a local message search, carrying the
 * last message id and the time bounds as "{lastMessageId}|{upperTime}|{lowerTime}".
 */
public class PageTokenUtil {

    public static String createPageToken(V2NIMMessageSearchExParams params, long lastMessageId, long upperTime, long lowerTime) {
        return lastMessageId + "|" + upperTime + "|" + lowerTime;
    }
}
