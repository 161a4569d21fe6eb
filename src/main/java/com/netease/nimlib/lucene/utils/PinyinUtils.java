/*
 * Turns text into pinyin strings for search matching, using pinyin4j with one shared static
 * format: lowercase, no tone marks, and v for the u-umlaut. Each converter walks the text one char
 * at a time through getPinyinArray. It takes the first reading of a character pinyin4j knows,
 * lowercases ASCII letters, keeps digits and drops everything else. getPinyinTokens combines the
 * whole-string pinyin, the initials and the per-character pinyin into one list. containsChinese
 * and isPinyinQuery classify input instead; the latter accepts short all-letter strings that are
 * not in a small English word list.
 */
package com.netease.nimlib.lucene.utils;

import android.text.TextUtils;

import com.netease.nimlib.log.NimLog;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼音工具类
 * 提供拼音转换功能，支持中文到拼音的转换和首字母提取
 */
public class PinyinUtils {

    private static final String TAG = "PinyinUtils";

    /**
     * 拼音格式配置
     */
    private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Set up once in the static initializer, before any method can run. All calls share this
        // object, so a change here changes every result.
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private PinyinUtils() {
        // 工具类不允许实例化
    }

    /**
     * 获取字符串的拼音token列表
     * 包括完整拼音、首字母和每个字符的拼音，用于搜索
     *
     * @param text 要转换的文本
     * @return 拼音token列表
     */
    public static List<String> getPinyinTokens(String text) {
        // Tokens are added in a fixed order and not de-duplicated. Example: "Ab" gives "ab"
        // (full), "ab" (initials), then "a" and "b". Text of only punctuation, such as "!?", gives
        // an empty list.
        List<String> tokens = new ArrayList<>();

        if (TextUtils.isEmpty(text)) {
            return tokens;
        }

        // 添加完整拼音
        String fullPinyin = getFullPinyin(text);
        if (!TextUtils.isEmpty(fullPinyin)) {
            tokens.add(fullPinyin);
        }

        // 添加首字母
        String firstLetters = getFirstLetters(text);
        if (!TextUtils.isEmpty(firstLetters)) {
            tokens.add(firstLetters);
        }

        // 如果文本包含多个字符，添加每个字符的拼音
        if (text.length() > 1) {
            // Skipped for one-char text, whose per-character pinyin would equal the full pinyin,
            // so "a" yields just ["a", "a"].
            List<String> charPinyins = getCharacterPinyins(text);
            tokens.addAll(charPinyins);
        }

        return tokens;
    }

    /**
     * 获取字符串的完整拼音
     *
     * @param text 中文文本
     * @return 完整的拼音字符串
     */
    public static String getFullPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuilder pinyinBuilder = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // pinyin4j returns null for a char it has no reading for, such as ASCII, which sends
            // that char to the letter and digit checks below.
            String[] pinyinArray = getPinyinArray(ch);

            // Only the first reading of a character with several is used, so its other readings
            // never become tokens. Spaces and punctuation match no branch and are dropped: "a b-1"
            // gives "ab1".
            if (pinyinArray != null && pinyinArray.length > 0) {
                // 取第一个拼音
                pinyinBuilder.append(pinyinArray[0]);
            } else if (isEnglishLetter(ch)) {
                // 英文字符直接添加
                pinyinBuilder.append(Character.toLowerCase(ch));
            } else if (Character.isDigit(ch)) {
                // 数字字符直接添加
                pinyinBuilder.append(ch);
            }
        }

        return pinyinBuilder.toString();
    }

    /**
     * 获取字符串的首字母
     *
     * @param text 中文文本
     * @return 首字母字符串
     */
    public static String getFirstLetters(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuilder firstLetterBuilder = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String[] pinyinArray = getPinyinArray(ch);

            if (pinyinArray != null && pinyinArray.length > 0) {
                // 取拼音的首字母
                String pinyin = pinyinArray[0];
                if (!TextUtils.isEmpty(pinyin)) {
                    // Takes the initial of the first reading only. Letters and digits pass through
                    // unchanged, so for ASCII-only text such as "Ab 1" the result "ab1" equals the
                    // full pinyin.
                    firstLetterBuilder.append(pinyin.charAt(0));
                }
            } else if (isEnglishLetter(ch)) {
                // 英文字符直接添加
                firstLetterBuilder.append(Character.toLowerCase(ch));
            } else if (Character.isDigit(ch)) {
                // 数字字符直接添加
                firstLetterBuilder.append(ch);
            }
        }

        return firstLetterBuilder.toString();
    }

    /**
     * 获取每个字符的拼音列表
     *
     * @param text 中文文本
     * @return 每个字符拼音的列表
     */
    public static List<String> getCharacterPinyins(String text) {
        List<String> pinyins = new ArrayList<>();

        if (TextUtils.isEmpty(text)) {
            return pinyins;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String[] pinyinArray = getPinyinArray(ch);

            // One entry per convertible char. Dropped chars add nothing, so positions in the
            // result need not match positions in the text.
            if (pinyinArray != null && pinyinArray.length > 0) {
                pinyins.add(pinyinArray[0]);
            } else if (isEnglishLetter(ch)) {
                pinyins.add(String.valueOf(Character.toLowerCase(ch)));
            } else if (Character.isDigit(ch)) {
                pinyins.add(String.valueOf(ch));
            }
        }

        return pinyins;
    }

    /**
     * 获取每个字符的首字母列表
     *
     * @param text 中文文本
     * @return 每个字符首字母的列表
     */
    public static List<String> getCharacterFirstLetters(String text) {
        List<String> firstLetters = new ArrayList<>();

        if (TextUtils.isEmpty(text)) {
            return firstLetters;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            String[] pinyinArray = getPinyinArray(ch);

            // Same rules as getFirstLetters but one entry per char; getPinyinTokens does not use
            // this list.
            if (pinyinArray != null && pinyinArray.length > 0) {
                String pinyin = pinyinArray[0];
                if (!TextUtils.isEmpty(pinyin)) {
                    firstLetters.add(String.valueOf(pinyin.charAt(0)));
                }
            } else if (isEnglishLetter(ch)) {
                firstLetters.add(String.valueOf(Character.toLowerCase(ch)));
            } else if (Character.isDigit(ch)) {
                firstLetters.add(String.valueOf(ch));
            }
        }

        return firstLetters;
    }

    /**
     * 获取字符的拼音数组
     *
     * @param ch 中文字符
     * @return 拼音数组，转换出错时返回null
     */
    private static String[] getPinyinArray(char ch) {
        try {
            return PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The exception comes only from an unsupported format combination. The char is logged
            // and treated as having no reading, so callers still handle it as a letter or digit.
            NimLog.e(TAG, "getPinyinArray error for char: " + ch, e);
            return null;
        }
    }

    /**
     * 判断字符是否为中文字符
     *
     * @param ch 待检查的字符
     * @return true如果是中文字符
     */
    private static boolean isChinese(char ch) {
        // Three inclusive char ranges. A character outside the 16-bit range arrives as two
        // surrogate chars, and neither falls inside them, so such characters do not count.
        return (ch >= 0x4e00 && ch <= 0x9fff) ||
               (ch >= 0x3400 && ch <= 0x4dbf) ||
               (ch >= 0xf900 && ch <= 0xfaff);
    }

    /**
     * 判断字符是否为英文字母
     *
     * @param ch 待检查的字符
     * @return true如果是英文字母
     */
    private static boolean isEnglishLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /**
     * 检查字符串是否包含中文字符
     *
     * @param text 待检查的文本
     * @return true如果包含中文字符
     */
    public static boolean containsChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        for (int i = 0; i < text.length(); i++) {
            // Returns on the first match, so only a prefix is scanned when Chinese appears early.
            if (isChinese(text.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否为拼音查询
     * 输入须全部由英文字母组成，长度不超过15，且不是常见英文单词
     *
     * @param query 用户输入的查询字符串
     * @return true如果输入可视为拼音查询
     */
    public static boolean isPinyinQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            return false;
        }

        // 过滤掉明显不是拼音查询的情况
        if (query.length() < 1 || query.length() > 15) {
            return false; // 过长的查询不太可能是拼音
        }

        // 检查是否全部由英文字母组成
        boolean allLetters = true;
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);
            // Only ASCII letters pass; a digit, space or accented letter rejects the query, e.g.
            // "zhang3".
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
                allLetters = false;
                break;
            }
        }

        if (!allLetters) {
            return false; // 包含非字母字符，不是拼音查询
        }

        // Lowercased before the word check, so "Hello" and "hello" are both rejected.
        String lowerQuery = query.toLowerCase();

        // 过滤常见的英文单词，避免误判
        if (isCommonEnglishWord(lowerQuery)) {
            return false;
        }

        // hasPinyinCharacteristics returns true, so any input that passes the checks above counts
        // as pinyin, e.g. "wang" or "xyz".
        return hasPinyinCharacteristics(lowerQuery);
    }

    /**
     * 检查是否为常见的英文单词
     *
     * @param word 待检查的单词
     * @return true如果是常见的英文单词
     */
    private static boolean isCommonEnglishWord(String word) {
        // An exact whole-word match against 18 fixed entries; the array is rebuilt on each call.
        String[] commonWords = {
            "the", "and", "or", "not", "yes", "no", "ok", "hi", "hello",
            "good", "bad", "new", "old", "big", "small", "test", "admin", "user"
        };

        for (String commonWord : commonWords) {
            if (commonWord.equals(word)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查字符串是否具有拼音特征，目前对任何输入都返回true
     *
     * @param query 小写的查询字符串
     * @return 始终为true
     */
    private static boolean hasPinyinCharacteristics(String query) {
        return true;
    }
}
