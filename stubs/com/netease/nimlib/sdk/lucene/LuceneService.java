// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.lucene;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;

import java.util.List;

/**
 * Stand-in for the IM SDK's LuceneService: the full-text message search service.
 */
public interface LuceneService {

    InvocationFuture<List<MsgIndexRecord>> searchAllSession(String key, int maxCount);

    List<MsgIndexRecord> searchAllSessionBlock(String key, int maxCount);

    InvocationFuture<List<MsgIndexRecord>> searchSession(String key, SessionTypeEnum sessionType, String sessionId);

    List<MsgIndexRecord> searchSessionBlock(String key, SessionTypeEnum sessionType, String sessionId);

    InvocationFuture<List<MsgIndexRecord>> searchSessionPage(String key, SessionTypeEnum sessionType, String sessionId, int pageIndex, int pageSize);

    List<MsgIndexRecord> searchSessionPageBlock(String key, SessionTypeEnum sessionType, String sessionId, int pageIndex, int pageSize);

    InvocationFuture<List<MsgIndexRecord>> searchSessionNextPage(String key, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord anchor, int pageSize);

    List<MsgIndexRecord> searchSessionNextPageBlock(String key, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord anchor, int pageSize);

    int searchSessionMatchCount(String key, SessionTypeEnum sessionType, String sessionId);

    int searchSessionPageCount(String key, SessionTypeEnum sessionType, String sessionId, int pageSize);

    long getCacheSize();

    void clearCache();
}
