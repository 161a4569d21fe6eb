/*
 * Pins the pinyin helpers to exact outputs under Robolectric. Token lists give the whole pinyin,
 * then the initials, then each syllable. ü is spelled v, and U+3400 counts as Chinese. In mixed
 * text, Latin letters and digits pass through one character at a time, while spaces and
 * punctuation vanish.
 */
package com.netease.nimlib.lucene

import com.netease.nimlib.lucene.utils.PinyinUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinUtilsTest {
    @Test fun pinyinTokensChineseAndPinyinQueryDetection() {
        assertEquals(listOf("zhangsan", "zs", "zhang", "san"), PinyinUtils.getPinyinTokens("张三"))
        assertEquals(listOf("zhang", "z"), PinyinUtils.getPinyinTokens("张"))
        assertEquals(listOf<String>(), PinyinUtils.getPinyinTokens(""))
        assertEquals("lv", PinyinUtils.getFullPinyin("绿"))
        assertEquals(listOf("z", "s"), PinyinUtils.getCharacterFirstLetters("张三"))
        assertTrue(PinyinUtils.containsChinese("abc明"))
        assertTrue(PinyinUtils.containsChinese("\u3400"))
        assertFalse(PinyinUtils.containsChinese("abc"))
        assertTrue(PinyinUtils.isPinyinQuery("Zhang"))
        // Fifteen repeats of the syllable a still pass and sixteen fail, so a pinyin query is
        // capped at 15 characters.
        assertTrue(PinyinUtils.isPinyinQuery("a".repeat(15)))
        assertFalse(PinyinUtils.isPinyinQuery("a".repeat(16)))
        assertFalse(PinyinUtils.isPinyinQuery("Hello"))
        // A single digit is enough to stop a string counting as a pinyin query.
        assertFalse(PinyinUtils.isPinyinQuery("zhang3"))
        assertFalse(PinyinUtils.isPinyinQuery(""))
    }

    @Test fun mixedTextKeepsLettersAndDigitsAndDropsTheRest() {
        assertEquals("liming3", PinyinUtils.getFullPinyin("Li 明3!"))
        assertEquals("lim3", PinyinUtils.getFirstLetters("Li 明3!"))
        assertEquals(listOf("l", "i", "ming", "3"), PinyinUtils.getCharacterPinyins("Li 明3!"))
        assertEquals(listOf("liming", "lim", "l", "i", "ming"), PinyinUtils.getPinyinTokens("Li明"))
    }
}
