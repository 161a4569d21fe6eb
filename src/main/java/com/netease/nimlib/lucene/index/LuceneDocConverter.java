/*
 * Converts between NIMIndexRecord objects and Lucene Documents in both directions. buildDoc gives
 * each record value its own field: type, dataid and id become exact-match terms that are also
 * stored, id and time get doc values for sorting, and content is indexed as space-joined
 * NIMTokenizer tokens while the raw text is stored separately. buildRecord reads the stored values
 * back, parses the numeric ones from their string form, and attaches a hit count and an optional
 * ScoreDoc.
 */
package com.netease.nimlib.lucene.index;

import com.netease.nimlib.search.highlight.NIMTokenizer;
import com.netease.nimlib.search.model.NIMIndexRecord;

import java.util.ArrayList;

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

/**
 * 类描述：Lucene Doc转换类
 */
public class LuceneDocConverter {

    /**
     * Indexed with document ids only (no frequencies or positions), not tokenized, and stored, so
     * each whole value becomes one term that can be matched exactly and also read back.
     */
    private static final FieldType FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED = new FieldType();
    static {
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setIndexOptions(IndexOptions.DOCS);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setTokenized(false);
        FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED.setStored(true);
    }

    /**
     * 构造Doc
     * @param record NIMIndexRecord
     * @return Document
     */
    public final static Document buildDoc(final NIMIndexRecord record) {
        Document doc = new Document();
        // The long is written as its decimal string, so a term query must use the same form (type
        // 3 is the term "3"), and buildRecord parses it back with Long.parseLong.
        Field type = new Field(
                LuceneDocFieldName.TYPE,                                // field name
                new StringBuilder().append(record.type).toString(),     // field value
                FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED
        );
        // Stored but not indexed, so subtype can be read back from a hit but cannot be searched
        // on.
        StoredField subtype = new StoredField(
                LuceneDocFieldName.SUBTYPE,                             // field name
                record.subtype                                          // field value
        );
        Field dataId = new Field(
                LuceneDocFieldName.DATAID,                              // field name
                new StringBuilder().append(record.dataid).toString(),   // field value
                FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED
        );
        Field id = new Field(
                LuceneDocFieldName.ID,                                  // field name
                record.id,                                              // field value
                FIELD_TYPE_INDEX_STORE_NOT_TOKENIZED
        );
        // Shares the ID field name with the indexed field above but only adds sortable doc values.
        // The bytes come from getBytes with the platform default charset.
        SortedDocValuesField sortId = new SortedDocValuesField(
                LuceneDocFieldName.ID,                                  // field name
                new BytesRef(record.id.getBytes())                            // field value
        );
        // LongField indexes time numerically for range queries and stores it. The
        // NumericDocValuesField under the same name adds the per-document value used for sorting
        // by time.
        LongField time = new LongField(
                LuceneDocFieldName.TIME,                                // field name
                record.time,                                            // field value
                Field.Store.YES
        );
        NumericDocValuesField sortTime = new NumericDocValuesField(
                LuceneDocFieldName.TIME,                                // field name
                record.time                                             // field value
        );
        // Indexed but not stored. Searching runs against the pre-tokenized string rather than the
        // raw content.
        TextField content = new TextField(
                LuceneDocFieldName.CONTENT,                             // field name
                buildNIMTokenString(record),                             // field value
                Field.Store.NO
        );
        // Holds the untokenized text; buildRecord returns this as record.content because CONTENT
        // itself is not stored.
        StoredField originalContent = new StoredField(
                LuceneDocFieldName.ORIGINAL_CONTENT,                    // field name
                record.content                                          // field value
        );
        doc.add(type);
        doc.add(subtype);
        doc.add(dataId);
        doc.add(id);
        doc.add(sortId);
        doc.add(time);
        doc.add(sortTime);
        doc.add(content);
        doc.add(originalContent);
        return doc;
    }

    /**
     * Doc转换成NIMIndexRecord
     * @param doc Document
     * @return NIMIndexRecord
     */
    public final static NIMIndexRecord buildRecord(final Document doc, int count) {
        // The caller supplies the hit count, and the record carries no ScoreDoc.
        return buildRecord(doc, count, null);
    }

    /**
     * Doc转换成NIMIndexRecord
     * @param doc Document
     * @return NIMIndexRecord
     */
    public final static NIMIndexRecord buildRecord(final Document doc, final ScoreDoc scoreDoc) {
        // The count is fixed at 1, and the hit's ScoreDoc is kept on the record as record.doc.
        return buildRecord(doc, 1, scoreDoc);
    }

    /**
     * Every numeric field is parsed from its stored string, so a document that lacks TYPE,
     * SUBTYPE, DATAID or TIME makes doc.get return null and Long.parseLong throw
     * NumberFormatException.
     */
    private final static NIMIndexRecord buildRecord(final Document doc, int count, final ScoreDoc scoreDoc) {
        NIMIndexRecord record = new NIMIndexRecord();
        record.type = Long.parseLong(doc.get(LuceneDocFieldName.TYPE));
        record.subtype = Long.parseLong(doc.get(LuceneDocFieldName.SUBTYPE));
        record.dataid = Long.parseLong(doc.get(LuceneDocFieldName.DATAID));
        record.id = doc.get(LuceneDocFieldName.ID);
        record.time = Long.parseLong(doc.get(LuceneDocFieldName.TIME));
        record.content = doc.get(LuceneDocFieldName.ORIGINAL_CONTENT);
        record.count = count;
        record.doc = scoreDoc;
        return record;
    }

    /**
     * Joins the tokens with single spaces and trims the trailing one: tokens ["ab", "c"] give "ab
     * c", and an empty token list gives "".
     */
    private final static String buildNIMTokenString(final NIMIndexRecord record) {
        ArrayList<String> tokens = NIMTokenizer.getInstance().getTokens(record.content, true);
        StringBuilder contentBuilder = new StringBuilder();
        for (String token : tokens) {
            contentBuilder.append(token);
            contentBuilder.append(" ");
        }
        return contentBuilder.toString().trim();
    }
}
