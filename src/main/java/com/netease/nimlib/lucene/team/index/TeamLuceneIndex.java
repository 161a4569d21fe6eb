/*
 * Maintains a Lucene full-text index of team names and uses it to page through name searches for
 * normal and super teams. Writes go through update, which replaces or deletes one document per
 * record keyed by DATAID and then commits; per-type sync versions live in SharedPreferences and
 * only advance after a successful update. Searches build a boolean query from the search params,
 * sort by TIME then DATAID descending, and keep the last hit as a cursor so the next call can
 * continue with searchAfter. The page of hits is then turned into team objects by loading their
 * ids from the normal-team and super-team databases. The searcher comes from a SearcherManager
 * that must be acquired and released around each search.
 */
package com.netease.nimlib.lucene.team.index;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.utils.PinyinUtils;
import com.netease.nimlib.sdk.superteam.SuperTeam;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.params.V2NIMTeamSearchParams;
import com.netease.nimlib.search.highlight.NIMTokenizer;
import com.netease.nimlib.search.model.team.NIMTeamIndexRecord;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;
import com.netease.nimlib.superteam.SuperTeamImpl;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.team.TeamImpl;
import com.netease.nimlib.util.CollectionUtil;
import com.netease.nimlib.v2.team.impl.V2NIMTeamImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * group Lucene 索引封装入口
 */
public final class TeamLuceneIndex {

    private final String TAG = "TeamLuceneIndex";

    // 存放version 最新记录
    private final String TAG_VERSION = "VERSION";

    /**
     * Used only to open the per-account, per-type SharedPreferences that hold sync versions.
     */
    private final Context context;

    // 全文搜索使用的lucene索引目录
    private final String path;

    // IndexWriter
    private IndexWriter writer;

    // TrackingIndexWriter
    private TrackingIndexWriter trackingWriter;

    // lucene doc核心索引目录
    private Directory dir;

    // 使用Lucene查询时，必须声明一个SearchManager，在使用它进行查询的时候，需要调用acquire方法，
    // 查询结束后必须调用release
    private ReferenceManager<IndexSearcher> searchManager;

    private final int QUERY_GROUP_MAX_LIMIT = 1000;

    private final int QUERY_MAX_LIMIT = 10000;

    private final boolean DO_SCORE = false;

    private final boolean DO_MAX_SCORE = false;

    /**
     * Holds one page of search results: the total number of matching documents, the teams loaded
     * for this page, and the DATAID of the page's last hit, which the caller passes back to fetch
     * the next page.
     */
    public static class QueryResultV2 {

        /**
         * Counts every match of the query, not just the items on this page, so it can exceed
         * items.size().
         */
        private final int count;

        private final List<V2NIMTeamImpl> items;

        /**
         * Is empty when the last search found no hits; a non-empty value only continues paging if
         * it still equals the key held in lastScoreDoc.
         */
        private final String lastScoreDocKey;

        public QueryResultV2(int count, List<V2NIMTeamImpl> items, String lastScoreDocKey) {
            this.count = count;
            this.items = items;
            this.lastScoreDocKey = lastScoreDocKey;
        }

        public int getCount() {
            return count;
        }

        public List<V2NIMTeamImpl> getItems() {
            return items;
        }

        public String getLastScoreDocKey() {
            return lastScoreDocKey;
        }
    }

    /**
     * Opens the index immediately, so the writer and searcher manager exist once the constructor
     * returns unless open() failed.
     */
    public TeamLuceneIndex(Context context, String path) {
        this.context = context;
        this.path = path;
        open();
    }

    /**
     * Builds the directory, writer, tracking writer and searcher manager in that order, each
     * depending on the one before; if any step throws, the error is logged and the fields not yet
     * assigned stay null.
     */
    private void open() {
        try {
            dir = FSDirectory.open(Paths.get(path));
            // The whitespace analyzer splits indexed text only at spaces, so the single-character
            // terms that buildPhraseQuery searches for must already be separated by spaces in the
            // documents LuceneTeamDocConverter builds.
            writer = new IndexWriter(dir, new IndexWriterConfig(getAnalyzer()));
            trackingWriter = new TrackingIndexWriter(writer);
            // Opening the searcher from the writer with applyAllDeletes true lets searches see
            // updates and deletes made through the writer once the manager is refreshed.
            searchManager = new SearcherManager(writer, true, new SearcherFactory());
            NimLog.d(TAG, "open lucene index success, path=" + path);
        } catch (Throwable e) {
            e.printStackTrace();
            NimLog.e(TAG, "open lucene index error, e=" + e, e);
        }
    }

    /**
     * Commits pending changes before closing, so updates written since the last commit are kept on
     * disk.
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
            NimLog.e(TAG, "close lucene index error, e=" + e, e);
        }
    }

    /**
     * Makes buffered adds and deletes durable; every write method calls this in its finally block.
     */
    private void commit() {
        try {
            writer.commit();
        } catch (IOException e) {
            e.printStackTrace();
            NimLog.e(TAG, "IndexWriter commit IOException, e=" + e, e);
        } catch (Throwable e) {
            e.printStackTrace();
            NimLog.e(TAG, "IndexWriter commit error, e=" + e, e);
        }
    }

    /**
     * Refreshes first so the searcher reflects the latest writer changes, then acquires it; every
     * non-null searcher returned must be handed back through searchManager.release.
     */
    public IndexSearcher getSearcher() {
        IndexSearcher searcher = null;
        try {
            searchManager.maybeRefresh();
            searcher = searchManager.acquire();
        } catch (Throwable e) {
            NimLog.e(TAG, "getSearcher error, e=" + e, e);
        }
        if (searcher == null) {
            NimLog.e(TAG, "getSearcher return null");
        }
        return searcher;
    }

    /**
     * team更新seq接口
     */
    public final long getVersion(long type) {
        // Returns 0 when no version has been stored for this type, which is also the value the
        // delete-all methods reset it to.
        return getLong(type, TAG_VERSION, 0);
    }

    /**
     * team更新seq接口
     */
    public final void setVersion(long type, long ver) {
        saveLong(type, TAG_VERSION, ver);
    }

    private long getLong(long type, String key, long defValue) {
        SharedPreferences sp = getSharedPreferences(type);
        return sp.getLong(key, defValue);
    }

    private void saveLong(long type, String key, long value) {
        SharedPreferences sp = getSharedPreferences(type);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * The file name combines the upper-cased account and the type, e.g. account "abc" and type
     * 65536 give "LUCENE_TEAM_ABC_65536"; with no account the literal "null" becomes "NULL".
     */
    private SharedPreferences getSharedPreferences(long type) {
        String account = SDKCacheUI.getAccount() != null ? SDKCacheUI.getAccount() : "null";
        return context.getSharedPreferences("LUCENE_TEAM_" + account.toUpperCase() + "_" + type,
                Context.MODE_PRIVATE);
    }

    /**
     * teamNames 同步
     */
    public boolean syncTeamNames(long type, long seqId, List<NIMTeamIndexRecord> records) {
        // An empty batch counts as success but leaves the stored version unchanged.
        if (records == null || records.isEmpty()) {
            return true;
        }
        // The version moves to seqId only when every record was written, so a failed batch is
        // synced again from the old version.
        boolean result = update(records);
        if (result) {
            setVersion(type, seqId);
        } else {
            NimLog.e(TAG, "sync to seqId " + seqId + " " + type + " failed");
        }
        return result;
    }

    /**
     * Writes each record as its own document and reports false if any write throws; records
     * handled before the failure stay in the index because commit still runs.
     */
    public final boolean update(Collection<NIMTeamIndexRecord> records) {
        if (records == null || records.isEmpty()) {
            return true;
        }
        boolean result = true;
        try {
            for (NIMTeamIndexRecord record : records) {
                // A record with a non-empty name replaces the document whose DATAID equals the
                // record's data id, adding it if none exists; one without a name is removed from
                // the index instead.
                if (checkRecord(record)) {
                    Term term = new Term(LuceneTeamDocFieldName.DATAID, record.getDataId());
                    Document document = LuceneTeamDocConverter.buildDoc(record);
                    trackingWriter.updateDocument(term, document);
                } else {
                    // A null record cannot yield a data id, so it is skipped.
                    if (record != null) {
                        trackingWriter.deleteDocuments(
                                new Term(LuceneTeamDocFieldName.DATAID, record.getDataId()));
                    }
                }
            }
        } catch (Throwable e) {
            result = false;
            NimLog.e(TAG, "update index error, e=" + e, e);
        } finally {
            // Commits in finally so successful writes persist even when a later record throws.
            commit();
        }
        return result;
    }

    /**
     * 检查团队属性
     */
    private boolean checkRecord(final NIMTeamIndexRecord record) {
        // Only null records and records with an empty name fail this check; those are deleted from
        // the index by update.
        if (record == null) {
            return false;
        }
        if (TextUtils.isEmpty(record.name)) {
            return false;
        }
        return true;
    }

    /**
     * 删除team全部数据
     */
    public final boolean deleteAllNormalTeams() {
        boolean result = true;
        try {
            // Removes every document whose TYPE is 65536, the term buildSessionQueryV2 uses for
            // V2NIM_TEAM_TYPE_NORMAL, then resets that type's version to 0 so the next sync starts
            // over.
            trackingWriter.deleteDocuments(
                    new Term(LuceneTeamDocFieldName.TYPE, String.valueOf(65536L)));
            setVersion(65536L, 0);
        } catch (Throwable e) {
            result = false;
            NimLog.e(TAG, "delete all error, e=" + e, e);
        } finally {
            commit();
        }
        if (result) {
            NimLog.i(TAG, "delete all success");
        }
        return result;
    }

    /**
     * 删除super team全部数据
     */
    public boolean doDeleteAllSuperTeams() {
        boolean result = true;
        try {
            // Same as deleteAllNormalTeams but for TYPE 65537, the term used for
            // V2NIM_TEAM_TYPE_SUPER.
            trackingWriter.deleteDocuments(
                    new Term(LuceneTeamDocFieldName.TYPE, String.valueOf(65537L)));
            setVersion(65537L, 0);
        } catch (Throwable e) {
            result = false;
            NimLog.e(TAG, "delete all super error, e=" + e, e);
        } finally {
            commit();
        }
        if (result) {
            NimLog.i(TAG, "delete all super success");
        }
        return result;
    }

    /**
     * Paging cursor: the DATAID of the last hit returned and its ScoreDoc; the initial empty key
     * never matches because searchTeamsByName requires a non-empty key.
     */
    private Pair<String, ScoreDoc> lastScoreDoc = new Pair<>("", null);

    /**
     * Synchronized so the cursor is read and replaced by one call at a time; each call builds the
     * query, counts all matches, fetches one page, maps hits to team ids, loads them from the
     * databases and returns them sorted by creation time.
     */
    public synchronized QueryResultV2 searchTeamsByName(V2NIMTeamSearchParams searchParams, String lastScoreDocKey) {
        IndexSearcher searcher = getSearcher();
        int totalCount = 0;
        List<V2NIMTeamImpl> teamList = new ArrayList<>();
        try {
            NimLog.d(TAG, "searchTeamsByName params=" + searchParams);
            BooleanQuery query = buildSessionQueryV2(searchParams);
            Sort sort = buildSessionQuerySort();
            if (searcher != null) {
                // A limit of 0 or less falls back to a page size of 20.
                int limit = searchParams.getLimit() <= 0 ? 20 : searchParams.getLimit();
                // Counts all matches regardless of limit, e.g. 57 matches with limit 20 gives
                // count 57 and at most 20 items.
                totalCount = searcher.count(buildSessionQueryV2(searchParams));

                TopDocs topDocs;
                // Continues from the stored cursor only when the caller passes back the key the
                // previous call returned. Concurrent callers with different queries share it.
                if (!TextUtils.isEmpty(lastScoreDocKey) && TextUtils.equals(lastScoreDoc.first, lastScoreDocKey)) {
                    // 以上一次的ScoreDoc作搜索起点
                    topDocs = searcher.searchAfter(lastScoreDoc.second, query, limit, sort, DO_SCORE, DO_MAX_SCORE);
                } else {
                    // 第一次搜索
                    topDocs = searcher.search(query, limit, sort, DO_SCORE, DO_MAX_SCORE);
                }

                // Sizes the list by total hits although only scoreDocs.length records are added to
                // it.
                List<NIMTeamIndexRecord> records = new ArrayList<>(topDocs.totalHits);
                if (topDocs.scoreDocs != null && topDocs.scoreDocs.length > 0) {
                    for (int i = 0; i < topDocs.scoreDocs.length; i++) {
                        ScoreDoc scoreDoc = topDocs.scoreDocs[i];
                        Document document = searcher.doc(scoreDoc.doc);
                        NIMTeamIndexRecord nimTeamIndexRecord = LuceneTeamDocConverter.buildRecord(document, scoreDoc);
                        records.add(nimTeamIndexRecord);
                        if (i == topDocs.scoreDocs.length - 1) {
                            // Only the final hit of the page becomes the cursor, storing its data
                            // id as the key the caller must return.
                            lastScoreDoc = new Pair<>(nimTeamIndexRecord.getDataId(), topDocs.scoreDocs[topDocs.scoreDocs.length - 1]);
                        }
                    }
                } else {
                    // An empty page clears the cursor, so a later call with the old key starts
                    // from the first page.
                    lastScoreDoc = new Pair<>("", null);
                }

                List<String> teamIds = new ArrayList<>();
                List<String> superTeamIds = new ArrayList<>();

                // Splits hit ids by index type so each group can be loaded from its own table;
                // records with any other type are dropped.
                for (int i = 0; i < records.size(); i++) {
                    NIMTeamIndexRecord record = records.get(i);
                    if (record.type == 65536L) {
                        teamIds.add(records.get(i).id);
                    } else if (record.type == 65537L) {
                        superTeamIds.add(records.get(i).id);
                    }
                }

                // These loads return teams from the databases, so an id that is indexed but
                // missing from its table yields no item and the page can hold fewer items than
                // hits.
                ArrayList<Team> teamsList = TeamDBHelperV2.queryTeamListById(teamIds);
                ArrayList<SuperTeam> superTeamsList = SuperTeamDBHelperV2.querySuperTeamListById(superTeamIds);

                // Teams that are not TeamImpl are logged and mapped to null instead of being
                // converted.
                teamList.addAll(CollectionUtil.extractElements(teamsList, true,
                        new CollectionUtil.ITransformer<Team, V2NIMTeamImpl>() {
                            @Override
                            public V2NIMTeamImpl transform(Team item) {
                                if (item instanceof TeamImpl) {
                                    return V2NIMTeamImpl.fromV1Team((TeamImpl) item);
                                } else {
                                    NimLog.w(TAG, "searchTeamsByName Team instanceof error: " + item);
                                    return null;
                                }
                            }
                        }));

                teamList.addAll(CollectionUtil.extractElements(superTeamsList, true,
                        new CollectionUtil.ITransformer<SuperTeam, V2NIMTeamImpl>() {
                            @Override
                            public V2NIMTeamImpl transform(SuperTeam item) {
                                if (item instanceof SuperTeamImpl) {
                                    return V2NIMTeamImpl.fromV1Team((SuperTeamImpl) item);
                                } else {
                                    NimLog.w(TAG, "searchTeamsByName SuperTeam instanceof error: " + item);
                                    return null;
                                }
                            }
                        }));

                // Re-sorts the merged normal and super teams by creation time, newest first,
                // because the two lists are simply appended one after the other.
                Collections.sort(teamList, new Comparator<V2NIMTeamImpl>() {
                    @Override
                    public int compare(V2NIMTeamImpl team1, V2NIMTeamImpl team2) {
                        return Long.compare(team2.getCreateTime(), team1.getCreateTime());
                    }
                });
            }
        } catch (ParseException e) {
            NimLog.e(TAG, "searchTeamsByName ParseException", e);
        } catch (IOException e) {
            NimLog.e(TAG, "searchTeamsByName IOException", e);
        } catch (Throwable e) {
            NimLog.e(TAG, "searchTeamsByName Exception", e);
        } finally {
            try {
                // Releases the searcher acquired at the top, in finally, so it is returned to the
                // manager even when the search throws.
                searchManager.release(searcher);
            } catch (Throwable e) {
                NimLog.e(TAG, "searchManager release error, e=" + e, e);
            }
        }
        // If this call found no hits, the key is cleared; if it had no searcher, the key returned
        // is the one left by the previous call.
        return new QueryResultV2(totalCount, teamList, lastScoreDoc.first);
    }

    /**
     * Anchored to the whole string, so "abc" matches but "ab1" or "张三" do not.
     */
    public boolean isEnglishString(String keyword) {
        String pattern = "^[a-zA-Z]*$";
        return keyword.matches(pattern);
    }

    /**
     * 构建team_name查询
     */
    private BooleanQuery buildSessionQueryV2(V2NIMTeamSearchParams searchParams) throws ParseException {
        // Combines an optional type filter with an optional keyword clause; with neither, the
        // query has no clauses.
        BooleanQuery.Builder builder = new BooleanQuery.Builder();

        List<V2NIMTeamType> teamTypes = searchParams.getTeamTypes();
        // Type clauses are SHOULD inside a FILTER, so a document matches if its type is any of the
        // requested ones, and the filter does not affect scoring.
        if (teamTypes != null && !teamTypes.isEmpty()) {
            BooleanQuery.Builder typesBuilder = new BooleanQuery.Builder();
            for (V2NIMTeamType teamType : teamTypes) {
                if (teamType == V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL) {
                    typesBuilder.add(new TermQuery(new Term(LuceneTeamDocFieldName.TYPE, String.valueOf(65536L))), BooleanClause.Occur.SHOULD);
                } else if (teamType == V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER) {
                    typesBuilder.add(new TermQuery(new Term(LuceneTeamDocFieldName.TYPE, String.valueOf(65537L))), BooleanClause.Occur.SHOULD);
                }
            }
            // Types other than normal or super add no clause.
            builder.add(typesBuilder.build(), BooleanClause.Occur.FILTER);
        }

        List<String> keywords = searchParams.getKeywordList();
        if (keywords != null && !keywords.isEmpty()) {
            BooleanQuery.Builder keywordsBuilder = new BooleanQuery.Builder();
            // One keyword is always required; with several, the ADD match type requires all of
            // them and any other type requires at least one, e.g. "a" and "b" with a non-ADD type
            // match teams containing either.
            BooleanClause.Occur occur = keywords.size() == 1 ? BooleanClause.Occur.MUST :
                    searchParams.getKeywordMatchType() == V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;

            for (String keyword : keywords) {
                BooleanQuery.Builder keywordBuilder = new BooleanQuery.Builder();
                // 先分词，再创建查询条件
                List<Pair<String, Boolean>> tokens = NIMTokenizer.getInstance().getTokens(keyword);
                // Each token of one keyword adds clauses to the same builder, so all phrase tokens
                // must match while the other tokens are combined through SHOULD clauses.
                for (Pair<String, Boolean> token : tokens) {
                    String key = token.first;
                    boolean isPhrase = token.second;
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    // Phrase tokens require the exact character sequence and are boosted to 2.
                    if (isPhrase) {
                        Query phraseQuery = buildPhraseQuery(key);
                        phraseQuery.setBoost(2F);
                        keywordBuilder.add(phraseQuery, BooleanClause.Occur.MUST);
                    } else {

                        String lowerKey = key.toLowerCase();

                        // Lower-casing the key before the prefix query means it only matches
                        // content terms that were indexed in lower case.
                        Query prefixQuery = new PrefixQuery(new Term(LuceneTeamDocFieldName.CONTENT, lowerKey));
                        prefixQuery.setBoost(2F);
                        keywordBuilder.add(prefixQuery, BooleanClause.Occur.SHOULD);

                        // Pinyin matching is added only when it is enabled and the key looks like
                        // pinyin, and matches the key anywhere inside the content_pinyin field,
                        // e.g. "zhang" matches "zhangsan".
                        if (enableTeamPinyinSearch() && PinyinUtils.isPinyinQuery(lowerKey)) {

                            // Leading and trailing wildcards make this a substring match, so it
                            // has to check many terms in the field.
                            Query pinyinQuery = new WildcardQuery(new Term("content_pinyin", "*" + lowerKey + "*"));
                            pinyinQuery.setBoost(1F);
                            keywordBuilder.add(pinyinQuery, BooleanClause.Occur.SHOULD);

                        }
                        // Requires at least one of this keyword's SHOULD clauses (prefix or
                        // pinyin) to match, so the whole keyword cannot be satisfied by phrase
                        // tokens alone.
                        keywordBuilder.setMinimumNumberShouldMatch(1);
                    }
                }
                keywordsBuilder.add(keywordBuilder.build(), occur);

            }
            // The keyword group is required as a whole, on top of any type filter.
            builder.add(keywordsBuilder.build(), BooleanClause.Occur.MUST);

        }

        return builder.build();
    }

    /**
     * Finds the last hit of the page before pageIndex by fetching all earlier hits with the same
     * query and sort; page 1 has no earlier hits and returns null.
     */
    private ScoreDoc getLastScoreDoc(int pageIndex, int pageSize, BooleanQuery query, Sort sort, IndexSearcher searcher) throws IOException {
        if (pageIndex == 1) return null;// 如果是第一页返回空
        // For page 3 with size 20 this fetches 40 hits and returns index 39.
        int num = pageSize * (pageIndex - 1); // 获得上一页的最后位置
        TopDocs docs = searcher.search(query, num, sort, false, false);
        // When fewer hits exist, the last one found is used, e.g. 25 hits and num 40 return index
        // 24.
        if (num > docs.totalHits) {
            num = docs.totalHits;
        }
        return docs.scoreDocs[num - 1];
    }

    private Sort buildSessionQuerySort() {
        // Newest TIME first, with DATAID descending breaking ties, so hits with equal times keep a
        // fixed order that searchAfter can continue from.
        return new Sort(
                new SortField(LuceneTeamDocFieldName.TIME, SortField.Type.LONG, true),
                new SortField(LuceneTeamDocFieldName.DATAID, SortField.Type.STRING, true)
        );
    }

    /**
     * Turns the keyword into one term per character, matching content where those characters
     * appear as consecutive single-character terms.
     */
    private PhraseQuery buildPhraseQuery(String keyword) {
        PhraseQuery.Builder builder = new PhraseQuery.Builder();
        builder.setSlop(0);// 允许字符之间的间隔
        // With slop 0 the terms must sit at adjacent positions, e.g. "ab" matches the tokens "a"
        // then "b" but not "a", "x", "b".
        for (int i = 0; i < keyword.length(); i++)
            builder.add(new Term(LuceneTeamDocFieldName.CONTENT, "" + keyword.charAt(i)));
        return builder.build();
    }

    /**
     * Used only when creating the IndexWriter, so it shapes how indexed documents are tokenized;
     * the query builders create their terms directly.
     */
    private Analyzer getAnalyzer() {
        return new WhitespaceAnalyzer();
    }

    /**
     * 是否需要开启群的拼音搜索
     */
    private static boolean enableTeamPinyinSearch() {
        // Any error while reading the config is treated as pinyin search being enabled.
        try {
            return LuceneTeamIndexConfig.enableTeamPinyinSearch();
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * 该类库是否支持对外展示
     */
    public static boolean support() {
        // Always true in this class.
        return true;
    }
}
