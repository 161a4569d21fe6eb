/*
 * Keeps a per-account Lucene index of messages in step with the message database and answers
 * keyword searches over it. Writes (sync, modify and the various deletes) are queued as Handler
 * messages and run one at a time on a dedicated HandlerThread, while queries call LuceneIndex
 * directly on the caller's thread. Sync copies messages from the database into the index in chunks
 * of message ids. releaseInstance stops the handler first, which makes isClosed true, so
 * background work that checks isClosed between steps stops early; then it closes the index. Every
 * message-index call passes the same record type constant 65536L.
 */
package com.netease.nimlib.lucene.msg;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.invocation.Transaction;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.index.LuceneIndex;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.v2.V2NIMErrorCode;
import com.netease.nimlib.sdk.v2.message.V2NIMMessage;
import com.netease.nimlib.sdk.v2.message.params.V2NIMMessageSearchExParams;
import com.netease.nimlib.search.helper.MsgIndexHelper;
import com.netease.nimlib.search.model.NIMIndexRecord;
import com.netease.nimlib.session.IMMessageImpl;
import com.netease.nimlib.session.MsgDBHelper;
import com.netease.nimlib.util.CollectionUtil;
import com.netease.nimlib.v2.message.PageTokenUtil;
import com.netease.nimlib.v2.message.impl.result.V2NIMMessageSearchResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：Lucene收发消息索引管理器
 */
public final class LuceneIndexMsgManager {

    private static final String TAG = "LuceneIndexMsgManager";
    /**
     * Largest span of message ids that doSync reads and hands to the index in one step.
     */
    private static final int SYNC_UNIT = 1000;

    /**
     * Lazily created and cleared only inside the class-synchronized getInstance and
     * releaseInstance.
     */
    private static LuceneIndexMsgManager instance;

    // 在后台线程中执行索引写入任务
    private class WriteHandler extends Handler {

        private static final int MSG_SYNC = 1;
        /**
         * A delay in milliseconds, not a message code: a sync runs this long after the last sync
         * request.
         */
        private static final int MSG_SYNC_DELAY = 1000;
        private static final int MSG_DELETE_MSG = 2;
        private static final int MSG_DELETE_SESSION = 3;
        private static final int MSG_DELETE_MSG_TYPE = 4;
        private static final int MSG_DELETE_ALL = 5;
        private static final int MSG_DELETE_SESSION_RANGE = 6;
        private static final int MSG_MODIFY_MSG = 7;
        private static final int MSG_DELETE_MESSAGES_BEFORE_TIME = 8; // 删除指定时间之前的消息

        public WriteHandler(Looper looper) {
            super(looper);
        }

        /**
         * Removing any queued sync before posting debounces bursts, so ten calls within a second
         * produce one doSync about a second after the last call. A sync that is already running is
         * not affected.
         */
        void addSyncTask() {
            removeMessages(MSG_SYNC);
            sendMessageDelayed(obtainMessage(MSG_SYNC), MSG_SYNC_DELAY);
        }

        /**
         * The list object itself travels in the message and is read later on the handler thread.
         */
        void addModifyMsgTask(List<String> cclientIds) {
            obtainMessage(MSG_MODIFY_MSG, cclientIds).sendToTarget();
        }

        /**
         * The seqId is boxed into a Long for msg.obj, and handleMessage unboxes it with a (long)
         * cast.
         */
        void addDeleteMsgTask(long seqId) {
            obtainMessage(MSG_DELETE_MSG, seqId).sendToTarget();
        }

        void addDeleteSessionTask(String session) {
            obtainMessage(MSG_DELETE_SESSION, session).sendToTarget();
        }

        void addDeleteSessionRangeTask(String session, long startTime, long endTime) {
            // A Message carries only one object, so the session and both bounds are packed into
            // nested Pairs.
            obtainMessage(MSG_DELETE_SESSION_RANGE, new Pair<>(session, new Pair<>(startTime, endTime))).sendToTarget();
        }

        void addDeleteMsgTypeTask() {
            obtainMessage(MSG_DELETE_MSG_TYPE).sendToTarget();
        }

        void addDeleteMessagesBeforeTimeTask(long time) {
            obtainMessage(MSG_DELETE_MESSAGES_BEFORE_TIME, time).sendToTarget();
        }

        void addDeleteAllTask() {
            obtainMessage(MSG_DELETE_ALL).sendToTarget();
        }

        /**
         * Runs on the HandlerThread, so index writes never overlap and execute in the order they
         * were queued. The one exception is sync, whose delay can let later tasks run first.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC:
                    LuceneIndexMsgManager.this.doSync();
                    break;

                case MSG_DELETE_MSG:
                    long seqId = (long) msg.obj;
                    boolean msgDeleted = LuceneIndexMsgManager.this.doDeleteMsg(seqId);
                    NimLog.i(TAG, "delete seqId " + seqId + ", result=" + msgDeleted);
                    break;

                case MSG_MODIFY_MSG:
                    List<String> cids = (List<String>) msg.obj;
                    boolean modified = LuceneIndexMsgManager.this.doModifyMsg(cids);
                    // A null list is still passed to doModifyMsg; this check only keeps the log
                    // line from dereferencing it.
                    if (cids != null) {
                        NimLog.i(TAG, "modify cclientIds." + "size " + cids.size() + ", result=" + modified);
                    } else {
                        NimLog.i(TAG, "modify cclientIds null" + ", result=" + modified);
                    }
                    break;

                case MSG_DELETE_SESSION:
                    String session = (String) msg.obj;
                    boolean sessionDeleted = LuceneIndexMsgManager.this.doDeleteSession(session);
                    NimLog.i(TAG, "delete session " + session + ", result=" + sessionDeleted);
                    break;

                case MSG_DELETE_SESSION_RANGE:
                    @SuppressWarnings("unchecked")
                    Pair<String, Pair<Long, Long>> range = (Pair<String, Pair<Long, Long>>) msg.obj;
                    String sessionId = range.first;
                    long startTime = range.second.first;
                    long endTime = range.second.second;
                    boolean rangeDeleted = LuceneIndexMsgManager.this.doDeleteSessionRange(sessionId, startTime, endTime);
                    NimLog.i(TAG, "delete session range" + sessionId + " startTime=" + startTime + " endTime=" + endTime + ", result=" + rangeDeleted);
                    break;

                case MSG_DELETE_MSG_TYPE:
                    boolean msgTypeDeleted = LuceneIndexMsgManager.this.doDeleteMsgType();
                    NimLog.i(TAG, "delete msg type" + ", result=" + msgTypeDeleted);
                    break;

                case MSG_DELETE_ALL:
                    boolean allDeleted = LuceneIndexMsgManager.this.doDeleteAll();
                    NimLog.i(TAG, "delete all" + ", result=" + allDeleted);
                    break;

                case MSG_DELETE_MESSAGES_BEFORE_TIME:
                    long anchorTime = (long) msg.obj;
                    boolean beforeTimeDeleted = LuceneIndexMsgManager.this.doDeleteMessagesBeforeTime(anchorTime);
                    NimLog.i(TAG, "delete messages before time " + anchorTime + ", result=" + beforeTimeDeleted);
                    break;
                // Unknown codes are ignored.
                default:
            }
        }
    }

    // 成员变量
    private final String accid;
    /**
     * Opened in the constructor on the account's index path and closed in destroy.
     */
    private LuceneIndex index;
    /**
     * Null once closed. The public add methods read it into a local and drop requests when it is
     * null, and isClosed reports exactly this state.
     */
    private WriteHandler writeHandler;

    /**
     * Binds the manager to the account current at construction, for both the index path and the
     * database queries in doSync and doModifyMsg.
     */
    private LuceneIndexMsgManager() {
        accid = SDKCacheUI.getAccount();
        index = new LuceneIndex(
                SDKCache.getContext(),
                LuceneMsgIndexConfig.getLuceneIndexPath(accid),
                accid
        );
        initWriteHandler();
    }

    /**
     * The handler is stopped first so queued tasks are discarded and a running task sees isClosed,
     * and only then is the index closed.
     */
    private void destroy() {
        closeWriteHandler();
        index.close();
    }

    public synchronized static LuceneIndexMsgManager getInstance() {
        if (instance == null) {
            instance = new LuceneIndexMsgManager();
            NimLog.i(TAG, "create LuceneIndexMsgManager instance");
        }
        return instance;
    }

    /**
     * After release, the next getInstance builds a fresh manager for whichever account is current
     * at that time.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
            NimLog.i(TAG, "destroy LuceneIndexMsgManager instance");
        }
    }

    // 建立索引

    /**
     * 添加同步索引任务
     */
    public final void addSyncTask() {
        // Reads the field once so the null check and the call use the same handler even if
        // closeWriteHandler runs in between. After close, requests are silently dropped.
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addSyncTask();
    }

    public final void addModifyMsgTask(List<String> cclientIds) {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addModifyMsgTask(cclientIds);
    }

    /**
     * 添加删除消息的索引任务
     *
     * @param seqId
     */
    public final void addDeleteMsgTask(long seqId) {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addDeleteMsgTask(seqId);
    }

    /**
     * 添加删除会话中消息的索引任务
     *
     * @param sessionType  会话类型
     * @param sessionId 会话id
     */
    public final void addDeleteSessionTask(SessionTypeEnum sessionType, String sessionId) {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        // The session is converted to its index record id before queueing, so doDeleteSession
        // receives a single key string.
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        writeHandler.addDeleteSessionTask(session);
    }

    /**
     * 添加删除会话中一段时间内消息的索引任务
     *
     * @param sessionType  会话类型
     * @param sessionId 会话id
     * @param startTime 删除时间区间起始时间
     * @param endTime   删除时间区间结束时间
     */
    public final void addDeleteSessionRangeTask(SessionTypeEnum sessionType, String sessionId, long startTime, long endTime) {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        writeHandler.addDeleteSessionRangeTask(session, startTime, endTime);
    }

    /**
     * 添加删除所有消息的索引任务
     */
    public final void addDeleteMsgTypeTask() {
        // Removes only records of the message type, unlike addDeleteAllTask, which clears the
        // whole index.
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addDeleteMsgTypeTask();
    }

    /**
     * 添加删除指定时间之前消息的索引任务
     */
    public final void addDeleteMessagesBeforeTimeTask(long time) {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addDeleteMessagesBeforeTimeTask(time);
    }

    /**
     * 添加删除全部索引的任务
     */
    public final void addDeleteAllTask() {
        WriteHandler writeHandler = this.writeHandler;
        if (writeHandler == null) {
            return;
        }

        writeHandler.addDeleteAllTask();
    }

    // 查询数据
    // 查询所有
    public final List<NIMIndexRecord> query(String keyword, int number) {
        // Runs on the caller's thread and can overlap writes running on the handler thread.
        return index.queryAll(
                65536L,
                keyword,
                number
        );
    }

    // 查询指定会话
    public final List<NIMIndexRecord> querySession(String keyword, SessionTypeEnum sessionType, String sessionId) {
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        return index.querySession(
                65536L,
                keyword,
                session,
                -1
        );
    }

    /**
     * 分页查询指定会话
     *
     * @param keyword     关键字搜索
     * @param sessionType 会话类型
     * @param sessionId   会话id
     * @param pageIndex   页码
     * @param pageSize    每页多少条数据
     * @return 查询到的消息列表
     */
    public final List<NIMIndexRecord> querySessionPage(String keyword, SessionTypeEnum sessionType, String sessionId, int pageIndex, int pageSize) {
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        return index.querySessionPage(
                65536L,
                keyword,
                session,
                pageIndex,
                pageSize
        );
    }

    /**
     * 以锚点消息分页查询当前会话的下一页消息
     *
     * @param keyword     关键字
     * @param sessionType 会话类型
     * @param sessionId   会话SessionId
     * @param anchor      查询消息锚点
     * @param pageSize    每页消息
     * @return 单页消息
     */
    public final List<NIMIndexRecord> querySessionNextPage(String keyword, SessionTypeEnum sessionType, String sessionId, NIMIndexRecord anchor, int pageSize) {
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        return index.querySessionNextPage(
                65536L,
                keyword,
                session,
                anchor,
                pageSize
        );
    }

    /**
     * 根据搜索条件获取命中数据量
     *
     * @param keyword     关键字
     * @param sessionType 会话类型
     * @param sessionId   会话id
     * @return 命中数据量
     */
    public int querySessionMatchCount(String keyword, SessionTypeEnum sessionType, String sessionId) {
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);
        return index.querySessionMatchCount(
                65536L,
                keyword,
                session
        );
    }

    /**
     * 根据搜索条件获取命中数据页数
     *
     * @param keyword     关键字
     * @param sessionType 会话类型
     * @param sessionId   会话id
     * @param pageSize    每页条数
     * @return 命中数据页数
     */
    public int querySessionPageCount(String keyword, SessionTypeEnum sessionType, String sessionId, int pageSize) {
        String session = MsgIndexHelper.toNIMRecordId(sessionType, sessionId);

        return index.querySessionPageCount(
                65536L,
                keyword,
                session,
                pageSize
        );
    }

    // 异步执行同步工作
    private void doSync() {
        // Reads the highest message id in the database and the index's version for the message
        // type, then feeds the gap in chunks of SYNC_UNIT. For example, version 2500 and max 4700
        // give the ranges 2500–3500, 3500–4500 and 4500–4700, each handed to syncMessage along
        // with the id it reaches.
        try {
            long maxSeq = MsgDBHelper.queryLastMessageIdSafe(accid);
            // A result of -1 from either lookup stops the sync without touching the index.
            if (maxSeq == -1 || isClosed()) {
                return;
            }

            long fromSeq = index.getVersion(65536L);
            if (fromSeq == -1 || isClosed()) {
                return;
            }

            NimLog.i(TAG, "try sync from " + fromSeq + " to " + maxSeq);

            // 索引版本超过数据库中的最大消息id时，判断是否需要重建索引
            if (fromSeq > maxSeq) {
                long lastAllocatedMessageId = MsgDBHelper.queryLastAllocatedMessageId(accid);
                if (lastAllocatedMessageId > 0 && fromSeq > lastAllocatedMessageId) {
                    boolean result = doDeleteMsgType();
                    NimLog.w(TAG, "fromSeq > toSeq IllegalStateException " + fromSeq + " > " + maxSeq + " " + lastAllocatedMessageId + ", reset " + result);
                    if (result) {
                        fromSeq = 0;
                    } else {
                        return;
                    }
                } else {
                    NimLog.w(TAG, "fromSeq > toSeq skip reset as maxSeq, " + fromSeq + " > " + maxSeq + " " + lastAllocatedMessageId);
                }
            }

            long seqStart = fromSeq;
            while (seqStart < maxSeq && !isClosed()) {
                long seqEnd = seqStart + SYNC_UNIT;
                if (seqEnd > maxSeq) {
                    seqEnd = maxSeq;
                }
                List<NIMIndexRecord> records = MsgIndexHelper.recordsInRange(seqStart, seqEnd, accid);
                // Stops at the first failed chunk instead of skipping ahead, so later ranges are
                // never written past a missing one.
                if (isClosed() || !index.syncMessage(seqEnd, records)) {
                    return;
                }
                NimLog.i(TAG, "done sync unit from " + seqStart + " to " + seqEnd);
                seqStart = seqEnd;
            }
        } catch (Exception e) {
            e.printStackTrace();
            NimLog.e(TAG, "do sync error", e);
        }
    }

    /**
     * Reloads the current messages for the given client ids from the database and sends records
     * rebuilt from them to index.update. No matches returns false without touching the index, and
     * closing midway aborts before the update.
     */
    private boolean doModifyMsg(List<String> cclientIds) {
        List<IMMessageImpl> messages = MsgDBHelper.queryMsgListByUuidSafe(cclientIds, accid);
        if (CollectionUtil.isEmpty(messages)) {
            return false;
        }
        if (isClosed()) {
            return false;
        }
        List<NIMIndexRecord> nimIndexRecords = new ArrayList<>();
        for (IMMessageImpl message : messages) {
            if (isClosed()) {
                return false;
            }
            nimIndexRecords.add(MsgIndexHelper.toRecord(message));
        }
        return index.update(nimIndexRecords);
    }

    private boolean doDeleteMsg(long seqId) {
        return index.delete(65536L, seqId);
    }

    private boolean doDeleteSession(String session) {
        return index.delete(65536L, session);
    }

    private boolean doDeleteSessionRange(String session, long startTime, long endTime) {
        return index.deleteRange(65536L, session, startTime, endTime);
    }

    /**
     * Limited to the message record type, unlike doDeleteAll. doSync also calls it directly when
     * it resets a stale index.
     */
    private boolean doDeleteMsgType() {
        return index.delete(65536L);
    }

    private boolean doDeleteMessagesBeforeTime(long time) {
        return index.deleteBeforeTime(65536L, time);
    }

    private boolean doDeleteAll() {
        return index.deleteAll();
    }

    /**
     * 搜索本地消息
     * @param trx Transaction
     * @param options 选项
     * @param lastMessageId 上一页的lastMessageId
     * @param upperTime 时间区间上限
     * @param lowerTime 时间区间下限
     */
    public void searchLocalMessages(Transaction trx, V2NIMMessageSearchExParams options, long lastMessageId, long upperTime, long lowerTime) {
        // Runs the query synchronously and wraps each conversation's hits. hasMore is true when
        // the messages returned across all conversations reach the limit: with a limit of 20 and
        // items of 12 and 8 messages, hasMore is true. The page token carries the result's last
        // message id and the same time bounds.
        LuceneIndex.QueryResultV2 result = index.querySessionV2(options, lastMessageId, upperTime, lowerTime);
        List items = new ArrayList<>(result.getItems().size());
        int matchMessagesCount = 0;
        for (LuceneIndex.QueryResultV2Item item : result.getItems()) {
            // Collects the item's messages into an ArrayList of V2NIMMessage through an identity
            // mapping.
            ArrayList<V2NIMMessage> messages = CollectionUtil.extractElements(item.getMessages(), it -> it);
            matchMessagesCount += messages.size();
            items.add(new V2NIMMessageSearchResultImpl.V2NIMMessageSearchItemImpl(item.getConversationId(), messages, item.getCount()));
        }
        boolean hasMore = matchMessagesCount >= options.getLimit();
        try {
            final String pageToken = PageTokenUtil.createPageToken(options, result.getLastMessageId(), upperTime, lowerTime);
            trx.setResult(200).setReply(new V2NIMMessageSearchResultImpl(result.getCount(), items, pageToken, hasMore)).done();
        } catch (Exception e) {
            NimLog.e(TAG, "createPageToken", e);
            // A token failure reports an internal error instead of a partial result.
            trx.setResult(V2NIMErrorCode.V2NIM_ERROR_CODE_INTERNAL.getCode(), "searchLocalMessages createPageToken: " + e).done();
        }
    }

    /**
     * Idempotent. HandlerThread.getLooper blocks until the new thread's looper exists, so the
     * handler is usable as soon as this returns.
     */
    private synchronized void initWriteHandler() {
        if (writeHandler != null) {
            return;
        }
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        writeHandler = new WriteHandler(ht.getLooper());
    }

    private synchronized void closeWriteHandler() {
        if (writeHandler == null) {
            return;
        }
        // Queued tasks are dropped and the looper quits. A task already running finishes on its
        // own but sees isClosed as true at its next check.
        writeHandler.removeCallbacksAndMessages(null);
        writeHandler.getLooper().quit();
        writeHandler = null;
    }

    /**
     * Synchronized with initWriteHandler and closeWriteHandler so the handler thread sees the null
     * written by close.
     */
    private synchronized boolean isClosed() {
        return writeHandler == null;
    }

}
