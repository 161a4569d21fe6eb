/*
 * Converts team index records into Lucene documents and back. buildDoc stores the type, id and
 * data id as exact-match indexed strings and adds sorted doc values for data id and id. It also
 * adds numeric doc values for time, indexes the tokenized name in a content field without storing
 * it, and stores the name for retrieval. When pinyin indexing is enabled, Chinese names also get a
 * field holding their full pinyin and first letters. buildRecord reads the stored fields back and
 * attaches the ScoreDoc hit.
 */
package com.netease.nimlib.lucene.team.index;

import android.text.TextUtils;

import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.utils.PinyinUtils;
import com.netease.nimlib.search.highlight.NIMTokenizer;
import com.netease.nimlib.search.model.team.NIMTeamIndexRecord;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.BytesRef;

public class LuceneTeamDocConverter {
    private static final String TAG = "LuceneTeamDocConverter";

    /**
     * Indexes document ids only (no frequencies or positions), keeps each value as one untokenized
     * term and stores it, which fits exact lookups by key that must also return the value.
     */
    private static final FieldType FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED = new FieldType();

    static {
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setIndexOptions(IndexOptions.DOCS);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setTokenized(false);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setStored(true);
    }

    public static final Document buildDoc(final NIMTeamIndexRecord record) {
        Document doc = new Document();
        // The data id is generated from both the record type and the team id.
        String dataId = NIMTeamIndexRecord.generateDataId(record.type, record.id);
        Field did = new Field(LuceneTeamDocFieldName.DATAID, dataId, FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED);
        SortedDocValuesField didDV = new SortedDocValuesField(LuceneTeamDocFieldName.DATAID, new BytesRef(dataId.getBytes()));
        Field type = new Field(LuceneTeamDocFieldName.TYPE, String.valueOf(record.type), FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED);
        Field id = new Field(LuceneTeamDocFieldName.ID, record.id, FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED);
        SortedDocValuesField idDV = new SortedDocValuesField(LuceneTeamDocFieldName.ID, new BytesRef(record.id.getBytes()));
        // The LongField is indexed and stored so it can be queried and read back; the doc-values
        // copy gives per-document column access to the same value, for example for sorting.
        LongField time = new LongField(LuceneTeamDocFieldName.TIME, record.time, Field.Store.YES);
        NumericDocValuesField timeDV = new NumericDocValuesField(LuceneTeamDocFieldName.TIME, record.time);
        // Content is searchable but not stored, so it cannot be read back from a hit; buildRecord
        // takes the stored name field instead.
        TextField content = new TextField(LuceneTeamDocFieldName.CONTENT, buildNIMTokenString(record), Field.Store.NO);
        StoredField name = new StoredField(LuceneTeamDocFieldName.NAME, record.name);

        doc.add(did);
        doc.add(didDV);
        doc.add(type);
        doc.add(id);
        doc.add(idDV);
        doc.add(time);
        doc.add(timeDV);
        doc.add(content);
        doc.add(name);

        if (LuceneTeamIndexConfig.enableTeamPinyinIndex()) {
            String pinyinTokens = buildPinyinTokenString(record.name);
            // An empty pinyin string, from a non-Chinese name or any conversion failure, means no
            // pinyin field is added at all.
            if (!TextUtils.isEmpty(pinyinTokens)) {
                TextField pinyin = new TextField("content_pinyin", pinyinTokens, Field.Store.NO);
                doc.add(pinyin);
            }
        }

        return doc;
    }

    public static final NIMTeamIndexRecord buildRecord(final Document doc, final ScoreDoc source) {
        return buildRecord(doc, 1, source);
    }

    /**
     * Long.parseLong throws NumberFormatException when a document lacks the type or time field, so
     * only documents built by buildDoc should reach here.
     */
    private static final NIMTeamIndexRecord buildRecord(final Document doc, int version, final ScoreDoc source) {
        NIMTeamIndexRecord record = new NIMTeamIndexRecord();
        record.type = Long.parseLong(doc.get(LuceneTeamDocFieldName.TYPE));
        record.id = doc.get(LuceneTeamDocFieldName.ID);
        record.time = Long.parseLong(doc.get(LuceneTeamDocFieldName.TIME));
        record.name = doc.get(LuceneTeamDocFieldName.NAME);
        record.doc = source;
        return record;
    }

    private static final String buildNIMTokenString(final NIMTeamIndexRecord record) {
        NIMTokenizer tokenizer = NIMTokenizer.getInstance();
        // Tokens are joined by single spaces and the trailing space trimmed, e.g. "abc" and "d"
        // give "abc d"; no tokens give "".
        ArrayList<String> tokens = tokenizer.getTokens(record.name, true);
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            builder.append(token).append(" ");
        }
        return builder.toString().trim();
    }

    private static String buildPinyinTokenString(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        try {
            if (!PinyinUtils.containsChinese(name)) {
                return "";
            }
            // The LinkedHashSet drops duplicates while keeping full pinyin before first letters;
            // two tokens that both normalize to "abc" collapse into one.
            Set<String> tokens = new LinkedHashSet<>();
            for (String token : safeGetPinyinTokens(name)) {
                String normalized = normalizePinyinToken(token);
                if (isAcceptablePinyin(normalized)) {
                    tokens.add(normalized);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (String token : tokens) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(token);
            }
            return builder.toString();
        } catch (Throwable t) {
            NimLog.e(TAG, "buildPinyinTokenString error for name: " + name, t);
            return "";
        }
    }

    private static List<String> safeGetPinyinTokens(String name) {
        List<String> tokens = new ArrayList<>();
        if (TextUtils.isEmpty(name)) {
            return tokens;
        }
        try {
            String fullPinyin = PinyinUtils.getFullPinyin(name);
            if (!TextUtils.isEmpty(fullPinyin)) {
                tokens.add(fullPinyin);
            }
            String firstLetters = PinyinUtils.getFirstLetters(name);
            if (!TextUtils.isEmpty(firstLetters)) {
                tokens.add(firstLetters);
            }
        } catch (Throwable t) {
            NimLog.e(TAG, "safeGetPinyinTokens error: " + name, t);
            // On failure the partial list is discarded, so a full pinyin already collected before
            // the error is not used either.
            return new ArrayList<>();
        }
        return tokens;
    }

    private static String normalizePinyinToken(String token) {
        if (token == null) {
            return "";
        }
        // Trimmed and lower-cased, e.g. " AbC " becomes "abc".
        return token.trim().toLowerCase();
    }

    private static boolean isAcceptablePinyin(String token) {
        // normalizePinyinToken turns null into "", which is rejected here along with any other
        // empty token.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                return true;
            }
        }
        return true;
    }

}
