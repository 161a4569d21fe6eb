/*
 * Exposes full-text search over the local Lucene message index through the SDK's LuceneService
 * interface. Each search comes in a pair. The blocking method queries LuceneIndexMsgManager and
 * converts the NIMIndexRecord hits into MsgIndexRecord objects, passing the search key along. The
 * future-returning method runs that blocking method on the calling thread, stores its list as the
 * success value of the transaction from transactionCache() and completes it. Every entry point
 * first checks LuceneIndex.support(), and the query methods also reject an empty key, so these
 * cases give null, zero or no action without touching the index.
 */
package com.netease.nimlib.lucene.services;

import android.text.TextUtils;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.invocation.ServiceRemoteImpl;
import com.netease.nimlib.lucene.index.LuceneIndex;
import com.netease.nimlib.lucene.index.LuceneIndexHelper;
import com.netease.nimlib.lucene.msg.LuceneIndexMsgManager;
import com.netease.nimlib.lucene.msg.LuceneMsgIndexConfig;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.lucene.LuceneService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.helper.MsgIndexHelper;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.io.File;
import java.util.List;

public class LuceneServiceRemote extends ServiceRemoteImpl implements LuceneService {


    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchAllSession(String key, int maxCount) {
        // The search has already finished when done() is called, so the caller gets the list
        // through the transaction and not through the returned value.
        transactionCache().setSuccess(searchAllSessionBlock(key, maxCount)).done();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchAllSessionBlock(String key, int maxCount) {
        // When the Lucene index is not supported, nothing is queried and null is returned; the
        // same guard opens every public method here.
        if (!LuceneIndex.support()) {
            return null;
        }
        // A null or empty key also yields null, which the async wrapper then sets as a successful
        // result.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        List<NIMIndexRecord> records = LuceneIndexMsgManager.getInstance().query(key, maxCount);
        // The search key goes to the conversion step together with the raw records, not only to
        // the query.
        return MsgIndexHelper.toMsgIndexRecord(records, key);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSession(String key, SessionTypeEnum sessionType, String sessionId) {
        transactionCache().setSuccess(searchSessionBlock(key, sessionType, sessionId)).done();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionBlock(String key, SessionTypeEnum sessionType, String sessionId) {
        if (!LuceneIndex.support()) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        List<NIMIndexRecord> records = LuceneIndexMsgManager.getInstance().querySession(key, sessionType, sessionId);
        return MsgIndexHelper.toMsgIndexRecord(records, key);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSessionPage(String key, SessionTypeEnum sessionType, String sessionId, int pageIndex, int pageSize) {
        transactionCache().setSuccess(searchSessionPageBlock(key, sessionType, sessionId, pageIndex, pageSize)).done();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionPageBlock(String key, SessionTypeEnum sessionType, String sessionId, int pageIndex, int pageSize) {
        if (!LuceneIndex.support()) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        List<NIMIndexRecord> records = LuceneIndexMsgManager.getInstance().querySessionPage(key, sessionType, sessionId, pageIndex, pageSize);
        return MsgIndexHelper.toMsgIndexRecord(records, key);
    }

    @Override
    public InvocationFuture<List<MsgIndexRecord>> searchSessionNextPage(String key, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord anchor, int pageSize) {
        transactionCache().setSuccess(searchSessionNextPageBlock(key, sessionType, sessionId, anchor, pageSize)).done();
        return null;
    }

    @Override
    public List<MsgIndexRecord> searchSessionNextPageBlock(String key, SessionTypeEnum sessionType, String sessionId, MsgIndexRecord anchor, int pageSize) {
        if (!LuceneIndex.support()) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // A missing anchor is forwarded as a null record instead of failing on getRecord().
        NIMIndexRecord record = anchor == null ? null : anchor.getRecord();
        List<NIMIndexRecord> records = LuceneIndexMsgManager.getInstance().querySessionNextPage(key, sessionType, sessionId, record, pageSize);
        return MsgIndexHelper.toMsgIndexRecord(records, key);
    }

    @Override
    public int searchSessionMatchCount(String key, SessionTypeEnum sessionType, String sessionId) {
        // Count queries report zero rather than null for an unsupported index or an empty key, so
        // callers cannot tell these cases from a search with no hits.
        if (!LuceneIndex.support()) {
            return 0;
        }
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        return LuceneIndexMsgManager.getInstance().querySessionMatchCount(key, sessionType, sessionId);
    }

    @Override
    public int searchSessionPageCount(String key, SessionTypeEnum sessionType, String sessionId, int pageSize) {
        if (!LuceneIndex.support()) {
            return 0;
        }
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        return LuceneIndexMsgManager.getInstance().querySessionPageCount(key, sessionType, sessionId, pageSize);
    }

    @Override
    public long getCacheSize() {
        if (!LuceneIndex.support()) {
            return 0;
        }
        // Size is summed over the index folder built from the account returned by
        // SDKCacheUI.getAccount(), so only that account's index is measured.
        return LuceneIndexHelper.getFolderSize(
            new File(LuceneMsgIndexConfig.getLuceneIndexPath(SDKCacheUI.getAccount()))
        );
    }

    @Override
    public void clearCache() {
        if (!LuceneIndex.support()) {
            return;
        }
        // Deletion is handed to the manager through addDeleteAllTask rather than done inline here.
        LuceneIndexMsgManager.getInstance().addDeleteAllTask();
    }
}
