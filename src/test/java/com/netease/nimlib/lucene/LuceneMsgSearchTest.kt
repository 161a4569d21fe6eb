/*
 * Exercises the Lucene message index end to end. Messages are saved to the account's message
 * store, a sync task on the manager's write handler copies them into the index, and
 * LuceneServiceRemote answers searches over it. The write handler's looper is advanced by hand
 * through idleFor, so every queued task is followed by run() or sync(). Each test gets a fresh
 * account name and a temporary data directory, and tearDown releases the manager and clears the
 * stored messages.
 */
package com.netease.nimlib.lucene

import android.os.Handler
import com.netease.nimlib.AppDirs
import com.netease.nimlib.SDKCache
import com.netease.nimlib.SDKCacheUI
import com.netease.nimlib.invocation.Transaction
import com.netease.nimlib.lucene.msg.LuceneIndexMsgManager
import com.netease.nimlib.lucene.services.LuceneServiceRemote
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.TEAM
import com.netease.nimlib.sdk.search.model.MsgIndexRecord
import com.netease.nimlib.sdk.v2.message.enums.V2NIMMessageType
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR
import com.netease.nimlib.sdk.v2.message.params.V2NIMMessageSearchExParams.V2NIMMessageSearchExParamsBuilder
import com.netease.nimlib.session.IMMessageImpl
import com.netease.nimlib.session.MsgDBHelper
import com.netease.nimlib.v2.message.impl.V2NIMMessageImpl
import com.netease.nimlib.v2.message.impl.result.V2NIMMessageSearchResultImpl
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LuceneMsgSearchTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var acc: String
    private val svc = LuceneServiceRemote()
    private val mgr get() = LuceneIndexMsgManager.getInstance()

    @Before fun setUp() {
        SDKCache.setContext(RuntimeEnvironment.getApplication())
        AppDirs.dataDir = tmp.root.path
        SDKCache.setEnableLucene(true)
        // A per-run account name keeps each test's index and preferences apart.
        acc = "acc" + System.nanoTime()
        SDKCacheUI.setAccount(acc)
    }

    @After fun tearDown() {
        LuceneIndexMsgManager.releaseInstance()
        MsgDBHelper.clearMessages(acc)
    }

    /**
     * uuid is "u" plus the time. Messages left with id 0 are later expected to carry ids 1, 2, 3
     * and so on in save order, as in the v2 results and addDeleteMsgTask(1).
     */
    private fun put(sid: String, time: Long, text: String?, type: SessionTypeEnum = P2P, from: String = "bob",
                    msgType: Int = 0, sub: Int = 0, id: Long = 0) = IMMessageImpl().also {
        it.sessionId = sid; it.sessionType = type; it.time = time; it.content = text; it.fromAccount = from
        it.setMsgType(msgType); it.subtype = sub; it.uuid = "u$time"; it.messageId = id
        MsgDBHelper.saveMessage(acc, it)
    }

    /**
     * Reads the private writeHandler by reflection, because its looper is what run() advances.
     */
    private fun looper() = (LuceneIndexMsgManager::class.java.getDeclaredField("writeHandler")
        .apply { isAccessible = true }.get(mgr) as Handler).looper

    private fun run(ms: Long = 0) = shadowOf(looper()).idleFor(Duration.ofMillis(ms))
    /**
     * Waits the full 1000 ms, because a sync task runs only once 1000 ms have passed since the
     * last addSyncTask.
     */
    private fun sync() { mgr.addSyncTask(); run(1000) }
    private fun List<MsgIndexRecord>?.times() = this!!.map { it.record.time }
    private fun times(key: String, sid: String = "alice") = svc.searchSessionBlock(key, P2P, sid).times()
    private fun count(key: String, sid: String = "alice") = svc.searchSessionMatchCount(key, P2P, sid)

    @Suppress("UNCHECKED_CAST")
    private fun async(call: () -> Any?): List<Long> {
        val trx = Transaction()
        svc.setTransactionCache(trx)
        assertNull(call())
        assertTrue(trx.isDone)
        assertEquals(200, trx.result)
        return (trx.reply as List<MsgIndexRecord>).times()
    }

    @Test fun serviceSearchesPagesCountsAndClears() {
        put("alice", 100, "hello world"); put("alice", 200, "Hello again"); put("alice", 300, "bye")
        put("t1", 250, "hello team", TEAM)
        sync()
        // One record per session, ordered by newest match: t1 at 250 comes before alice at 200.
        // count holds that session's matches, and "Hello again" matches "hello" regardless of
        // case.
        val all = svc.searchAllSessionBlock("hello", 0)!!.map { it.record }
        assertEquals(listOf("TEAM|t1" to 1, "P2P|alice" to 2), all.map { it.id to it.count })
        assertEquals(listOf(250L, 200L), all.map { it.time })
        assertEquals(listOf(200L, 100L), times("hello"))
        // Pages start at 1: page 1 of size 1 holds 200 and page 2 holds 100. The next page after
        // the first record also gives 100, and two matches at size 1 make two pages.
        val page1 = svc.searchSessionPageBlock("hello", P2P, "alice", 1, 1)
        assertEquals(listOf(200L), page1.times())
        assertEquals(listOf(100L), svc.searchSessionPageBlock("hello", P2P, "alice", 2, 1).times())
        assertEquals(listOf(100L), svc.searchSessionNextPageBlock("hello", P2P, "alice", page1!![0], 1).times())
        assertEquals(2, count("hello"))
        assertEquals(2, svc.searchSessionPageCount("hello", P2P, "alice", 1))

        assertEquals(listOf(250L, 200L), async { svc.searchAllSession("hello", 0) })
        assertEquals(listOf(200L, 100L), async { svc.searchSession("hello", P2P, "alice") })
        assertEquals(listOf(100L), async { svc.searchSessionPage("hello", P2P, "alice", 2, 1) })
        assertEquals(listOf(100L), async { svc.searchSessionNextPage("hello", P2P, "alice", page1[0], 1) })

        // The cache size reads 0 under another account. After clearCache and run(), both the count
        // and the all-session search come back empty.
        assertTrue(svc.cacheSize > 0)
        SDKCacheUI.setAccount("other")
        assertEquals(0L, svc.cacheSize)
        SDKCacheUI.setAccount(acc)
        svc.clearCache(); run()
        assertEquals(0, count("hello"))
        assertTrue(svc.searchAllSessionBlock("hello", 0)!!.isEmpty())
    }

    @Test fun unsupportedOrEmptyKeyGivesNullOrZero() {
        put("alice", 100, "hello"); sync()
        // An empty or null key gives null rather than an empty list, and an empty key gives 0
        // pages.
        assertNull(svc.searchSessionBlock("", P2P, "alice"))
        assertNull(svc.searchAllSessionBlock(null, 0))
        assertEquals(0, svc.searchSessionPageCount("", P2P, "alice", 1))
        // With Lucene disabled, every search gives null or 0 and clearCache leaves the index
        // alone: once re-enabled, the earlier message still counts 1.
        SDKCache.setEnableLucene(false)
        assertNull(svc.searchAllSessionBlock("hello", 0))
        assertNull(svc.searchSessionBlock("hello", P2P, "alice"))
        assertNull(svc.searchSessionPageBlock("hello", P2P, "alice", 1, 1))
        assertNull(svc.searchSessionNextPageBlock("hello", P2P, "alice", null, 1))
        assertEquals(0, count("hello"))
        assertEquals(0, svc.searchSessionPageCount("hello", P2P, "alice", 1))
        assertEquals(0L, svc.cacheSize)
        svc.clearCache(); run()
        SDKCache.setEnableLucene(true)
        assertEquals(1, count("hello"))
    }

    @Test fun syncIsDebouncedWalksBatchesAndAddsOnlyNewMessages() {
        put("alice", 100, "hello a")
        // Traced: the first task has waited 999 ms when the second is added, which restarts the
        // wait. After 999 ms more nothing has run, and 1 ms more completes the 1000 that indexes
        // the message.
        mgr.addSyncTask(); run(999)
        assertEquals(0, count("hello"))
        mgr.addSyncTask(); run(999)
        assertEquals(0, count("hello"))
        run(1)
        assertEquals(1, count("hello"))
        // Gaps in messageId do not stop the sync; all four messages end up indexed.
        put("alice", 200, "hello b", id = 1001); put("alice", 300, "hello c", id = 1002)
        put("alice", 400, "hello d", id = 2500)
        sync()
        assertEquals(listOf(400L, 300L, 200L, 100L), times("hello"))
        // The sync version, kept under LUCENE_ plus the upper-cased account and _65536, ends at
        // 2500, the highest messageId saved.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LUCENE_${acc.uppercase()}_65536", 0)
        assertEquals(2500L, prefs.getLong("VERSION", -1))
    }

    @Test fun storeThatWentBackIsReindexedFromStart() {
        put("alice", 100, "hello a"); put("alice", 200, "hello b"); put("alice", 300, "hello c")
        sync()
        // Deleting message 3 from the store and syncing still leaves three entries. Clearing the
        // store and saving one new message makes the next sync drop the old entries, leaving only
        // 400.
        MsgDBHelper.deleteMessage(acc, 3); sync()
        assertEquals(3, count("hello"))
        MsgDBHelper.clearMessages(acc)
        put("alice", 400, "hello new"); sync()
        assertEquals(listOf(400L), times("hello"))
    }

    @Test fun modifyReindexesEditedMessagesAndDropsEmptied() {
        val a = put("alice", 100, "hello old"); val b = put("alice", 200, "hello gone")
        sync()
        // The edits are made on the saved objects without saving them again. The modify task,
        // keyed by uuid, indexes a's new text and drops b, whose content is now empty.
        a.content = "fresh words"; b.content = ""
        mgr.addModifyMsgTask(listOf(a.uuid, b.uuid)); run()
        assertEquals(0, count("hello"))
        assertEquals(listOf(100L), times("fresh"))
    }

    @Test fun deleteTasksRemoveTheirRecordsWithTheirBounds() {
        for (t in 1L..5L) put("alice", t * 100, "hello")
        put("t1", 150, "hello", TEAM); put("carol", 600, "hello")
        sync()
        val team = { svc.searchSessionMatchCount("hello", TEAM, "t1") }
        // Id 1 is the first message saved, at time 100.
        mgr.addDeleteMsgTask(1); run()
        assertEquals(listOf(500L, 400L, 300L, 200L), times("hello"))
        // The range 200..400 removes only 300, so neither bound is deleted.
        mgr.addDeleteSessionRangeTask(P2P, "alice", 200, 400); run()
        assertEquals(listOf(500L, 400L, 200L), times("hello"))
        // Before-time 150 removes the team message at exactly 150, while alice's 200, 400 and 500
        // stay.
        mgr.addDeleteMessagesBeforeTimeTask(150); run()
        assertEquals(0, team())
        assertEquals(3, count("hello"))
        mgr.addDeleteSessionTask(P2P, "alice"); run()
        assertEquals(0, count("hello"))
        assertEquals(1, count("hello", "carol"))
        // The type task with no arguments also removes carol's message.
        mgr.addDeleteMsgTypeTask(); run()
        assertEquals(0, count("hello", "carol"))
        // A sync after these deletes restores all five of alice's messages from the store, and
        // after delete-all a sync brings the team message back.
        sync()
        assertEquals(5, count("hello"))
        mgr.addDeleteAllTask(); run()
        assertEquals(0, count("hello", "carol"))
        sync()
        assertEquals(1, team())
    }

    @Test fun releaseKeepsTheIndexAndStopsTheOldInstance() {
        put("alice", 100, "hello"); sync()
        val old = mgr
        val thread = looper().thread
        // Releasing stops the old write thread within 5 s. A task added to the old instance does
        // not throw, the getter builds a new manager, and that manager still finds the indexed
        // message.
        LuceneIndexMsgManager.releaseInstance()
        thread.join(5000)
        assertFalse(thread.isAlive)
        old.addSyncTask()
        assertNotSame(old, mgr)
        assertEquals(1, count("hello"))
    }

    @Test fun pagingEdges() {
        for (t in 1L..3L) put("alice", t * 100, "hello")
        sync()
        // Page 0 acts as page 1, a page past the end is empty, and size 0 returns every match. A
        // null anchor starts from the newest. Page counts round up, so 3 matches at size 2 make 2
        // pages; size 0 gives 1 page and no matches give 0.
        assertEquals(listOf(300L), svc.searchSessionPageBlock("hello", P2P, "alice", 0, 1).times())
        assertEquals(listOf(100L), svc.searchSessionPageBlock("hello", P2P, "alice", 2, 2).times())
        assertTrue(svc.searchSessionPageBlock("hello", P2P, "alice", 3, 2)!!.isEmpty())
        assertEquals(3, svc.searchSessionPageBlock("hello", P2P, "alice", 1, 0)!!.size)
        assertEquals(listOf(300L, 200L), svc.searchSessionNextPageBlock("hello", P2P, "alice", null, 2).times())
        assertEquals(2, svc.searchSessionPageCount("hello", P2P, "alice", 2))
        assertEquals(1, svc.searchSessionPageCount("hello", P2P, "alice", 0))
        assertEquals(0, svc.searchSessionPageCount("nothing", P2P, "alice", 0))
    }

    @Test fun chinesePhraseVersusEnglishPrefix() {
        put("alice", 100, "我是小明"); put("alice", 200, "小王明天到"); put("alice", 300, "Hello世界")
        sync()
        // Chinese keys match as a phrase: "小明" skips "小王明天到", whose two characters are not
        // adjacent, while "明" alone finds both.
        assertEquals(listOf(100L), times("小明"))
        assertEquals(listOf(200L, 100L), times("明"))
        // English keys match by prefix regardless of case, so "HEL" finds "Hello世界" and "llo"
        // finds nothing. Space-separated terms must all occur in one message.
        assertEquals(listOf(300L), times("HEL"))
        assertEquals(listOf<Long>(), times("llo"))
        assertEquals(listOf(300L), times("hello 世界"))
        assertEquals(listOf<Long>(), times("hello 小明"))
    }

    /**
     * last, upper and lower go to searchLocalMessages unchanged, and the result arrives
     * synchronously through the Transaction with code 200.
     */
    private fun v2(limit: Int, keys: List<String>, last: Long = -1, upper: Long = Long.MAX_VALUE, lower: Long = 0,
                   match: V2NIMSearchKeywordMathType = V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR, conv: String? = null,
                   senders: List<String>? = null, types: List<V2NIMMessageType>? = null, subs: List<Int>? = null
    ): V2NIMMessageSearchResultImpl {
        val p = V2NIMMessageSearchExParamsBuilder.builder().withKeywordList(keys).withKeywordMatchType(match)
            .withLimit(limit).withConversationId(conv).withSenderAccountIds(senders).withMessageTypes(types)
            .withMessageSubtypes(subs).build()
        val trx = Transaction()
        mgr.searchLocalMessages(trx, p, last, upper, lower)
        assertEquals(200, trx.result)
        return trx.reply as V2NIMMessageSearchResultImpl
    }

    /**
     * Renders each item as the part of its conversation id after the last '|', its count, and its
     * message ids.
     */
    private fun V2NIMMessageSearchResultImpl.summary() = items.map { item ->
        item.conversationId.substringAfterLast('|') + " " + item.count + " " +
            item.messages.map { (it as V2NIMMessageImpl).messageId }
    }

    /**
     * These get ids 1 to 4 in save order. Only id 4 is in the team session, saved with msgType 100
     * and subtype 5, and id 2 is the message sent by carol.
     */
    private fun v2Data() {
        put("alice", 100, "hello world"); put("alice", 200, "hello there", from = "carol")
        put("alice", 300, "world only"); put("t1", 250, "hello team", TEAM, msgType = 100, sub = 5)
        sync()
    }

    @Test fun v2SearchGroupsPerConversationWithCountsAndPages() {
        v2Data()
        val r = v2(2, listOf("hello"))
        // Limit 2 keeps the two newest matches overall, 250 (id 4) and 200 (id 2). Each item's
        // count is still its conversation's full match total, and r.count is 3. The token joins
        // last, upper and lower with '|'. Passing 2 back returns alice's remaining id 1, and a
        // last of 99 starts from the newest again.
        assertEquals(listOf("t1 1 [4]", "alice 2 [2]"), r.summary())
        assertEquals(3, r.count)
        assertTrue(r.hasMore())
        assertEquals("2|${Long.MAX_VALUE}|0", r.nextPageToken)
        val next = v2(2, listOf("hello"), last = 2)
        assertEquals(listOf("alice 2 [1]"), next.summary())
        assertFalse(next.hasMore())
        assertEquals(listOf("t1 1 [4]"), v2(1, listOf("hello"), last = 99).summary())
    }

    @Test fun v2KeywordModesTimeWindowAndFilters() {
        v2Data()
        // ADD requires both keywords and leaves id 1. OR returns all three alice messages, and
        // alice now sorts first because its newest match, 300, is later than 250.
        assertEquals(listOf("alice 1 [1]"), v2(10, listOf("hello", "world"), match = V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD).summary())
        assertEquals(listOf("alice 3 [3, 2, 1]", "t1 1 [4]"), v2(10, listOf("hello", "world")).summary())
        // Both window bounds are inclusive, so 200 and 250 are both in.
        assertEquals(listOf("t1 1 [4]", "alice 1 [2]"), v2(10, listOf("hello"), upper = 250, lower = 200).summary())
        assertEquals(listOf("alice 2 [2, 1]"), v2(10, listOf("hello"), conv = "$acc|1|alice").summary())
        assertEquals(listOf("alice 1 [2]"), v2(10, listOf("hello"), senders = listOf("carol")).summary())
        // When a conversation id is given, that conversation is listed even if the filters leave
        // count 0 and no messages.
        assertEquals(listOf("alice 0 []"), v2(10, listOf("hello"), conv = "$acc|1|alice", senders = listOf("dave")).summary())
        // Only the team message, saved with msgType 100, passes the CUSTOM type filter, and
        // subtype 5 selects the same message.
        assertEquals(listOf("t1 1 [4]"), v2(10, listOf("hello"), types = listOf(V2NIMMessageType.V2NIM_MESSAGE_TYPE_CUSTOM)).summary())
        assertEquals(listOf("t1 1 [4]"), v2(10, listOf("hello"), subs = listOf(5)).summary())
    }
}
