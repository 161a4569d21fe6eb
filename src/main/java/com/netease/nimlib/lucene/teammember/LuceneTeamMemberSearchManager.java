/*
 * Keeps an on-disk Lucene index of team members, one document per account and team nickname pair,
 * and runs keyword searches against it. The lazily created singleton opens the index directory, an
 * IndexWriter, a TrackingIndexWriter over it and a SearcherManager built from that writer, then
 * starts one HandlerThread. Public write methods only post messages to WriteHandler, and
 * handleMessage runs the matching do* method on that thread, so index changes happen one at a time
 * in posting order. Searches run synchronously on the caller's thread: they refresh and acquire a
 * searcher, build a nested BooleanQuery from the tokenized keywords, sort by score and convert
 * hits to records up to the requested limit. releaseInstance must come last: it drains and joins
 * the writer thread before committing and closing the index.
 */
package com.netease.nimlib.lucene.teammember;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.teammember.index.TeamMemberDocConverter;
import com.netease.nimlib.lucene.teammember.model.TeamMemberSearchRecord;
import com.netease.nimlib.lucene.teammember.params.TeamMemberSearchParams;
import com.netease.nimlib.lucene.utils.PinyinUtils;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.search.highlight.NIMTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TrackingIndexWriter;
import java.nio.file.Paths;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * 群成员 Lucene 增量索引管理器
 *
 * <p>职责：
 * <ul>
 *   <li>按 (accountId, teamNick) 唯一主键更新索引文档</li>
 *   <li>按账号删除索引文档</li>
 *   <li>根据给定群成员集合重建某个账号的索引文档</li>
 *   <li>按关键字同步检索群成员</li>
 * </ul>
 *
 * <p>所有写操作都在单独的写线程上串行执行。
 */
public final class LuceneTeamMemberSearchManager {


    /**
     * Also used as the name of the writer HandlerThread.
     */
    private static final String TAG = "LuceneTeamMemberSearchManager";

    /**
     * Passed to IndexSearcher.search so each ScoreDoc carries its score even though results are
     * sorted through a Sort; DO_MAX_SCORE false skips computing the maximum score, which nothing
     * here reads.
     */
    private static final boolean DO_SCORE = true;
    private static final boolean DO_MAX_SCORE = false;

    /**
     * 单次最多查询条数。
     */
    public static final int MAX_QUERY_LIMIT = 10000;

    /**
     * Read and written only inside the synchronized static getInstance and releaseInstance, so
     * both are guarded by the class lock.
     */
    private static LuceneTeamMemberSearchManager instance;

    /**
     * Read once at construction; an instance created after releaseInstance reads it again and
     * reopens the index at that path.
     */
    private final String indexPath;

    /**
     * Lucene 索引目录
     */
    private Directory dir;

    /**
     * 底层 IndexWriter
     */
    private IndexWriter writer;

    /**
     * 包装底层 IndexWriter 的写入器，所有增删改都经由它执行。
     */
    private TrackingIndexWriter trackingWriter;

    /**
     * 搜索器管理器
     */
    private ReferenceManager<IndexSearcher> searchManager;

    /**
     * 群成员索引写入线程
     */
    private WriteHandler writeHandler;

    /**
     * The index is opened before the writer thread starts. If initLuceneIndex throws, the
     * exception is logged, the fields it sets stay null, and the writer thread is started anyway.
     */
    private LuceneTeamMemberSearchManager() {
        this.indexPath = LuceneTeamMemberIndexConfig.getLuceneIndexPath();
        initLuceneIndex();
        initWriteHandler();
    }

    private void destroy() {
        // Stops the writer thread before closing the index. quitSafely lets messages that are
        // already due finish, and closeWriteHandler waits for them.
        closeWriteHandler();
        // close commits after the writer thread has been joined, so the final commit follows the
        // last handled write.
        close();
    }

    /**
     * 获取单例，初始化索引资源并启动写线程
     */
    public synchronized static LuceneTeamMemberSearchManager getInstance() {
        // Because the method is synchronized, concurrent first callers all receive the same
        // instance.
        if (instance == null) {
            instance = new LuceneTeamMemberSearchManager();
            NimLog.i(TAG, "create LuceneTeamMemberSearchManager instance");
        }
        return instance;
    }

    /**
     * 销毁单例，停止写线程并关闭索引资源
     */
    public synchronized static void releaseInstance() {
        // After this, the next getInstance builds a new instance with a freshly opened index and a
        // new writer thread.
        if (instance != null) {
            instance.destroy();
            instance = null;
            NimLog.i(TAG, "destroy LuceneTeamMemberSearchManager instance");
        }
    }

    private void initLuceneIndex() {
        try {
            // IndexWriterConfig defaults to CREATE_OR_APPEND, so an index already at this path is
            // reopened rather than replaced.
            dir = FSDirectory.open(Paths.get(indexPath));

            // The analyzer splits any tokenized field of an added document on whitespace only; it
            // does no lowercasing or stemming.
            IndexWriterConfig config = new IndexWriterConfig(getAnalyzer());
            writer = new IndexWriter(dir, config);

            // IndexWriter + TrackingIndexWriter + SearcherFactory -> SearcherManager
            trackingWriter = new TrackingIndexWriter(writer);
            SearcherFactory searcherFactory = new SearcherFactory();
            // applyAllDeletes is true, so a refreshed searcher leaves out documents removed by
            // deleteDocuments or replaced by updateDocument, even before a commit.
            searchManager = new SearcherManager(writer, true, searcherFactory);

            NimLog.d(TAG, "initLuceneIndex success, path=" + indexPath);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so any field opened before the failure
            // keeps its value.
            NimLog.e(TAG, "initLuceneIndex error", e);
        }
    }

    /**
     * A new analyzer is created on each call; initLuceneIndex is the only caller.
     */
    private Analyzer getAnalyzer() {
        // 对于 account 和 team nick，按空白切分即可。
        return new WhitespaceAnalyzer();
    }

    /**
     * The writer commits pending changes before it closes. An exception at any step skips the
     * remaining closes and is only logged.
     */
    private void close() {
        try {
            if (writer != null) {
                writer.commit();
                writer.close();
            }
            if (dir != null) {
                dir.close();
            }
            if (searchManager != null) {
                searchManager.close();
            }
            NimLog.d(TAG, "close lucene index success");
        } catch (Exception e) {
            NimLog.e(TAG, "close lucene index error", e);
        }
    }

    /**
     * 按照给定条件同步查询命中索引的群成员集合。
     *
     * <p>说明：
     * <ul>
     *   <li>{@link V2NIMSearchKeywordMathType#V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR}：
     *   任意关键字匹配即可
     *   </li>
     *   <li>其他匹配类型：所有关键字都必须匹配
     *   </li>
     * </ul>
     *
     * @param params 本地检索参数
     * @return 按分数降序排列的检索记录列表；参数无效时返回空列表
     */
    public List<TeamMemberSearchRecord> searchTeamMembers(TeamMemberSearchParams params) {
        // Validity is checked again in buildSearchQuery. A null params is logged and returns an
        // empty list.
        if (params == null || !params.isValid()) {
            NimLog.i(TAG, "Invalid search params: " + params);
            return new ArrayList<>();
        }

        return searchAccountIds(params);
    }

    /**
     * 执行同步检索，最多取 {@link #MAX_QUERY_LIMIT} 条命中文档，
     * 按分数顺序收集有效记录，达到 limit 后停止。
     * 出错时返回已收集到的记录。
     */
    private List<TeamMemberSearchRecord> searchAccountIds(TeamMemberSearchParams params) {
        List<TeamMemberSearchRecord> recordList = new ArrayList<>();
        // Declared outside the try so the finally block can release it. It stays null when
        // getSearcher fails, and releaseSearcher ignores null.
        IndexSearcher searcher = null;

        try {
            searcher = getSearcher();
            if (searcher == null) {
                NimLog.i(TAG, "searchAccountIds: searcher is null");
                return recordList;
            }

            BooleanQuery query = buildSearchQuery(params);
            Sort sort = buildSearchSort();

            // Up to MAX_QUERY_LIMIT hits are fetched whatever the requested limit, because hits
            // that fail conversion or isValid are dropped below. For example, with limit 20 and 5
            // invalid documents among the top 25 hits, the loop still collects 20 records.
            TopDocs topDocs = searcher.search(
                    query,
                    LuceneTeamMemberSearchManager.MAX_QUERY_LIMIT,
                    sort,
                    DO_SCORE,
                    DO_MAX_SCORE
            );

            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                TeamMemberSearchRecord record = TeamMemberDocConverter.buildRecord(doc, scoreDoc);

                // A null or invalid record is skipped and does not count toward the limit.
                if (record != null && record.isValid()) {
                    recordList.add(record);
                    // The size is checked only after an add, so a limit of 0 or less still returns
                    // one record: the first valid record makes size 1, 1 >= 0, and the loop
                    // breaks.
                    if (recordList.size() >= params.getLimit()) {
                        break;
                    }
                }
            }

            NimLog.i(TAG, "searchAccountIds keywords=" + params.getKeywordsString()
                    + " matchType=" + params.getKeywordMatchType()
                    + " rawResults=" + scoreDocs.length
                    + " dedupedResults=" + recordList.size());

            return recordList;
        } catch (Exception e) {
            NimLog.e(TAG, "searchAccountIds error", e);
            return recordList;
        } finally {
            // Runs on every path, including exceptions, so each acquire in getSearcher is matched
            // by one release.
            releaseSearcher(searcher);
        }
    }

    /**
     * 构建 Lucene 检索 Query。
     *
     * <p>OR 匹配类型走 {@link #buildOrQuery}，其余走 {@link #buildAndQuery}。
     *
     * @param params 检索参数。
     * @return 根 BooleanQuery；参数无效时为空查询
     */
    private BooleanQuery buildSearchQuery(TeamMemberSearchParams params) {
        // A BooleanQuery with no clauses matches no documents, so returning the empty build yields
        // no results.
        BooleanQuery.Builder rootBuilder = new BooleanQuery.Builder();
        if (!params.isValid()) {
            NimLog.w(TAG, "Invalid search params: keywordList=" + params.getKeywordList() + " searchAccountId=" + params.isSearchAccountId()
                    + " searchTeamNick=" + params.isSearchTeamNick());
            return rootBuilder.build();
        }

        List<String> keywordList = params.getKeywordList();
        // Only the OR constant picks buildOrQuery. Every other value, including null, builds the
        // AND form.
        if (params.getKeywordMatchType() == V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR) {
            buildOrQuery(rootBuilder, keywordList, params);
        } else {
            buildAndQuery(rootBuilder, keywordList, params);
        }
        return rootBuilder.build();
    }

    /**
     * 构建 OR 查询：+(关键字A OR 关键字B ...)。
     *
     * <p>每个关键字切分出的 token 之间是 MUST 关系，
     * 每个 token 在账号、群昵称、群昵称拼音字段上的各个条件之间是 SHOULD 关系。
     *
     * @param rootBuilder 根查询构建器
     * @param keywordList 关键字列表
     * @param params      检索参数
     */
    private void buildOrQuery(BooleanQuery.Builder rootBuilder, List<String> keywordList, TeamMemberSearchParams params) {
        // The resulting tree is root MUST( SHOULD keyword1, SHOULD keyword2 ... ). Each keyword is
        // MUST over its tokens, and each token is SHOULD over field clauses. For keywords A
        // (tokens a1, a2) and B (token b1), a document matches if it satisfies both a1 and a2, or
        // satisfies b1.
        BooleanQuery.Builder orBuilder = new BooleanQuery.Builder();
        // 关键字之间是 SHOULD，整体作为一个 MUST 子句挂到根查询上
        for (String keyword : keywordList) {
            // Null and blank keywords add nothing. If every keyword is skipped, orQuery stays
            // empty, nothing is added to the root, and the search matches nothing.
            if (keyword == null || keyword.trim().isEmpty()) {
                continue;
            }
            // 每个 token 附带一个标记：true 表示按短语匹配，false 表示按前缀匹配
            List<Pair<String, Boolean>> tokenList = NIMTokenizer.getInstance().getTokens(keyword.trim());

            // 同一关键字内的 token 之间是 MUST
            BooleanQuery.Builder singleKeywordBuilder = new BooleanQuery.Builder();
            for (Pair<String, Boolean> tokenPair : tokenList) {
                String token = tokenPair.first;
                // A phrase-flagged token is matched character by character through
                // buildPhraseQuery; any other token is used whole as a term prefix.
                boolean isPhrase = tokenPair.second;
                BooleanQuery.Builder tokenBuilder = new BooleanQuery.Builder();

                // accountId：短语或前缀匹配
                if (params.isSearchAccountId()) {
                    if (isPhrase) {
                        tokenBuilder.add(buildPhraseQuery("search_account", token), BooleanClause.Occur.SHOULD);
                    } else {
                        // The whole token is one Term, so this matches only indexed account terms
                        // that start with the token text.
                        tokenBuilder.add(new PrefixQuery(new Term("search_account", token)), BooleanClause.Occur.SHOULD);
                    }
                }

                // 群昵称
                if (params.isSearchTeamNick()) {
                    if (isPhrase) {
                        PhraseQuery exactPhrase = buildPhraseQuery("search_team_nick", token);
                        // 短语命中给最高的相关性分数
                        exactPhrase.setBoost(3.0f);
                        tokenBuilder.add(exactPhrase, BooleanClause.Occur.SHOULD);
                    } else {
                        // 群昵称前缀
                        PrefixQuery prefix = new PrefixQuery(new Term("search_team_nick", token));
                        // Boost ladder for a token: nickname phrase 3.0, nickname prefix 2.5,
                        // pinyin prefix 2.0 when the token looks like pinyin, pinyin contains 1.5,
                        // and pinyin prefix 1.0 otherwise. Within the descending score sort, a hit
                        // on a higher rung tends to rank above a hit on a lower one.
                        prefix.setBoost(2.5f);
                        tokenBuilder.add(prefix, BooleanClause.Occur.SHOULD);

                        // 是否是拼音查询
                        if (PinyinUtils.isPinyinQuery(token)) {
                            // 群昵称拼音前缀
                            PrefixQuery pinyinPrefix = new PrefixQuery(new Term("search_team_nick_pinyin", token));
                            pinyinPrefix.setBoost(2.0f);
                            tokenBuilder.add(pinyinPrefix, BooleanClause.Occur.SHOULD);

                            // 2~6 个字符的拼音额外做包含匹配
                            if (token.length() >= 2 && token.length() <= 6) {
                                WildcardQuery wildcard = new WildcardQuery(new Term("search_team_nick_pinyin", "*" + token + "*"));
                                wildcard.setBoost(1.5f);
                                tokenBuilder.add(wildcard, BooleanClause.Occur.SHOULD);
                            }
                        } else {
                            // A token not recognised as pinyin is still tried against the pinyin
                            // field, at the lowest boost.
                            PrefixQuery pinyinPrefix = new PrefixQuery(new Term("search_team_nick_pinyin", token));
                            pinyinPrefix.setBoost(1.0f);
                            tokenBuilder.add(pinyinPrefix, BooleanClause.Occur.SHOULD);
                        }
                    }
                }

                // 该 token 的各字段条件满足其一即可
                BooleanQuery tokenQuery = tokenBuilder.build();
                // When neither search flag is set, tokenBuilder has no clauses. Adding that empty
                // query as MUST would make the whole keyword match nothing, so it is left out.
                if (!tokenQuery.clauses().isEmpty()) {
                    singleKeywordBuilder.add(tokenQuery, BooleanClause.Occur.MUST);
                }
            }

            //+()+()
            BooleanQuery singleKeywordQuery = singleKeywordBuilder.build();
            // Keywords with no usable token clauses are left out for the same reason, so they
            // cannot add an empty SHOULD branch.
            if (!singleKeywordQuery.clauses().isEmpty()) {
                orBuilder.add(singleKeywordQuery, BooleanClause.Occur.SHOULD);
            }
        }
        //+(()())
        BooleanQuery orQuery = orBuilder.build();
        // The OR group is attached as a single MUST so that at least one keyword branch has to
        // match; a lone SHOULD on the root would work the same, and the MUST keeps that rule
        // explicit.
        if (!orQuery.clauses().isEmpty()) {
            rootBuilder.add(orQuery, BooleanClause.Occur.MUST);
        }

    }

    /**
     * 构建 AND 查询：每个关键字作为一个 MUST 子句直接挂到根查询上。
     *
     * <p>每个关键字切分出的 token 之间是 MUST 关系，
     * 每个 token 在账号、群昵称、群昵称拼音字段上的各个条件之间是 SHOULD 关系。
     *
     * @param rootBuilder 根查询构建器
     * @param keywordList 关键字列表
     * @param params      检索参数
     */
    private void buildAndQuery(BooleanQuery.Builder rootBuilder, List<String> keywordList, TeamMemberSearchParams params) {
        // Each non-empty keyword becomes its own MUST on the root. For keywords ["zhang", "li"], a
        // document must match both.
        for (String keyword : keywordList) {
            if (keyword == null || keyword.trim().isEmpty()) {
                continue;
            }
            // The token clauses below are built exactly as in buildOrQuery, with the same fields,
            // boosts and pinyin rules; a change to one should be made to both.
            List<Pair<String, Boolean>> tokenList = NIMTokenizer.getInstance().getTokens(keyword.trim());

            BooleanQuery.Builder keywordBuilder = new BooleanQuery.Builder();
            for (Pair<String, Boolean> tokenPair : tokenList) {
                String token = tokenPair.first;
                boolean isPhrase = tokenPair.second;
                BooleanQuery.Builder tokenBuilder = new BooleanQuery.Builder();

                if (params.isSearchAccountId()) {
                    if (isPhrase) {
                        tokenBuilder.add(buildPhraseQuery("search_account", token), BooleanClause.Occur.SHOULD);
                    } else {
                        tokenBuilder.add(new PrefixQuery(new Term("search_account", token)), BooleanClause.Occur.SHOULD);
                    }
                }

                if (params.isSearchTeamNick()) {
                    if (isPhrase) {
                        PhraseQuery exactPhrase = buildPhraseQuery("search_team_nick", token);
                        exactPhrase.setBoost(3.0f);
                        tokenBuilder.add(exactPhrase, BooleanClause.Occur.SHOULD);
                    } else {
                        PrefixQuery prefix = new PrefixQuery(new Term("search_team_nick", token));
                        prefix.setBoost(2.5f);
                        tokenBuilder.add(prefix, BooleanClause.Occur.SHOULD);
                        if (PinyinUtils.isPinyinQuery(token)) {
                            PrefixQuery pinyinPrefix = new PrefixQuery(new Term("search_team_nick_pinyin", token));
                            pinyinPrefix.setBoost(2.0f);
                            tokenBuilder.add(pinyinPrefix, BooleanClause.Occur.SHOULD);
                            if (token.length() >= 2 && token.length() <= 6) {
                                WildcardQuery wildcard = new WildcardQuery(new Term("search_team_nick_pinyin", "*" + token + "*"));
                                wildcard.setBoost(1.5f);
                                tokenBuilder.add(wildcard, BooleanClause.Occur.SHOULD);
                            }
                        } else {
                            PrefixQuery pinyinPrefix = new PrefixQuery(new Term("search_team_nick_pinyin", token));
                            pinyinPrefix.setBoost(1.0f);
                            tokenBuilder.add(pinyinPrefix, BooleanClause.Occur.SHOULD);
                        }
                    }
                }

                // Empty token queries are skipped here too, because an empty MUST clause would
                // match nothing.
                BooleanQuery tokenQuery = tokenBuilder.build();
                if (!tokenQuery.clauses().isEmpty()) {
                    keywordBuilder.add(tokenQuery, BooleanClause.Occur.MUST);
                }
            }

            BooleanQuery keywordQuery = keywordBuilder.build();
            if (!keywordQuery.clauses().isEmpty()) {
                // If every keyword is skipped, the root stays empty and the search returns
                // nothing.
                rootBuilder.add(keywordQuery, BooleanClause.Occur.MUST);
            }
        }
    }

    /**
     * 构建检索结果的排序规则：按相关性分数倒序排序。
     * @return 按分数排序的 Sort
     */
    private Sort buildSearchSort() {
        // FIELD_SCORE orders by descending relevance score.
        return new Sort(SortField.FIELD_SCORE);
    }

    /**
     * 将 token 按单个字符拆成连续的短语查询（slop = 0）。
     * @param field 字段名
     * @param token 待匹配的文本
     * @return PhraseQuery(field,[chars])
     */
    private PhraseQuery buildPhraseQuery(String field, String token) {
        // For token "abc", this adds terms "a", "b" and "c" at consecutive positions with slop 0.
        // It matches only a field that holds those single-character terms directly next to each
        // other, in that order.
        PhraseQuery.Builder builder = new PhraseQuery.Builder();
        builder.setSlop(0);
        for (int i = 0; i < token.length(); i++) {
            builder.add(new Term(field, String.valueOf(token.charAt(i))));
        }
        return builder.build();
    }

    /**
     * Returns null after a failure, and searchAccountIds returns an empty list in that case.
     */
    private IndexSearcher getSearcher() {
        IndexSearcher searcher = null;
        try {
            // 查询前尝试刷新，以便看到最新写入的索引。
            searchManager.maybeRefresh();
            // acquire() 增加引用计数，查询结束后需通过 releaseSearcher 释放。
            searcher = searchManager.acquire();
        } catch (Exception e) {
            NimLog.e(TAG, "getSearcher error", e);
        }

        if (searcher == null) {
            NimLog.e(TAG, "getSearcher return null");
        }

        return searcher;
    }

    /**
     * Called only with searchers from getSearcher. Releasing the same searcher twice would
     * decrement its reference count twice.
     */
    private void releaseSearcher(IndexSearcher searcher) {
        try {
            if (searcher != null) {
                searchManager.release(searcher);
            }
        } catch (Exception e) {
            NimLog.e(TAG, "releaseSearcher error", e);
        }
    }

    // ----------------------------------------------------------------
    //  写入线程控制
    // ----------------------------------------------------------------

    /**
     * 单条群成员索引增量更新
     *
     * <p>底层会按 (accountId, teamNick) 唯一主键做文档更新。
     */
    public final void updateTeamMemberIndex(V2NIMTeamMember teamMember) {
        // The field is copied to a local so the null check and the call use the same reference
        // even if closeWriteHandler clears the field in between.
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        // Only posts a message and returns before the index changes. A search issued right after
        // may not see the update until the writer thread has handled it.
        handler.updateTeamMemberIndexTask(teamMember);
    }

    /**
     * 批量群成员索引增量更新
     *
     * <p>底层会逐条按 (accountId, teamNick) 唯一主键更新索引记录，
     * 自动去重重复的 accountId + teamNick 组合（保留最后一次）。
     */
    public final void batchUpdateTeamMemberIndex(List<V2NIMTeamMember> teamMembers) {
        // The list reference itself is queued, not copied. The writer thread reads it later, so it
        // sees any changes the caller makes before the message is handled.
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        handler.batchUpdateTeamMemberIndexTask(teamMembers);
    }

    /**
     * 全量重建索引：清空后按 (accountId, teamNick) 唯一主键去重重建
     */
    public final void rebuildIndex(List<V2NIMTeamMember> teamMembers) {
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        // The whole list is queued as one message, so the clear and re-add happen in one
        // writer-thread step.
        handler.rebuildIndexTask(teamMembers);
    }

    /**
     * 删除该群成员账号的全部索引文档
     */
    public final void deleteTeamMemberIndex(V2NIMTeamMember teamMember) {
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        // Removes every document of the member's account, whatever its team nickname.
        handler.deleteTeamMemberIndexTask(teamMember);
    }

    /**
     * 清空全部索引记录
     */
    public final void clearAllIndex() {
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        // Queued behind any writes already posted, so those are applied first and then removed.
        handler.clearAllIndexTask();
    }

    /**
     * 按给定群成员列表重建指定账号的索引文档
     */
    public final void rebuildAccountIndex(String accountId, List<V2NIMTeamMember> allTeamMembers) {
        WriteHandler handler = writeHandler;
        if (handler == null) {
            return;
        }
        // The account id and list are packed into one message and handled together on the writer
        // thread.
        handler.rebuildAccountIndexTask(accountId, allTeamMembers);
    }

    // ----------------------------------------------------------------
    //  底层 CRUD 操作（全部走写线程串行执行）
    // ----------------------------------------------------------------

    /**
     * 提交索引变更。
     *
     * <p>写操作经由 {@link TrackingIndexWriter} 执行后，
     * 这里通过底层 writer 显式做一次 commit。
     */
    private void commit() {
        // The commit makes changes durable on disk. Searchers already see uncommitted changes
        // after maybeRefresh, because SearcherManager reads from the writer.
        try {
            if (writer != null) {
                writer.commit();
            }
        } catch (IOException e) {
            NimLog.e(TAG, "IndexWriter commit IOException", e);
        } catch (Exception e) {
            NimLog.e(TAG, "IndexWriter commit error", e);
        }
    }

    /**
     * 全量重建索引
     * <p>清空已有索引，然后按 (accountId, teamNick) 唯一主键去重后重新构建。</p>
     */
    private boolean doRebuildIndex(List<V2NIMTeamMember> allTeamMembers) {
        try {
            // 先清空历史数据
            trackingWriter.deleteAll();

            // 按主键去重后再写入
            Map<String, V2NIMTeamMember> uniqueMemberMap = new LinkedHashMap<>();
            for (V2NIMTeamMember teamMember : allTeamMembers) {
                // Members with an empty account are skipped; a null team nickname is passed on to
                // buildUniqueId as it is.
                if (teamMember == null || TextUtils.isEmpty(teamMember.getAccountId())) {
                    continue;
                }
                String uniqueId = TeamMemberDocConverter.buildUniqueId(teamMember.getAccountId(), teamMember.getTeamNick());
                uniqueMemberMap.put(uniqueId, teamMember);
            }

            int successCount = 0;
            for (V2NIMTeamMember teamMember : uniqueMemberMap.values()) {
                Document doc = TeamMemberDocConverter.buildDoc(teamMember.getAccountId(), teamMember.getTeamNick());
                if (doc != null) {
                    // addDocument is used because the index was just emptied, so no older copy
                    // needs replacing.
                    trackingWriter.addDocument(doc);
                    successCount++;
                }
            }

            // The deduped count also includes skipped null or empty-account members. With 10
            // inputs, 1 null and 2 repeats, there are 7 unique members and deduped=3.
            NimLog.d(TAG, "doRebuildIndex: success=" + successCount + "/" + uniqueMemberMap.size()
                + " originalMembers=" + allTeamMembers.size()
                + " deduped=" + (allTeamMembers.size() - uniqueMemberMap.size()));
            // An empty or fully skipped list returns false even though deleteAll has already
            // emptied the index.
            return successCount > 0;
        } catch (Exception e) {
            NimLog.e(TAG, "doRebuildIndex error", e);
            return false;
        } finally {
            commit();
        }
    }

    /**
     * 单条群成员索引更新/新增。
     *
     * <p>底层实现：
     * 1. 按 (accountId, teamNick) 生成唯一主键 Term；
     * 2. 通过 updateDocument 删掉旧文档再写入新文档。
     */
    private boolean doUpdateTeamMemberIndex(V2NIMTeamMember teamMember) {
        try {
            if (teamMember == null || TextUtils.isEmpty(teamMember.getAccountId())) {
                NimLog.i(TAG, "doUpdateTeamMemberIndex: invalid teamMember");
                return false;
            }

            String accountId = teamMember.getAccountId();
            String teamNick = teamMember.getTeamNick();
            Document doc = TeamMemberDocConverter.buildDoc(accountId, teamNick);
            if (doc == null) {
                return false;
            }

            // 按唯一主键替换文档。
            Term idTerm = TeamMemberDocConverter.buildUniqueIdTerm(accountId, teamNick);
            // updateDocument deletes every document containing idTerm and adds doc, and a
            // refreshed searcher sees both changes together.
            trackingWriter.updateDocument(idTerm, doc);
            NimLog.i(TAG, "Updated/Added record: accountId=" + accountId + " teamNick=" + teamNick);
            return true;
        } catch (Exception e) {
            NimLog.e(TAG, "doUpdateTeamMemberIndex error", e);
            return false;
        } finally {
            // The commit also runs on the early returns inside the try, even though nothing
            // changed on those paths.
            commit();
        }
    }

    /**
     * 批量群成员索引更新。
     *
     * <p>语义与单条更新一致，只是所有变更最后统一提交一次。</p>
     */
    private boolean doBatchUpdateTeamMemberIndex(List<V2NIMTeamMember> teamMembers) {
        try {
            // A null or empty list returns false; the finally block still commits.
            if (teamMembers == null || teamMembers.isEmpty()) {
                NimLog.i(TAG, "doBatchUpdateTeamMemberIndex: empty teamMembers");
                return false;
            }

            // 按主键去重，避免重复 updateDocument 同一条索引。
            Map<String, V2NIMTeamMember> uniqueMemberMap = new LinkedHashMap<>();
            int duplicateCount = 0;
            for (V2NIMTeamMember teamMember : teamMembers) {
                if (teamMember == null || TextUtils.isEmpty(teamMember.getAccountId())) {
                    continue;
                }
                String uniqueId = TeamMemberDocConverter.buildUniqueId(teamMember.getAccountId(), teamMember.getTeamNick());
                // Only repeats are counted, not skipped invalid members. Inputs A, A, null, B give
                // unique=2 and duplicateRemoved=1.
                if (uniqueMemberMap.containsKey(uniqueId)) {
                    duplicateCount++;
                }
                uniqueMemberMap.put(uniqueId, teamMember);
            }

            int successCount = 0;
            for (V2NIMTeamMember teamMember : uniqueMemberMap.values()) {
                String accountId = teamMember.getAccountId();
                String teamNick = teamMember.getTeamNick();
                Document doc = TeamMemberDocConverter.buildDoc(accountId, teamNick);
                if (doc == null) {
                    continue;
                }

                // updateDocument 本质是 delete + add。
                Term idTerm = TeamMemberDocConverter.buildUniqueIdTerm(accountId, teamNick);
                // Each unique key is replaced once, so the last member seen for a key wins.
                trackingWriter.updateDocument(idTerm, doc);
                successCount++;
            }

            NimLog.i(TAG, "doBatchUpdateTeamMemberIndex: input=" + teamMembers.size()
                + " unique=" + uniqueMemberMap.size()
                + " duplicateRemoved=" + duplicateCount
                + " processed=" + successCount);
            return successCount > 0;
        } catch (Exception e) {
            NimLog.e(TAG, "doBatchUpdateTeamMemberIndex error", e);
            return false;
        } finally {
            commit();
        }
    }

    /**
     * 单条群成员索引删除。
     * <p>底层按 account_id 字段做账号级删除。</p>
     */
    private boolean doDeleteTeamMemberIndex(V2NIMTeamMember teamMember) {
        // This check sits before the try, so a null member returns without the commit in finally.
        if (teamMember == null) {
            NimLog.i(TAG, "doDeleteTeamMemberIndex: invalid teamMember");
            return false;
        }
        try {
            String accountId = teamMember.getAccountId();
            if (TextUtils.isEmpty(accountId)) {
                NimLog.i(TAG, "doDeleteTeamMemberIndex: invalid accountId");
                return false;
            }

            // 删除该账号的全部文档。
            Term idTerm = new Term("account_id", accountId);
            trackingWriter.deleteDocuments(idTerm);
            return true;
        } catch (Exception e) {
            NimLog.e(TAG, "doDeleteTeamMemberIndex error", e);
            return false;
        } finally {
            commit();
        }
    }

    /**
     * 清空全部索引记录。
     */
    private boolean doClearAllIndex() {
        try {
            // deleteAll removes every document, and the commit in finally persists the now-empty
            // index.
            trackingWriter.deleteAll();
            return true;
        } catch (Exception e) {
            NimLog.e(TAG, "doClearAllIndex error", e);
            return false;
        } finally {
            commit();
        }
    }

    /**
     * 重建指定账号的所有搜索记录。
     *
     * <p>处理流程：
     * <ol>
     *   <li>删除该 accountId 下的所有旧索引记录</li>
     *   <li>从给定的群成员列表中过滤出该 accountId 的所有记录</li>
     *   <li>按 (accountId, teamNick) 唯一主键去重（保留最后一次）</li>
     *   <li>为每条去重后的记录重新创建索引文档</li>
     * </ol>
     *
     * @param accountId     待重建的账号 ID
     * @param allTeamMembers 包含该账号最新成员信息的群成员列表
     * @return {@code true} 表示至少成功重建了一条记录，{@code false} 表示未找到或重建失败
     */
    private boolean doRebuildAccountIndex(String accountId, List<V2NIMTeamMember> allTeamMembers) {
        try {
            // An empty account id returns before anything is deleted; the finally block still
            // commits.
            if (TextUtils.isEmpty(accountId)) {
                NimLog.i(TAG, "doRebuildAccountIndex: invalid accountId");
                return false;
            }

            // 删除该 accountId 的所有旧记录
            Term accountTerm = new Term("account_id", accountId);
            // A delete in Lucene applies only to documents added before it, so the documents added
            // below, under the same account, survive it.
            trackingWriter.deleteDocuments(accountTerm);

            // 过滤该账号的所有成员信息，按 (accountId, nick) 去重（保留最后一次）
            Map<String, V2NIMTeamMember> uniqueMemberMap = new LinkedHashMap<>();
            for (V2NIMTeamMember teamMember : allTeamMembers) {
                // The equals check keeps only this account's members; accountId is non-empty here,
                // so the call cannot hit a null receiver.
                if (teamMember == null || !accountId.equals(teamMember.getAccountId())) {
                    continue;
                }
                String uniqueId = TeamMemberDocConverter.buildUniqueId(accountId, teamMember.getTeamNick());
                uniqueMemberMap.put(uniqueId, teamMember);
            }

            // 为所有去重后的记录创建新文档
            int successCount = 0;
            for (V2NIMTeamMember teamMember : uniqueMemberMap.values()) {
                // accountId equals the member's own account, as filtered above.
                Document doc = TeamMemberDocConverter.buildDoc(accountId, teamMember.getTeamNick());
                if (doc != null) {
                    trackingWriter.addDocument(doc);
                    successCount++;
                }
            }

            NimLog.i(TAG, "doRebuildAccountIndex: accountId=" + accountId
                + " successCount=" + successCount
                + "/" + uniqueMemberMap.size()
                + " originalCount=" + allTeamMembers.size());
            // With no matching members, the old documents are still deleted and false is returned.
            return successCount > 0;
        } catch (Exception e) {
            NimLog.e(TAG, "doRebuildAccountIndex error", e);
            return false;
        } finally {
            commit();
        }
    }

    // ----------------------------------------------------------------
    //  写入线程实现
    // ----------------------------------------------------------------

    private synchronized void initWriteHandler() {
        // The guard means a second call never starts a second writer thread.
        if (writeHandler != null) {
            return;
        }
        // getLooper on the started HandlerThread blocks until its looper is ready, so the handler
        // below always has a live looper.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        writeHandler = new WriteHandler(handlerThread.getLooper());
    }

    private synchronized void closeWriteHandler() {
        try {
            if (writeHandler == null) {
                return;
            }
            // join waits for the handleMessage already running to finish, so close() never runs
            // while a do* method is still using the writer.
            writeHandler.getLooper().quitSafely();
            writeHandler.getLooper().getThread().join();
            // Clearing the field turns the public write entries (updateTeamMemberIndex and the
            // others) into no-ops after release.
            writeHandler = null;
        } catch (Exception e) {
            // The exception is only logged, and writeHandler keeps its value if quitting or
            // joining failed.
            NimLog.i(TAG, "closeWriteHandler error", e);
        }
    }

    /**
     * An inner, non-static class so handleMessage can call the outer do* methods. All messages run
     * on the single looper thread, so index writes never overlap.
     */
    private class WriteHandler extends Handler {

        /**
         * Each code fixes the type of msg.obj: a member list for 1 and 6, a member for 2 and 3,
         * nothing for 4, and an Object[] of account id and list for 5.
         */
        private static final int MSG_REBUILD_INDEX = 1;
        private static final int MSG_UPDATE_TEAM_MEMBER = 2;
        private static final int MSG_DELETE_TEAM_MEMBER = 3;
        private static final int MSG_CLEAR_ALL = 4;
        private static final int MSG_REBUILD_ACCOUNT = 5;
        private static final int MSG_BATCH_UPDATE_TEAM_MEMBER = 6;

        public WriteHandler(Looper looper) {
            super(looper);
        }

        void rebuildIndexTask(List<V2NIMTeamMember> teamMembers) {
            // Message.obtain takes a message from the platform's pool, and sendToTarget queues it
            // at the end of this handler's queue.
            Message msg = Message.obtain(this, MSG_REBUILD_INDEX, teamMembers);
            msg.sendToTarget();
        }

        void updateTeamMemberIndexTask(V2NIMTeamMember teamMember) {
            Message msg = Message.obtain(this, MSG_UPDATE_TEAM_MEMBER, teamMember);
            msg.sendToTarget();
        }

        void batchUpdateTeamMemberIndexTask(List<V2NIMTeamMember> teamMembers) {
            Message msg = Message.obtain(this, MSG_BATCH_UPDATE_TEAM_MEMBER, teamMembers);
            msg.sendToTarget();
        }

        void deleteTeamMemberIndexTask(V2NIMTeamMember teamMember) {
            Message msg = Message.obtain(this, MSG_DELETE_TEAM_MEMBER, teamMember);
            msg.sendToTarget();
        }

        void clearAllIndexTask() {
            Message msg = Message.obtain(this, MSG_CLEAR_ALL);
            msg.sendToTarget();
        }

        void rebuildAccountIndexTask(String accountId, List<V2NIMTeamMember> allTeamMembers) {
            // A Message carries one obj, so the two arguments are packed into an array, and
            // handleMessage unpacks them in the same order.
            Message msg = Message.obtain(this, MSG_REBUILD_ACCOUNT, new Object[]{accountId, allTeamMembers});
            msg.sendToTarget();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // The result is used only for logging; callers never receive it.
            boolean result;
            // A code with no matching case falls through the switch and is ignored.
            switch (msg.what) {
                case MSG_REBUILD_INDEX: {
                    List<V2NIMTeamMember> teamMembers = (List<V2NIMTeamMember>) msg.obj;
                    result = doRebuildIndex(teamMembers);
                    NimLog.i(TAG, "rebuildIndex size=" + teamMembers.size() + " result=" + result);
                    break;
                }
                case MSG_UPDATE_TEAM_MEMBER: {
                    V2NIMTeamMember teamMember = (V2NIMTeamMember) msg.obj;
                    result = doUpdateTeamMemberIndex(teamMember);
                    // The log line is built null-safely because a null member reaches this point
                    // after doUpdateTeamMemberIndex returns false.
                    String accountId = teamMember != null ? teamMember.getAccountId() : "null";
                    NimLog.i(TAG, "updateTeamMemberIndex accountId=" + accountId + " result=" + result);
                    break;
                }
                case MSG_BATCH_UPDATE_TEAM_MEMBER: {
                    List<V2NIMTeamMember> teamMembers = (List<V2NIMTeamMember>) msg.obj;
                    result = doBatchUpdateTeamMemberIndex(teamMembers);
                    NimLog.i(TAG, "batchUpdateTeamMemberIndex size=" + (teamMembers != null ? teamMembers.size() : 0) + " result=" + result);
                    break;
                }
                case MSG_DELETE_TEAM_MEMBER: {
                    V2NIMTeamMember teamMember = (V2NIMTeamMember) msg.obj;
                    result = doDeleteTeamMemberIndex(teamMember);
                    String accountId = teamMember != null ? teamMember.getAccountId() : "null";
                    NimLog.i(TAG, "doDeleteTeamMemberIndex accountId=" + accountId + " result=" + result);
                    break;
                }
                case MSG_CLEAR_ALL: {
                    result = doClearAllIndex();
                    NimLog.i(TAG, "clearAllIndex result=" + result);
                    break;
                }
                case MSG_REBUILD_ACCOUNT: {
                    Object[] args = (Object[]) msg.obj;
                    // The indexes match the array built in rebuildAccountIndexTask: 0 holds the
                    // account id and 1 holds the member list.
                    String accountId = (String) args[0];
                    List<V2NIMTeamMember> teamMembers = (List<V2NIMTeamMember>) args[1];
                    result = doRebuildAccountIndex(accountId, teamMembers);
                    NimLog.i(TAG, "rebuildAccountIndex accountId=" + accountId + " teamMemberCount=" + teamMembers.size() + " result=" + result);
                    break;
                }
            }
        }
    }
}
