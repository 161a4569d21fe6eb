// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.search.highlight;

import android.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Stand-in for the IM SDK's NIMTokenizer: splits text for the full-text index. Lucene's
 * StandardTokenizer does the splitting: each Chinese (or Japanese kana) character becomes a token
 * of its own, other words stay whole, punctuation and spaces are dropped; LowerCaseFilter
 * lower-cases the letters.
 */
public class NIMTokenizer {
    private static final NIMTokenizer INSTANCE = new NIMTokenizer();

    private static final String TYPE_IDEOGRAPHIC = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.IDEOGRAPHIC];
    private static final String TYPE_HIRAGANA = StandardTokenizer.TOKEN_TYPES[StandardTokenizer.HIRAGANA];

    public static NIMTokenizer getInstance() {
        return INSTANCE;
    }

    /**
     * Index side: the tokens of text in order, lower-cased if lowerCase is set.
     */
    public ArrayList<String> getTokens(String text, boolean lowerCase) {
        ArrayList<String> tokens = new ArrayList<>();
        for (Token token : analyze(text, lowerCase)) {
            tokens.add(token.term);
        }
        return tokens;
    }

    /**
     * Query side, lower-cased: each run of adjacent Chinese characters is one token flagged true,
     * to be matched as a phrase of its characters; every other word is flagged false, to be matched
     * as a prefix. For "Li小明 abc" that is ("li", false), ("小明", true), ("abc", false).
     */
    public List<Pair<String, Boolean>> getTokens(String text) {
        List<Pair<String, Boolean>> tokens = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int runEnd = -1;
        for (Token token : analyze(text, true)) {
            boolean single = TYPE_IDEOGRAPHIC.equals(token.type) || TYPE_HIRAGANA.equals(token.type);
            if (run.length() > 0 && (!single || token.start != runEnd)) {
                tokens.add(new Pair<>(run.toString(), true));
                run.setLength(0);
            }
            if (single) {
                run.append(token.term);
                runEnd = token.end;
            } else {
                tokens.add(new Pair<>(token.term, false));
            }
        }
        if (run.length() > 0) {
            tokens.add(new Pair<>(run.toString(), true));
        }
        return tokens;
    }

    private List<Token> analyze(String text, boolean lowerCase) {
        List<Token> tokens = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return tokens;
        }
        StandardTokenizer tokenizer = new StandardTokenizer();
        tokenizer.setReader(new StringReader(text));
        TokenStream stream = lowerCase ? new LowerCaseFilter(tokenizer) : tokenizer;
        CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
        TypeAttribute type = stream.addAttribute(TypeAttribute.class);
        try {
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(new Token(term.toString(), offset.startOffset(), offset.endOffset(), type.type()));
            }
            stream.end();
        } catch (IOException e) {
            // reading from a StringReader does not fail
            throw new IllegalStateException(e);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        return tokens;
    }

    private static final class Token {
        final String term;
        final int start;
        final int end;
        final String type;

        Token(String term, int start, int end, String type) {
            this.term = term;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }
}
