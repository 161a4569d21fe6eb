/*
 * Keeps a Lucene index of normal-team and super-team names in step with the team tables of the
 * main database, and serves name searches from it. A single static instance, created by
 * getInstance and torn down by releaseInstance, owns the TeamLuceneIndex and a WriteHandler backed
 * by a HandlerThread. Every write (incremental sync, name updates and bulk deletes) is posted to
 * that handler, so writes run one at a time on that thread. Sync copies table rows in batches,
 * from the row id the index reports as its version up to the table's current maximum row id.
 * Searches bypass the handler and run on the caller's thread.
 */
package com.netease.nimlib.lucene.team.index;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.database.MainDatabaseRevision;
import com.netease.nimlib.invocation.Transaction;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.sdk.v2.V2NIMErrorCode;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeam;
import com.netease.nimlib.sdk.v2.team.params.V2NIMTeamSearchParams;
import com.netease.nimlib.search.helper.TeamIndexHelper;
import com.netease.nimlib.search.model.team.NIMTeamIndexRecord;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.util.CollectionUtil;
import com.netease.nimlib.v2.team.impl.V2NIMTeamImpl;
import com.netease.nimlib.v2.team.impl.result.V2NIMTeamSearchResultImpl;

import java.util.ArrayList;
import java.util.List;

public final class LuceneIndexTeamManager {

    private static final String TAG = "LuceneIndexTeamManager";

    /**
     * Guarded by the class lock through the synchronized getInstance and releaseInstance.
     */
    private static LuceneIndexTeamManager instance;

    private final TeamLuceneIndex index;

    /**
     * Maximum span of row ids covered by one sync batch.
     */
    private static final int SYNC_UNIT = 1000;

    // 普通群记录类型
    private static final long TYPE_NORMAL_TEAM = 65536L;
    // 超大群记录类型
    private static final long TYPE_SUPER_TEAM = 65537L;

    /**
     * Null before initWriteHandler and after closeWriteHandler; the add*Task methods copy it to a
     * local first so the null check and the call use the same reference.
     */
    private WriteHandler writeHandler;

    public static synchronized LuceneIndexTeamManager getInstance() {
        if (instance == null) {
            instance = new LuceneIndexTeamManager();
            NimLog.i(TAG, "create LuceneIndexTeamManager instance");
        }
        return instance;
    }


    /**
     * After release, the next getInstance builds a new manager with a fresh index and a new write
     * thread.
     */
    public static synchronized void releaseInstance() {
        LuceneIndexTeamManager tmp = instance;
        if (tmp != null) {
            tmp.destroy();
            instance = null;
            NimLog.i(TAG, "destroy LuceneIndexTeamManager instance");
        }
    }

    private LuceneIndexTeamManager() {
        // The index is opened at the path from LuceneTeamIndexConfig and the write thread is
        // started at once, so tasks can be posted as soon as getInstance returns.
        index = new TeamLuceneIndex(SDKCache.getContext(), LuceneTeamIndexConfig.getLuceneIndexPath());
        initWriteHandler();
    }

    /**
     * Pending writes are dropped and the write thread stopped before the index itself is closed.
     */
    private void destroy() {
        closeWriteHandler();
        index.close();
    }

    /**
     * If the manager has already been destroyed, the task is silently dropped; the other add*Task
     * methods behave the same way.
     */
    public final void addSyncTask() {
        WriteHandler handler = writeHandler;
        if (handler == null) return;
        handler.addSyncTask();
    }

    public final void addModifyTeamNameTask(ArrayList<V2NIMTeamImpl> teams) {
        WriteHandler handler = writeHandler;
        if (handler == null) return;
        handler.addModifyTeamNameTask(teams);
    }

    public final void addDeleteAllNormalTeamsTask() {
        WriteHandler handler = writeHandler;
        if (handler == null) return;
        handler.addDeleteAllNormalTeamsTask();
    }

    public final void addDeleteAllSuperTeamsTask() {
        WriteHandler handler = writeHandler;
        if (handler == null) return;
        handler.addDeleteAllSuperTeamsTask();
    }



    /**
     * Normal teams are synced up to the table end or the first failure before super teams start;
     * each table keeps its own version under its record type.
     */
    private void doSync() {
        // 普通群
        doSync(MainDatabaseRevision.getTableTeam(), TYPE_NORMAL_TEAM);
        // 超大群
        doSync(MainDatabaseRevision.getTableSuperTeam(), TYPE_SUPER_TEAM);
    }


    private void doSync(String tableName, long recordType) {
        try {
            // A value of -1 from either the table's max row id or the index version ends the sync
            // for this table without writing to the index.
            long maxRowId = TeamDBHelperV2.queryMaxRowId(tableName);
            if (maxRowId == -1) {
                return;
            }
            long indexRowId = index.getVersion(recordType);
            if (indexRowId == -1) {
                return;
            }

            NimLog.i(TAG, "try sync " + tableName + " " + recordType + " from " + indexRowId + " to " + maxRowId);

            // Example: with version 0 and max row id 2500, the batches run 0 to 1000, 1000 to 2000
            // and 2000 to 2500; if the version already reaches the max, the loop does not run.
            while (indexRowId < maxRowId) {

                // Clamped so the last batch never goes past the table's current maximum row id.
                long toRowId = indexRowId + SYNC_UNIT;
                if (toRowId > maxRowId) {
                    toRowId = maxRowId;
                }
                //普通群
                if (recordType == TYPE_NORMAL_TEAM) {
                    // The batch end is passed to syncTeamNames with the records. indexRowId
                    // advances only on success, so a failed batch ends this run and leaves the
                    // remaining rows for the next sync task.
                    boolean isSuccess = index.syncTeamNames(recordType, toRowId, TeamIndexHelper.recordsInRange(tableName, indexRowId, toRowId));
                    if (isSuccess) {
                        NimLog.i(TAG, "done sync unit from " + indexRowId + " to " + toRowId);
                        indexRowId = toRowId;
                    } else {
                        return;
                    }
                } else if (recordType == TYPE_SUPER_TEAM) {
                    //超大群
                    boolean isSuccess = index.syncTeamNames(recordType, toRowId, TeamIndexHelper.recordsInRangeSuper(tableName, indexRowId, toRowId));
                    if (isSuccess) {
                        NimLog.i(TAG, "done sync unit from " + indexRowId + " to " + toRowId);
                        indexRowId = toRowId;
                    } else {
                        return;
                    }
                } else {
                    // Any other record type ends the loop at once, since no range reader is chosen
                    // for it.
                    return;
                }
            }
        } catch (Exception e) {
            // Database or index exceptions end this table's sync and are logged; because the catch
            // is per table, the super-team call in doSync still runs after a normal-team failure.
            e.printStackTrace();
            NimLog.e(TAG, "do sync error", e);
            return;
        }
    }


    /**
     * Teams that TeamIndexHelper cannot convert (a null record) are skipped, and the remaining
     * records go to the index in a single update call, even when the list ends up empty.
     */
    private boolean doModifyTeamNames(List<V2NIMTeamImpl> teams) {
        List<NIMTeamIndexRecord> records = new ArrayList<>();
        for (V2NIMTeamImpl team : teams) {
            NIMTeamIndexRecord record = TeamIndexHelper.toRecordFromV2Team(team);
            if (record != null) {
                records.add(record);
            }
        }
        return index.update(records);
    }

    private boolean doDeleteAllNormalTeams() {
        return index.deleteAllNormalTeams();
    }


    private boolean doDeleteAllSuperTeams() {
        return  index.doDeleteAllSuperTeams();
    }


    /**
     * Runs on the caller's thread, not the write thread. Once the index search returns, the
     * transaction is always completed: code 200 with the teams and the next page's token, or the
     * internal error code if anything inside the try throws.
     */
    public void searchTeamsByName(Transaction transaction, V2NIMTeamSearchParams params, String lastPageToken) {
        TeamLuceneIndex.QueryResultV2 result = index.searchTeamsByName(params, lastPageToken);
        int count = result.getItems().size();
        int limit = params.getLimit();

        // 生成新的pageToken用于下一页查询
        try {
            // 只有当返回结果达到分页限制时，才需要生成pageToken
            String pageToken = null;
            // Example: with limit 20, 20 hits yield a token built from the last hit's score-doc
            // key, while 15 hits leave the token null, marking the last page.
            if (count >= limit) {
                pageToken = TeamPageTokenUtil.createPageToken(params, result.getLastScoreDocKey());
            }

            // 转换为接口对象
            ArrayList<V2NIMTeam> resultTeams = CollectionUtil.extractElements(
                    result.getItems(),
                    new CollectionUtil.ITransformer<V2NIMTeamImpl, V2NIMTeam>() {
                        @Override
                        public V2NIMTeam transform(V2NIMTeamImpl item) {
                            return item;
                        }
                    }
            );

            // 返回结果
            transaction.setResult(200).setReply(new V2NIMTeamSearchResultImpl(resultTeams, pageToken)).done();
        } catch (Exception e) {
            // 捕获createPageToken抛出的异常
            NimLog.e(TAG, "createPageToken", e);
            transaction.setResult(V2NIMErrorCode.V2NIM_ERROR_CODE_INTERNAL.getCode(),
                    "searchTeamsByName createPageToken: " + e).done();
        }
    }

    /**
     * Synchronized and idempotent, so a second call keeps the existing thread instead of starting
     * another.
     */
    private synchronized void initWriteHandler() {
        if (writeHandler != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread("LuceneIndexTeamManager");
        handlerThread.start();
        writeHandler = new WriteHandler(handlerThread.getLooper());
    }

    private synchronized void closeWriteHandler() {
        if (writeHandler == null) {
            return;
        }
        // Pending tasks, including a delayed sync, are discarded before the looper quits, and the
        // field is cleared so later add*Task calls become no-ops.
        writeHandler.removeCallbacksAndMessages(null);
        writeHandler.getLooper().quit();
        writeHandler = null;
    }

    /**
     * Runs every index write on the manager's HandlerThread; the message code selects the
     * operation, and the team list for name changes travels in msg.obj.
     */
    private class WriteHandler extends Handler {
        private static final int MSG_SYNC = 1;
        private static final int MSG_DELETE_ALL_NORMAL_TEAMS = 5;
        private static final int MSG_DELETE_ALL_SUPER_TEAMS = 6;
        private static final int MSG_MODIFY_TEAM_NAME = 7;


        private static final int MSG_SYNC_DELAY = 1000;

        public WriteHandler(Looper looper) {
            super(looper);
        }

        void addSyncTask() {
            removeMessages(MSG_SYNC);
            // Debounce: each call removes the pending sync and schedules a new one 1000 ms later,
            // so a burst of calls triggers one sync a second after the last call.
            sendMessageDelayed(obtainMessage(MSG_SYNC), MSG_SYNC_DELAY);
        }

        void addModifyTeamNameTask(ArrayList<V2NIMTeamImpl> teams) {
            // The list is passed by reference, so changes the caller makes to it before the
            // handler runs are seen by the update.
            obtainMessage(MSG_MODIFY_TEAM_NAME, teams).sendToTarget();
        }

        void addDeleteAllNormalTeamsTask() {
            obtainMessage(MSG_DELETE_ALL_NORMAL_TEAMS).sendToTarget();
        }

        void addDeleteAllSuperTeamsTask() {
            obtainMessage(MSG_DELETE_ALL_SUPER_TEAMS).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC:
                    doSync();
                    break;
                case MSG_DELETE_ALL_NORMAL_TEAMS:
                    // Delete results are only logged; a false result triggers no retry.
                    NimLog.i(TAG, "delete all normal, result=" + doDeleteAllNormalTeams());
                    break;
                case MSG_DELETE_ALL_SUPER_TEAMS:
                    NimLog.i(TAG, "delete all super, result=" + doDeleteAllSuperTeams());
                    break;
                case MSG_MODIFY_TEAM_NAME:
                    // Only the ArrayList type is checked. The element type relies on
                    // addModifyTeamNameTask being the sender.
                    if (msg.obj instanceof ArrayList) {
                        ArrayList<V2NIMTeamImpl> teams = (ArrayList<V2NIMTeamImpl>) msg.obj;
                        boolean result = doModifyTeamNames(teams);
                        NimLog.i(TAG, "modify team names " + CollectionUtil.toString(teams) + ", result=" + result);
                    } else {
                        NimLog.w(TAG, "modify team names message.obj type error: " + msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
