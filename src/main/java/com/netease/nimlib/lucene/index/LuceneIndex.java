/*
 * Keeps a per-account Lucene index of message records on disk and answers keyword searches over
 * it. The constructor opens the directory, a writer, a tracking writer around it and a searcher
 * manager fed by that writer. Every insert, update and delete goes through the tracking writer and
 * commits in a finally block. Every query takes a searcher from getSearcher, builds a boolean
 * query (a type filter, an optional session id filter and one clause per keyword token), sorts by
 * time newest first, and releases the searcher in finally. A sync version per record type lives in
 * SharedPreferences. querySessionV2 also loads the hits from the message database, filters them,
 * groups them by conversation and keeps a paging cursor between calls.
 */
package com.netease.nimlib.lucene.index;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.log.model.LogDesensitizationConfigHelper;
import com.netease.nimlib.sdk.v2.conversation.enums.V2NIMConversationType;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMMessageType;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.message.params.V2NIMMessageSearchExParams;
import com.netease.nimlib.sdk.v2.utils.V2NIMConversationIdUtil;
import com.netease.nimlib.search.helper.MsgIndexHelper;
import com.netease.nimlib.search.highlight.NIMTokenizer;
import com.netease.nimlib.search.model.NIMIndexRecord;
import com.netease.nimlib.session.IMMessageImpl;
import com.netease.nimlib.session.MsgDBHelper;
import com.netease.nimlib.util.CollectionUtil;
import com.netease.nimlib.v2.message.compat.V2MessageModelConverter;
import com.netease.nimlib.v2.message.impl.V2NIMMessageImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TrackingIndexWriter;
import java.nio.file.Paths;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.grouping.GroupDocs;
import org.apache.lucene.search.grouping.GroupingSearch;
import org.apache.lucene.search.grouping.TopGroups;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Lucene 搜索引擎封装
 */
public final class LuceneIndex {
    private final String TAG = "LuceneIndex";

    /**
     * Key under which each record type's sync version is stored in that type's preferences file.
     */
    private final String TAG_VERSION = "VERSION";
    /**
     * File-system directory that holds the index files; FSDirectory opens it in open().
     */
    private final String path;
    /**
     * Account the index belongs to. It names the preferences files and is passed to the message
     * database lookup in querySessionV2.
     */
    private final String accid;

    /**
     * Default number of session groups for queryAll when the caller passes a limit of 0 or less.
     */
    private final int QUERY_GROUP_MAX_LIMIT = 1000;
    /**
     * Default number of hits for querySession, querySessionPage and querySessionNextPage when the
     * caller passes a limit of 0 or less.
     */
    private final int QUERY_MAX_LIMIT = 10000;

    /**
     * Passed to every sorted search so Lucene neither computes nor tracks scores. Ordering comes
     * only from the time sort.
     */
    private final boolean DO_SCORE = false;
    private final boolean DO_MAX_SCORE = false;

    /**
     * The next four fields are set together in open(). If open() throws partway, the remaining
     * ones stay null and getSearcher logs and returns null.
     */
    private Directory dir;
    private IndexWriter writer;
    private TrackingIndexWriter trackingWriter;
    /**
     * Hands out searchers over the writer's current state; each acquire must be paired with a
     * release.
     */
    private ReferenceManager<IndexSearcher> searchManager;
    private final Context context;

    /**
     * Paging cursor for querySessionV2: the message id of the last returned message and the
     * ScoreDoc it came from. -1 with a null ScoreDoc means there is no page to continue from.
     */
    private Pair<Long, ScoreDoc> lastScoreDoc = new Pair<Long, ScoreDoc>(-1L, null);

    /**
     * Opens the index at once; open failures are only logged, so construction never throws for
     * them.
     */
    public LuceneIndex(Context context, String path, String accid) {
        this.context = context;
        this.path = path;
        this.accid = accid;
        open();
    }

    /**
     * Static switch read from the SDK cache, letting callers check whether Lucene search is turned
     * on before creating an index.
     */
    public static boolean support() {
        return SDKCache.isEnableLucene();
    }

    /**
     * Order matters: the writer needs the directory and a config with the analyzer, and the
     * tracking writer and searcher manager both wrap that writer. Passing true to SearcherManager
     * applies deletes on refresh, so searchers see writer changes without a commit.
     */
    private void open() {
        try {
            dir = FSDirectory.open(Paths.get(path));
            IndexWriterConfig iwc = new IndexWriterConfig(getAnalyzer());
            writer = new IndexWriter(dir, iwc);
            trackingWriter = new TrackingIndexWriter(writer);
            searchManager = new SearcherManager(writer, true, new SearcherFactory());

            NimLog.d(TAG, "open lucene index success, path=" + path);
        } catch (Throwable e) {
            e.printStackTrace();
            NimLog.e(TAG, "open lucene index error, e=" + e.getMessage(), e);
        }
    }

    /**
     * Commits pending changes before closing the writer and directory, then closes the searcher
     * manager. All steps share one try, so a failure in one step skips every later step.
     */
    public void close() {
        try {
            writer.commit();
            writer.close();
            dir.close();

            searchManager.close();

            NimLog.d(TAG, "close lucene index success");
        } catch (Throwable e) {
            e.printStackTrace();
            NimLog.e(TAG, "close lucene index error, e=" + e.getMessage(), e);
        }
    }

    /**
     * Makes the writer's changes durable. Errors are logged and swallowed, so a write method's
     * boolean result reflects only its add or delete step, not the commit.
     */
    private void commit() {
        try {
            writer.commit();
        } catch (IOException e) {
            e.printStackTrace();
            NimLog.e(TAG, "IndexWriter commit IOException, e=" + e.getMessage(), e);
        } catch (Throwable e) {
            e.printStackTrace();
            NimLog.e(TAG, "IndexWriter commit error, e=" + e.getMessage(), e);
        }
    }

    /**
     * maybeRefresh first picks up writer changes made since the last refresh, then acquire takes a
     * reference. Callers must hand the result back to searchManager.release. Returns null when
     * either call fails.
     */
    public IndexSearcher getSearcher() {
        IndexSearcher searcher = null;
        try {
            searchManager.maybeRefresh();
            searcher = searchManager.acquire();
        } catch (Throwable e) {
            NimLog.e(TAG, "getSearcher error, e=" + e.getMessage(), e);
        }
        if (searcher == null) {
            NimLog.e(TAG, "getSearcher return null");
        }
        return searcher;
    }

    /**
     * Returns 0 when no version was ever saved for this type.
     */
    public final long getVersion(long type) {
        return getLong(type, TAG_VERSION, 0);
    }

    /**
     * apply() queues the write to disk asynchronously, but the in-memory value is visible to
     * getVersion at once.
     */
    public final void setVersion(long type, long ver) {
        saveLong(type, TAG_VERSION, ver);
    }

    private long getLong(long type, String key, long defValue) {
        SharedPreferences preferences = getSharedPreferences(type);
        return preferences.getLong(key, defValue);
    }

    private void saveLong(long type, String key, long value) {
        SharedPreferences preferences = getSharedPreferences(type);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Each type gets its own preferences file. For example, account "abc" and type 65536 give
     * "LUCENE_ABC_65536", and an empty or null account uses "null", giving "LUCENE_NULL_65536".
     */
    private SharedPreferences getSharedPreferences(long type) {
        String accidValue = !TextUtils.isEmpty(accid) ? accid : "null";
        String name = "LUCENE_" + accidValue.toUpperCase() + "_" + type;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    /**
     * Records seqId as the message-type version only after a successful insert, so after a failure
     * the stored version stays at its previous value. An empty batch returns true and leaves the
     * version untouched.
     */
    public boolean syncMessage(long seqId, List<NIMIndexRecord> records) {
        if (records == null || records.isEmpty()) {
            return true;
        }
        boolean inserted = insert(records);
        if (inserted) {
            // 65536: 消息记录类型
            setVersion(65536L, seqId);
        } else {
            NimLog.e(TAG, "sync to seqId " + seqId + " failed");
        }
        return inserted;
    }

    /**
     * addDocument appends without removing documents that already carry the same dataid; use
     * update to replace. Records failing checkRecord are skipped without making the result false.
     * Because commit runs in finally, documents added before an exception are still committed.
     */
    public final boolean insert(Collection<NIMIndexRecord> records) {
        if (records == null || records.isEmpty()) {
            return true;
        }

        boolean result = false;
        try {
            for (NIMIndexRecord record : records) {
                if (checkRecord(record)) {
                    trackingWriter.addDocument(LuceneDocConverter.buildDoc(record));
                }
            }
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "insert index error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }
        return result;
    }

    /**
     * updateDocument deletes every document whose DATAID term equals the record's dataid, then
     * adds the new document. For example, dataid 42 uses the term "42". A record without content
     * has its documents deleted instead. Null records are ignored.
     */
    public final boolean update(Collection<NIMIndexRecord> records) {
        if (records == null || records.isEmpty()) {
            return true;
        }

        boolean result = false;
        try {
            Term term;
            Document doc;
            for (NIMIndexRecord record : records) {
                if (checkRecord(record)) {
                    term = new Term(LuceneDocFieldName.DATAID, Long.valueOf(record.dataid).toString());
                    doc = LuceneDocConverter.buildDoc(record);
                    trackingWriter.updateDocument(term, doc);
                } else if (record != null) {
                    trackingWriter.deleteDocuments(new Term(LuceneDocFieldName.DATAID, Long.valueOf(record.dataid).toString()));
                }
            }
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "update index error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }
        return result;
    }

    /**
     * Only non-null records with non-empty content are written; this gate is shared by insert and
     * update.
     */
    private boolean checkRecord(final NIMIndexRecord record) {
        return record != null && !TextUtils.isEmpty(record.content);
    }

    /**
     * 按类型和dataId删除
     *
     * @param type   记录类型
     * @param dataid 记录id
     * @return 删除是否成功
     */
    public final boolean delete(long type, long dataid) {
        // Both clauses are MUST, so only documents matching the dataid and the type together are
        // removed.
        boolean result = false;
        try {
            Query dataIdQuery = new TermQuery(new Term(LuceneDocFieldName.DATAID, Long.valueOf(dataid).toString()));
            Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(dataIdQuery, BooleanClause.Occur.MUST);
            builder.add(typeQuery, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(builder.build());
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete (type,dataid) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete (type,dataid) success");
        }
        return result;
    }

    /**
     * 按类型和id删除
     *
     * @param type 记录类型
     * @param id   记录id
     * @return 删除是否成功
     */
    public final boolean delete(long type, String id) {
        // Removes every document of this type whose ID field equals id exactly. No time
        // restriction applies.
        boolean result = false;
        try {
            Query idQuery = new TermQuery(new Term(LuceneDocFieldName.ID, id));
            Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(idQuery, BooleanClause.Occur.MUST);
            builder.add(typeQuery, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(builder.build());
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete (type,id) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete (type,id) success");
        }
        return result;
    }

    /**
     * 按类型和id删除指定时间范围内（不含两端）的记录
     *
     * @param type      记录类型
     * @param id        记录id
     * @param startTime 起始时间
     * @param endTime   结束时间
     * @return 删除是否成功
     */
    public final boolean deleteRange(long type, String id, long startTime, long endTime) {
        // Both bounds are exclusive. For example, startTime 100 and endTime 200 delete records
        // timed 101 to 199.
        boolean result = false;
        try {
            Query idQuery = new TermQuery(new Term(LuceneDocFieldName.ID, id));
            Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
            Query timeQuery = NumericRangeQuery.newLongRange(LuceneDocFieldName.TIME,
                    startTime, endTime, false, false);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(idQuery, BooleanClause.Occur.MUST);
            builder.add(typeQuery, BooleanClause.Occur.MUST);
            builder.add(timeQuery, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(builder.build());
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete (type,id) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete (type,id) success");
        }
        return result;
    }

    /**
     * 删除指定时间之前
     *
     * @param type       记录类型
     * @param anchorTime 锚点时间
     * @return 删除是否成功
     */
    public final boolean deleteBeforeTime(long type, long anchorTime) {
        // The range 0 to anchorTime is inclusive at both ends. For example, anchorTime 500 deletes
        // records timed 0 through 500 of this type, and records with negative times are kept.
        boolean result = false;
        try {
            Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
            Query timeQuery = NumericRangeQuery.newLongRange(LuceneDocFieldName.TIME,
                    0L, anchorTime, true, true);
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            builder.add(typeQuery, BooleanClause.Occur.MUST);
            builder.add(timeQuery, BooleanClause.Occur.MUST);
            trackingWriter.deleteDocuments(builder.build());
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete before time error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete before time " + anchorTime + " success");
        }
        return result;
    }

    /**
     * 按类型删除
     *
     * @param type 记录类型
     * @return 删除是否成功
     */
    public final boolean delete(long type) {
        boolean result = false;
        try {
            trackingWriter.deleteDocuments(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
            // Deleting the message type also resets its sync version to 0, so the stored version
            // does not point past an emptied index. Other types keep their versions.
            if (65536L == type) {
                setVersion(65536L, 0);
            }
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete (type) error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete (type) success");
        }
        return result;
    }

    /**
     * 删除全部
     *
     * @return 是否删除成功
     */
    public final boolean deleteAll() {
        boolean result = false;
        try {
            // Only the message-type version (65536) is reset here. Versions saved for other types
            // remain in their preferences files.
            trackingWriter.deleteAll();
            setVersion(65536L, 0);
            result = true;
        } catch (Throwable e) {
            NimLog.e(TAG, "delete all error, e=" + e.getMessage(), e);
        } finally {
            commit();
        }

        if (result) {
            NimLog.i(TAG, "delete all success");
        }
        return result;
    }

    /**
     * 分组查询，返回每个组（session）匹配到的消息条数
     *
     * @param type    记录类型
     * @param keyword 关键字
     * @param limit   分组数上限,缺省1000
     * @return 查询结果
     */
    public synchronized List<NIMIndexRecord> queryAll(long type, String keyword, int limit) {
        // Groups hits by the ID field, so the limit counts sessions, not messages. Each group
        // keeps one document, its newest match, and is returned with the group's totalHits as the
        // per-session match count. Groups are ordered by their newest match time, descending.
        if (limit <= 0) {
            limit = QUERY_GROUP_MAX_LIMIT;
        }
        List<NIMIndexRecord> list = new ArrayList<>();
        Sort sort = buildSessionQuerySort();

        GroupingSearch groupingSearch = new GroupingSearch(LuceneDocFieldName.ID);
        groupingSearch.setGroupSort(sort);
        groupingSearch.setSortWithinGroup(sort);
        groupingSearch.setGroupDocsLimit(1);
        groupingSearch.setFillSortFields(true);
        // Caches up to 16 MB of the first grouping pass, with scores, so the second pass can
        // replay it instead of running the query again.
        groupingSearch.setCachingInMB(16.0, true);
        groupingSearch.setIncludeScores(DO_SCORE);
        groupingSearch.setIncludeMaxScore(DO_MAX_SCORE);

        IndexSearcher searcher = getSearcher();
        try {
            NimLog.d(TAG, "queryAll" + " keyword=" + keyword);
            BooleanQuery query = buildSessionQuery(type, keyword, null);
            TopGroups<?> topGroups = groupingSearch.search(searcher, query, 0, limit);
            GroupDocs<?>[] groupDocs = topGroups.groups;
            for (GroupDocs<?> g : groupDocs) {
                ScoreDoc[] scoreDocs = g.scoreDocs;
                for (ScoreDoc score : scoreDocs) {
                    // A null searcher adds nothing, and the list is returned empty.
                    if (searcher != null) {
                        list.add(LuceneDocConverter.buildRecord(searcher.doc(score.doc), g.totalHits));
                    }
                }
            }
        } catch (ParseException e) {
            NimLog.e(TAG, "queryAll parse error, keyword=" + keyword + ", e=" + e.getMessage(), e);
        } catch (IOException e) {
            NimLog.e(TAG, "queryAll error, keyword=" + keyword + ", e=" + e.getMessage(), e);
        } finally {
            try {
                searchManager.release(searcher);
            } catch (IOException e) {
                NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * 按会话查询
     *
     * @param type    记录类型
     * @param keyword 关键字
     * @param id      会话id,如果查全部，传null
     * @param limit   查询结果数,缺省10000
     * @return 查询结果
     */
    public synchronized List<NIMIndexRecord> querySession(long type, String keyword, String id, int limit) {
        // Returns up to limit hits of the type, newest first, optionally restricted to one session
        // id. The result is null when no searcher is available or the search fails, and empty when
        // nothing matches.
        if (limit <= 0) {
            limit = QUERY_MAX_LIMIT;
        }
        List<NIMIndexRecord> list = null;

        IndexSearcher searcher = getSearcher();
        try {
            NimLog.d(TAG, "querySession" + " keyword=" + keyword);
            BooleanQuery query = buildSessionQuery(type, keyword, id);
            Sort sort = buildSessionQuerySort();
            if (searcher != null) {
                TopDocs docs = searcher.search(query, limit, sort, DO_SCORE, DO_MAX_SCORE);
                // totalHits is only the initial capacity; the loop adds at most limit records.
                list = new ArrayList<>(docs.totalHits);
                for (ScoreDoc score : docs.scoreDocs) {
                    list.add(LuceneDocConverter.buildRecord(searcher.doc(score.doc), score));
                }
            }
        } catch (ParseException e) {
            NimLog.e(TAG, "querySession parse error", e);
        } catch (IOException e) {
            NimLog.e(TAG, "querySession error", e);
        } finally {
            try {
                searchManager.release(searcher);
            } catch (IOException e) {
                NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * Searches message records with the V2 parameters, then loads the matching messages from the
     * database and groups them by conversation. lastMessageId continues a previous page only when
     * it equals the cursor kept in lastScoreDoc. The returned count is the total match count: an
     * index count without sender or type filters, or the sum of filtered per-conversation matches
     * with them.
     */
    public synchronized QueryResultV2 querySessionV2(V2NIMMessageSearchExParams params, long lastMessageId, long sessionOrPeerUpperTime, long sessionOrPeerLowerTime) {
        List<QueryResultV2Item> tempList = new ArrayList<>();

        IndexSearcher searcher = getSearcher();
        // Stays 0 unless set by the index count below or raised by the filtered per-conversation
        // counts.
        int count = 0;
        try {
            NimLog.d(TAG, "querySession" + " params=" + params);
            BooleanQuery query = buildSessionQueryV2(params, sessionOrPeerUpperTime, sessionOrPeerLowerTime);
            Sort sort = buildSessionQuerySort();
            if (searcher != null) {
                int queryCount;
                int limit = params.getLimit();
                if (limit <= 0) {
                    limit = 20; // 默认是20
                }
                final int DEFAULT_COUNT_LIMIT = 10000;
                // 索引中没有发送者、消息类型、子类型信息, 有这些筛选条件时先多取结果, 再从数据库消息中过滤
                if (!CollectionUtil.isEmpty(params.getSenderAccountIds()) ||
                        !CollectionUtil.isEmpty(params.getMessageTypes()) ||
                        !CollectionUtil.isEmpty(params.getMessageSubtypes())) {
                    queryCount = DEFAULT_COUNT_LIMIT;
                } else {
                    // A separate count over the same query. It counts every index hit regardless
                    // of limit, which is what the caller receives as total.
                    count = searcher.count(buildSessionQueryV2(params, sessionOrPeerUpperTime, sessionOrPeerLowerTime));
                    queryCount = limit;
                }
                final TopDocs docs;
                // Continues only when the caller passes back the id stored with the cursor. For
                // example, after a page ending at message 9001, passing 9001 resumes after that
                // hit, while -1 or any other id starts from the newest hit again.
                if (lastMessageId >= 0 && lastScoreDoc.first == lastMessageId) {
                    docs = searcher.searchAfter(lastScoreDoc.second, query, queryCount, sort, DO_SCORE, DO_MAX_SCORE);
                } else {
                    docs = searcher.search(query, queryCount, sort, DO_SCORE, DO_MAX_SCORE);
                }
                List<NIMIndexRecord> luceneRecordList = new ArrayList<>(docs.totalHits);
                Map<Long, ScoreDoc> dataIdToScoreDocMap = new HashMap<>();
                // Falls back to an empty array so a missing scoreDocs array yields an empty page.
                for (ScoreDoc score : docs.scoreDocs != null && docs.scoreDocs.length > 0 ? docs.scoreDocs : new ScoreDoc[0]) {
                    NIMIndexRecord record = LuceneDocConverter.buildRecord(searcher.doc(score.doc), score);
                    luceneRecordList.add(record);
                    // Keyed by dataid so the cursor's ScoreDoc can later be found from the last
                    // returned message.
                    dataIdToScoreDocMap.put(record.dataid, score);
                }
                List<Long> msgIds = new ArrayList<>(luceneRecordList.size());
                for (int i = 0; i < luceneRecordList.size(); i++) {
                    msgIds.add(luceneRecordList.get(i).dataid);
                }
                // Messages come from the database by the dataids of the hits. The cursor is later
                // taken from the last element of the list built from this result, so paging
                // follows the order this call returns.
                List<IMMessageImpl> tempDbList = MsgDBHelper.queryMsgListBySeqId(msgIds, accid);

                // 按发送者、消息类型、子类型过滤
                Map<String, List<V2NIMMessageImpl>> conversationId2MessagesMap = new HashMap<>();
                List<V2NIMMessageImpl> dbList;
                if (! CollectionUtil.isEmpty(params.getSenderAccountIds()) ||
                        !CollectionUtil.isEmpty(params.getMessageTypes()) ||
                        !CollectionUtil.isEmpty(params.getMessageSubtypes())) {
                    dbList = new ArrayList<>();
                    Set<String> senderSet = new HashSet<>();
                    if (!CollectionUtil.isEmpty(params.getSenderAccountIds())) {
                        senderSet.addAll(params.getSenderAccountIds());
                    }
                    Set<V2NIMMessageType> messageTypeSet = new HashSet<>();
                    if (!CollectionUtil.isEmpty(params.getMessageTypes())) {
                        messageTypeSet.addAll(params.getMessageTypes());
                    }
                    Set<Integer> messageSubtypeSet = new HashSet<>();
                    if (!CollectionUtil.isEmpty(params.getMessageSubtypes())) {
                        for (Integer type : params.getMessageSubtypes()) {
                            if (type != null) {
                                messageSubtypeSet.add(type);
                            }
                        }
                    }
                    // Counts every filtered match. Only the first limit of them enter dbList, but
                    // all go into the per-conversation map. For example, with limit 20 and 35
                    // matches, dbList holds 20 messages and the map holds 35.
                    int totalCount = 0;
                    for (IMMessageImpl imMessage : tempDbList) {
                        boolean match = true;
                        if (!CollectionUtil.isEmpty(senderSet)) {
                            boolean matchSender = senderSet.contains(imMessage.getFromAccount());
                            if (!matchSender) {
                                match = false;
                            }
                        }
                        if (!CollectionUtil.isEmpty(messageTypeSet)) {
                            // The database message type is stored as an inner int and is mapped to
                            // the enum before the set lookup.
                            V2NIMMessageType type = V2NIMMessageType.typeOfValue(imMessage.getMsgTypeInner());
                            boolean matchMessageType = messageTypeSet.contains(type);
                            if (!matchMessageType) {
                                match = false;
                            }
                        }
                        if (!CollectionUtil.isEmpty(messageSubtypeSet)) {
                            boolean matchMessageSubtype = messageSubtypeSet.contains(imMessage.getSubtype());
                            if (!matchMessageSubtype) {
                                match = false;
                            }
                        }

                        if (match) {
                            V2NIMMessageImpl message = V2MessageModelConverter.toV2MessageImpl(imMessage);
                            if (++totalCount <= limit) {
                                dbList.add(message);
                            }
                            List<V2NIMMessageImpl> messages = conversationId2MessagesMap.get(message.getConversationId());
                            if (messages == null) {
                                messages = new ArrayList<>();
                                conversationId2MessagesMap.put(message.getConversationId(), messages);
                            }
                            messages.add(message);
                        }
                    }
                } else {
                    // Without sender or type filters every loaded message is kept, so dbList holds
                    // at most limit messages because that is how many hits were fetched.
                    dbList = CollectionUtil.extractElements(tempDbList, new CollectionUtil.ITransformer<IMMessageImpl, V2NIMMessageImpl>() {
                        @Override
                        public V2NIMMessageImpl transform(IMMessageImpl imMessage) {
                            return V2MessageModelConverter.toV2MessageImpl(imMessage);
                        }
                    });;
                }

                // With a conversation id all messages belong to that conversation, so a single
                // item is returned holding the whole dbList.
                if (!TextUtils.isEmpty(params.getConversationId())) {
                    String conversationId = params.getConversationId();
                    int conversationCount;
                    if (!CollectionUtil.isEmpty(params.getSenderAccountIds()) ||
                            !CollectionUtil.isEmpty(params.getMessageTypes()) ||
                            !CollectionUtil.isEmpty(params.getMessageSubtypes())) {
                        // With filters the per-conversation count is the number of filtered
                        // matches within the fetched window, and it is added to the total.
                        List<V2NIMMessageImpl> conversationMessages = conversationId2MessagesMap.get(conversationId);
                        conversationCount = conversationMessages == null ? 0 : conversationMessages.size();
                        count += conversationCount;
                        NimLog.i(TAG, "querySession false false " + conversationId + " count= " + conversationCount);
                    } else {
                        // Without filters the total is already set from the index count, so only
                        // this conversation's index count is computed, using a copy of the
                        // parameters restricted to it.
                        V2NIMMessageSearchExParams.V2NIMMessageSearchExParamsBuilder builder = duplicatedBuilder(params)
                                .withConversationId(conversationId);
                        conversationCount = searcher.count(buildSessionQueryV2(builder.build(), sessionOrPeerUpperTime, sessionOrPeerLowerTime));
                        NimLog.i(TAG, "querySession false true " + conversationId + " count= " + conversationCount);
                    }
                    NimLog.i(TAG, "querySession " + conversationId + " count= " + conversationCount);
                    QueryResultV2Item itemResult = new QueryResultV2Item(conversationId, dbList);
                    itemResult.setCount(conversationCount);
                    tempList.add(itemResult);
                } else {
                    // LinkedHashMap keeps conversations in the order their first message appears
                    // in dbList.
                    Map<String, QueryResultV2Item> queryItems = new LinkedHashMap<>();
                    for (V2NIMMessageImpl message : dbList) {
                        String conversationId = message.getConversationId();
                        QueryResultV2Item item = queryItems.get(conversationId);
                        if (item == null) {
                            item = new QueryResultV2Item(conversationId, new ArrayList<V2NIMMessageImpl>());
                            queryItems.put(conversationId, item);
                        }
                        item.getMessages().add(message);
                    }
                    for (String conversationId : queryItems.keySet()) {
                        QueryResultV2Item item = queryItems.get(conversationId);

                        if (item != null) {
                            int conversationCount;
                            if (!CollectionUtil.isEmpty(params.getSenderAccountIds()) ||
                                    !CollectionUtil.isEmpty(params.getMessageTypes()) ||
                                    !CollectionUtil.isEmpty(params.getMessageSubtypes())) {
                                // With filters, every message in dbList was also put into this
                                // map, so each conversation seen here has a non-null list.
                                List<V2NIMMessageImpl> messages = conversationId2MessagesMap.get(conversationId);
                                conversationCount = messages.size();
                                count += conversationCount;
                                NimLog.i(TAG, "querySession true false " + conversationId + " count= " + conversationCount);
                            } else {
                                V2NIMMessageSearchExParams.V2NIMMessageSearchExParamsBuilder builder = duplicatedBuilder(params)
                                        .withConversationId(conversationId);
                                conversationCount = searcher.count(buildSessionQueryV2(builder.build(), sessionOrPeerUpperTime, sessionOrPeerLowerTime));
                                NimLog.i(TAG, "querySession true true " + conversationId + " count= " + conversationCount);
                            }
                            item.setCount(conversationCount);
                        }
                    }

                    // Items carry at most limit messages in total, while their counts can be
                    // larger.
                    tempList.addAll(queryItems.values());
                }

                if (dbList.size() > 0) {
                    V2NIMMessageImpl lastMessage = dbList.get(dbList.size() - 1);
                    // The ScoreDoc map is keyed by record dataid, and those dataids were the ids
                    // used to load the messages. This lookup by getMessageId() therefore expects
                    // the two to be the same number. When no message comes back, the cursor is
                    // cleared, so no later call continues from another query's position.
                    lastScoreDoc = new Pair<>(lastMessage.getMessageId(), dataIdToScoreDocMap.get(lastMessage.getMessageId()));
                } else {
                    lastScoreDoc = new Pair<>(-1L, null);
                }
            }
        } catch (ParseException e) {
            NimLog.e(TAG, "querySession ParseException", e);
        } catch (IOException e) {
            NimLog.e(TAG, "querySession IOException", e);
        } catch (Throwable e) {
            NimLog.e(TAG, "querySession Exception", e);
        } finally {
            try {
                searchManager.release(searcher);
            } catch (Throwable e) {
                NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }

        // Returns the cursor's message id, or -1 when the page was empty. If no searcher was
        // available or an exception happened before the cursor was updated, the cursor from the
        // previous call is kept and its id is returned.
        return new QueryResultV2(count, tempList, lastScoreDoc.first);
    }

    /**
     * True only when every character is an ASCII letter. For example, "abc" gives true, while
     * "ab1" and "é" give false.
     */
    public boolean isEnglishString(String str) {
        String checkStrRegex = "^[a-zA-Z]*$";
        return str.matches(checkStrRegex);
    }

    /**
     * Copies every search parameter into a new builder so one value, here the conversation id, can
     * be overridden for a count query without touching the caller's parameters.
     */
    private static V2NIMMessageSearchExParams.V2NIMMessageSearchExParamsBuilder duplicatedBuilder(V2NIMMessageSearchExParams param) {
        return V2NIMMessageSearchExParams.V2NIMMessageSearchExParamsBuilder.builder()
                .withConversationId(param.getConversationId())
                .withKeywordList(param.getKeywordList())
                .withKeywordMatchType(param.getKeywordMatchType())
                .withSenderAccountIds(param.getSenderAccountIds())
                .withMessageTypes(param.getMessageTypes())
                .withMessageSubtypes(param.getMessageSubtypes())
                .withSearchStartTime(param.getSearchStartTime())
                .withSearchTimePeriod(param.getSearchTimePeriod())
                .withLimit(param.getLimit())
                .withSearchDirection(param.getDirection())
                .withSearchStrategy(param.getStrategy())
                .withPageToken(param.getPageToken());
    }

    /**
     * The conversation id, when present, is turned into the index's record id form and added as a
     * FILTER, so it restricts hits without affecting scoring. The type is always the message type,
     * and the time range is inclusive at both ends. Each keyword becomes a nested query whose
     * tokens are all required.
     */
    private BooleanQuery buildSessionQueryV2(V2NIMMessageSearchExParams params, long sessionOrPeerUpperTime, long sessionOrPeerLowerTime) throws ParseException {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        if (!TextUtils.isEmpty(params.getConversationId())) {
            V2NIMConversationType type = V2NIMConversationIdUtil.conversationType(params.getConversationId());
            String id = V2NIMConversationIdUtil.conversationTargetId(params.getConversationId());
            String recordId = MsgIndexHelper.toNIMRecordId(V2MessageModelConverter.toV1SessionTypeEnum(type), id);
            Query idQuery = new TermQuery(new Term(LuceneDocFieldName.ID, recordId));
            builder.add(idQuery, BooleanClause.Occur.FILTER);
        }

        Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(65536L).toString()));
        builder.add(typeQuery, BooleanClause.Occur.FILTER);

        Query timeQuery = NumericRangeQuery.newLongRange(LuceneDocFieldName.TIME, sessionOrPeerLowerTime, sessionOrPeerUpperTime, true, true);
        builder.add(timeQuery, BooleanClause.Occur.MUST);

        List<String> keywordList = params.getKeywordList();
        if (keywordList != null && !keywordList.isEmpty()) {
            BooleanQuery.Builder keywordsBuilder = new BooleanQuery.Builder();
            // With one keyword, or with the ADD match type, every keyword clause is MUST, so all
            // keywords must match. Otherwise they are SHOULD, and because the nested query holds
            // only SHOULD clauses, at least one keyword must match.
            boolean single = keywordList.size() == 1;
            BooleanClause.Occur keywordsOccur;
            if (single) {
                keywordsOccur = BooleanClause.Occur.MUST;
            } else {
                if (params.getKeywordMatchType() == V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD) {
                    keywordsOccur = BooleanClause.Occur.MUST;
                } else {
                    keywordsOccur = BooleanClause.Occur.SHOULD;
                }

            }
            for (String keyword : keywordList) {
                BooleanQuery.Builder keywordBuilder = new BooleanQuery.Builder();
                List<Pair<String, Boolean>> tokens = NIMTokenizer.getInstance().getTokens(keyword);
                for (Pair<String, Boolean> pair : tokens) {
                    // The tokenizer's flag chooses the form: true builds an exact character
                    // phrase, and false builds a prefix match on the content field.
                    if (pair.second) {
                        PhraseQuery q = buildPhraseQuery(pair.first);
                        keywordBuilder.add(q, BooleanClause.Occur.MUST);
                    } else {
                        PrefixQuery q = new PrefixQuery(new Term(LuceneDocFieldName.CONTENT, pair.first));
                        keywordBuilder.add(q, BooleanClause.Occur.MUST);
                    }
                }
                BooleanQuery keywordQuery = keywordBuilder.build();
                keywordsBuilder.add(keywordQuery, keywordsOccur);
            }
            BooleanQuery keywordsQuery = keywordsBuilder.build();
            builder.add(keywordsQuery, BooleanClause.Occur.MUST);
        }

        return builder.build();
    }

    /**
     * Pages are 1-based, and page 0 or less is treated as page 1. The anchor for the requested
     * page is found by re-running the search over all earlier pages. Returns null when no searcher
     * is available or the search fails.
     */
    public synchronized List<NIMIndexRecord> querySessionPage(long type, String keyword, String id, int page, int limit) {
        if (page <= 0) {
            page = 1;
        }
        if (limit <= 0) {
            limit = QUERY_MAX_LIMIT;
        }
        List<NIMIndexRecord> list = null;
        Sort sort = buildSessionQuerySort();
        IndexSearcher searcher = getSearcher();
        try {
            NimLog.d(TAG, "querySessionPage keyword=" + keyword + ", pageIndex=" + page + ", pageSize=" + limit);
            BooleanQuery query = buildSessionQuery(type, keyword, id);
            // When getSearcher returns null, page 1 still works because no search is needed, but
            // later pages reach a search call on the null searcher.
            ScoreDoc after = getLastScoreDoc(page, limit, query, sort, searcher);
            if (searcher != null) {
                TopDocs docs = searcher.searchAfter(after, query, limit, sort, DO_SCORE, DO_MAX_SCORE);
                list = buildQueryResult(docs, searcher);
            }
        } catch (ParseException e) {
            NimLog.e(TAG, "querySessionPage parse error", e);
        } catch (IOException e) {
            NimLog.e(TAG, "querySessionPage error", e);
        } finally {
            try {
                searchManager.release(searcher);
            } catch (IOException e) {
                NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * anchor.doc must hold the ScoreDoc of a record from an earlier result of the same query. A
     * null anchor, or one without a doc, returns the first page.
     */
    public synchronized List<NIMIndexRecord> querySessionNextPage(long type, String keyword, String id, NIMIndexRecord anchor, int limit) {
        if (limit <= 0) {
            limit = QUERY_MAX_LIMIT;
        }
        List<NIMIndexRecord> list = null;
        Sort sort = buildSessionQuerySort();
        ScoreDoc doc = anchor != null && anchor.doc != null ? (ScoreDoc) anchor.doc : null;
        IndexSearcher searcher = getSearcher();
        try {
            NimLog.d(TAG, "querySessionNextPage" + " keyword=" + keyword);
            BooleanQuery query = buildSessionQuery(type, keyword, id);
            if (searcher != null) {
                TopDocs docs = searcher.searchAfter(doc, query, limit, sort, DO_SCORE, DO_MAX_SCORE);
                list = buildQueryResult(docs, searcher);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            NimLog.e(TAG, "querySessionNextPage parse error", e);
        } catch (IOException e) {
            e.printStackTrace();
            NimLog.e(TAG, "querySessionNextPage error", e);
        } finally {
            try {
                searchManager.release(searcher);
            } catch (IOException e) {
                NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
            }
        }
        return list;
    }

    /**
     * Asks for Integer.MAX_VALUE rows only to read totalHits. Returns 0 on failure, and logging
     * happens only when logcat output is enabled.
     */
    public synchronized int querySessionMatchCount(long type, String keyword, String id) {
        int count = 0;
        IndexSearcher searcher = getSearcher();
        try {
            BooleanQuery query = buildSessionQuery(type, keyword, id);
            if (searcher != null) {
                TopDocs docs = searcher.search(query, Integer.MAX_VALUE);
                count = docs.totalHits;
                if (LogDesensitizationConfigHelper.printToLogcat()) {
                    Log.i(TAG, "total match count=" + docs.totalHits);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            if (LogDesensitizationConfigHelper.printToLogcat()) {
                NimLog.e(TAG, "querySessionMatchCount parse error", e);
            }
        } catch (IOException e) {
            if (LogDesensitizationConfigHelper.printToLogcat()) {
                NimLog.e(TAG, "querySessionMatchCount error", e);
            }
        } finally {
            try {
                searchManager.release(searcher);
            } catch (IOException e) {
                if (LogDesensitizationConfigHelper.printToLogcat()) {
                    NimLog.e(TAG, "searchManager release error, e=" + e.getMessage(), e);
                }
            }
        }
        return count;
    }

    /**
     * Ceiling division of the match count by limit. For example, 25 matches with limit 10 give 3
     * pages, 20 give 2, and 0 give 0. A limit of 0 or less becomes Integer.MAX_VALUE, giving 1
     * page whenever anything matches.
     */
    public synchronized int querySessionPageCount(long type, String keyword, String id, int limit) {
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }
        int total = querySessionMatchCount(type, keyword, id);
        return (total % limit == 0) ? total / limit : total / limit + 1;
    }

    /**
     * Returns the last hit of the page before the requested one, to be used with searchAfter. For
     * example, page 3 with limit 10 searches the top 20 and returns scoreDocs[19], so the next
     * search yields hits 21 to 30.
     */
    private ScoreDoc getLastScoreDoc(int page, int limit, BooleanQuery query, Sort sort, IndexSearcher searcher) throws IOException {
        if (page == 1) {
            return null;
        }
        int realLimit = limit * (page - 1);
        TopDocs docs = searcher.search(query, realLimit, sort, DO_SCORE, DO_MAX_SCORE);
        // If fewer hits exist than the earlier pages would hold, the anchor becomes the final hit,
        // and the following searchAfter returns an empty page.
        if (realLimit > docs.totalHits) {
            realLimit = docs.totalHits;
        }
        // 没有匹配结果时不存在上一页的最后一条
        if (realLimit <= 0) {
            return null;
        }
        return docs.scoreDocs[realLimit - 1];
    }

    /**
     * Shared by the V1 queries. The session id, when not null, and the type are FILTER clauses.
     * Each keyword token becomes a MUST clause, so every token must be found. A null id searches
     * all sessions of the type.
     */
    private BooleanQuery buildSessionQuery(long type, String keyword, String id) throws ParseException {
        keyword = keyword.trim();

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        if (id != null) {
            Query idQuery = new TermQuery(new Term(LuceneDocFieldName.ID, id));
            builder.add(idQuery, BooleanClause.Occur.FILTER);
        }
        Query typeQuery = new TermQuery(new Term(LuceneDocFieldName.TYPE, Long.valueOf(type).toString()));
        builder.add(typeQuery, BooleanClause.Occur.FILTER);

        List<Pair<String, Boolean>> tokens = NIMTokenizer.getInstance().getTokens(keyword);
        for (Pair<String, Boolean> pair : tokens) {
            if (pair.second) {
                PhraseQuery q = buildPhraseQuery(pair.first);
                builder.add(q, BooleanClause.Occur.MUST);
            } else {
                PrefixQuery q = new PrefixQuery(new Term(LuceneDocFieldName.CONTENT, pair.first));
                builder.add(q, BooleanClause.Occur.MUST);
            }
        }
        return builder.build();
    }

    private Sort buildSessionQuerySort() {
        // Reverse order on the long TIME field puts the newest records first; all query methods
        // use this one sort.
        return new Sort(new SortField(LuceneDocFieldName.TIME, SortField.Type.LONG, true));
    }

    /**
     * Keeps hit order. Returns null only when topDocs is null, and an empty list when there are no
     * hits.
     */
    private List<NIMIndexRecord> buildQueryResult(final TopDocs topDocs, final IndexSearcher searcher) throws IOException {
        List<NIMIndexRecord> list = null;
        if (topDocs != null) {
            list = new ArrayList<>(topDocs.scoreDocs.length);
            for (ScoreDoc score : topDocs.scoreDocs) {
                list.add(LuceneDocConverter.buildRecord(searcher.doc(score.doc), score));
            }
        }
        return list;
    }

    /**
     * One term per character, in order, with slop 0, so the characters must sit at consecutive
     * positions. For example, "ab" requires the term "a" directly followed by "b" in the content
     * field.
     */
    private PhraseQuery buildPhraseQuery(String token) {
        PhraseQuery.Builder phraseQB = new PhraseQuery.Builder();
        phraseQB.setSlop(0);
        for (int i = 0; i < token.length(); i++) {
            phraseQB.add(new Term(LuceneDocFieldName.CONTENT, "" + token.charAt(i)));
        }
        return phraseQB.build();
    }

    /**
     * Used by the index writer. It splits text only at whitespace and does not change letter case.
     */
    private Analyzer getAnalyzer() {
        return new WhitespaceAnalyzer();
    }

    /**
     * Result of querySessionV2. lastMessageId is the cursor id to pass back for the next page, or
     * -1 when there is none.
     */
    public static class QueryResultV2 {
        private final int count;
        private final List<QueryResultV2Item> items;
        private final long lastMessageId;

        public QueryResultV2(int count, List<QueryResultV2Item> items, long lastMessageId) {
            this.count = count;
            this.items = items;
            this.lastMessageId = lastMessageId;
        }

        public int getCount() {
            return count;
        }

        public List<QueryResultV2Item> getItems() {
            return items;
        }

        public long getLastMessageId() {
            return lastMessageId;
        }
    }

    /**
     * One conversation's share of a V2 result. count is set after construction and can exceed the
     * number of messages, because messages are capped at the page limit while count covers every
     * match.
     */
    public static class QueryResultV2Item {
        private final String conversationId;
        private final List<V2NIMMessageImpl> messages;
        /**
         * Stays 0 until setCount is called.
         */
        private int count;

        public QueryResultV2Item(String conversationId, List<V2NIMMessageImpl> messages) {
            this.conversationId = conversationId;
            this.messages = messages;
        }

        public String getConversationId() {
            return conversationId;
        }

        public List<V2NIMMessageImpl> getMessages() {
            return messages;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
