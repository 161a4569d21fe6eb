/*
 * Converts between team member data and index documents for the member search. buildDoc writes one
 * document per account id and team nick pair. It holds stored fields that buildRecord later reads
 * back, plus search-only text fields built from the tokenized account, nick and nick pinyin.
 * buildUniqueId and buildUniqueIdTerm produce the same key that buildDoc stores, so a document can
 * be found by an exact term.
 */
package com.netease.nimlib.lucene.teammember.index;

import android.text.TextUtils;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.teammember.model.TeamMemberSearchRecord;
import com.netease.nimlib.lucene.utils.PinyinUtils;
import com.netease.nimlib.search.highlight.NIMTokenizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ScoreDoc;

public class TeamMemberDocConverter {
    private static final String TAG = "TeamMemberDocConverter";

    /**
     * Indexed as one untokenized term recording document ids only, with no frequencies or
     * positions, and also stored. So unique_id and account_id match only by exact value and can be
     * read back from hits.
     */
    private static final FieldType FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED = new FieldType();

    static {
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setIndexOptions(IndexOptions.DOCS);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setTokenized(false);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setStored(true);
    }

    private TeamMemberDocConverter() {
    }

    /**
     * Returns null for an empty account id. Otherwise team_nick is always stored, as an empty
     * string when the nick is empty, and the nick and pinyin search fields are added only when
     * their content is non-empty.
     */
    public static Document buildDoc(String accountId, String teamNick) {
        if (TextUtils.isEmpty(accountId)) {
            NimLog.e(TAG, "Invalid accountId");
            return null;
        }

        Document doc = new Document();

        String uniqueId = buildUniqueId(accountId, teamNick);
        doc.add(new Field("unique_id",
                uniqueId, FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED));

        doc.add(new Field("account_id",
                accountId, FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED));
        
        if (!TextUtils.isEmpty(teamNick)) {
            doc.add(new StoredField("team_nick", teamNick));
        } else {
            doc.add(new StoredField("team_nick", ""));
        }

        // search_account is always added; its content depends on the SDK-wide account id search
        // switch as read at build time.
        String searchAccount = buildAccountSearchContent(accountId);
        doc.add(new TextField("search_account",
                searchAccount, Field.Store.NO));

        String searchNick = buildNickSearchContent(teamNick);
        if (!TextUtils.isEmpty(searchNick)) {
            doc.add(new TextField("search_team_nick",
                    searchNick, Field.Store.NO));
        }

        String searchNickPinyin = buildNickPinyinSearchContent(teamNick);
        if (!TextUtils.isEmpty(searchNickPinyin)) {
            doc.add(new TextField("search_team_nick_pinyin",
                    searchNickPinyin, Field.Store.NO));
        }

        return doc;
    }

    /**
     * Trims the nick and joins it to the account with a bar: (u1, " Tom ") gives u1|Tom and (u1,
     * null) gives u1|, so nicks differing only by outer spaces share one key.
     */
    public static String buildUniqueId(String accountId, String teamNick) {
        String nick = teamNick != null ? teamNick.trim() : "";
        return accountId + "|" + nick;
    }

    public static Term buildUniqueIdTerm(String accountId, String teamNick) {
        String uniqueId = buildUniqueId(accountId, teamNick);
        return new Term("unique_id", uniqueId);
    }

    public static TeamMemberSearchRecord buildRecord(Document doc, ScoreDoc scoreDoc) {
        if (doc == null) {
            return null;
        }
        // Returns null when the stored account id is missing; a null scoreDoc leaves the record's
        // score and doc reference unset.
        String accountId = doc.get("account_id");
        if (TextUtils.isEmpty(accountId)) {
            NimLog.e(TAG, "Missing accountId in document");
            return null;
        }

        String teamNick = doc.get("team_nick");

        TeamMemberSearchRecord record = new TeamMemberSearchRecord(accountId, teamNick);

        if (scoreDoc != null) {
            record.setSearchScore(scoreDoc.score);
            record.setLuceneDoc(scoreDoc);
        }

        return record;
    }

    private static String buildAccountSearchContent(String accountId) {
        // An empty account gives an empty string. With the SDK-wide account id search switch off,
        // the whole account is returned unchanged; otherwise its tokens are used.
        if (TextUtils.isEmpty(accountId)) {
            return "";
        }

        // 根据 SDKCache 的 searchAccountIdEnabled 决定搜索行为
        if (!SDKCache.isSearchAccountIdEnabled()) {
            // 精准搜索：返回完整账号，不分词
            return accountId;
        }

        // 模糊搜索：分词
        ArrayList<String> tokens = NIMTokenizer.getInstance().getTokens(accountId, true);
        // Joins the tokenizer output with single spaces and no leading space, so tokens t1 and t2
        // give "t1 t2".
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(token);
        }
        return sb.toString();
    }

    private static String buildNickSearchContent(String teamNick) {
        if (TextUtils.isEmpty(teamNick)) {
            return "";
        }

        // Joins nick tokens with single spaces in the same way; an empty nick gives an empty
        // string, so buildDoc skips the field.
        ArrayList<String> tokens = NIMTokenizer.getInstance().getTokens(teamNick, true);
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * 获取群昵称的拼音搜索内容（用于拼音搜索）
     */
    private static String buildNickPinyinSearchContent(String teamNick) {
        if (TextUtils.isEmpty(teamNick)) {
            return "";
        }

        try {
            // Only nicks containing Chinese get pinyin content, and empty tokens are dropped
            // before joining. Any error is logged and yields an empty string, so the document is
            // still built without a pinyin field.
            if (PinyinUtils.containsChinese(teamNick)) {
                List<String> pinyinTokens = PinyinUtils.getPinyinTokens(teamNick);
                StringBuilder sb = new StringBuilder();
                for (String token : pinyinTokens) {
                    if (!TextUtils.isEmpty(token)) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(token);
                    }
                }
                return sb.toString();
            }
        } catch (Exception e) {
            NimLog.e(TAG, "buildNickPinyinSearchContent error for text: " + teamNick, e);
        }

        return "";
    }
}
