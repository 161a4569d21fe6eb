/*
 * Checks how TlsLinkCache takes the tlslink list from an LBS answer and hands out links. The first
 * constructor flag makes it follow LbsManager responses, and the second makes it load lazily from
 * a stored answer. reserveCurrentLink claims a host:port and advances to the next entry.
 * onTlsLinkProbeFinished releases the claim and, for the current answer, can end probing.
 */
package com.netease.nimlib.push.tls

import com.netease.nimlib.NimCore
import com.netease.nimlib.biz.BizPreferences
import com.netease.nimlib.push.net.lbs.LbsManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TlsLinkCacheTest {

    @Before
    fun setUp() {
        NimCore.setContext(RuntimeEnvironment.getApplication())
        NimCore.setAppKey("app1")
        NimCore.setSdkOptions(null)
    }

    /**
     * Builds the answer shape the cache reads: common.tlslink as a JSON array of host:port
     * strings.
     */
    private fun lbs(vararg links: String) = JSONObject().put("common", JSONObject().put("tlslink", JSONArray(links.toList()))).toString()

    private fun TlsLinkCache.current() = currentLink?.address

    @Test
    fun takesLinksFromLbsAnswersTheListenerAndLazily() {
        val cache = TlsLinkCache(false, false)
        // A cache that has had no answer yet still reports a link as available.
        assertTrue(cache.hasAvailableLink())
        // Entries without a port, or with port 0 or 70000, are dropped, and the bracketed IPv6
        // host loses its brackets, so ::1:443 comes first.
        cache.updateFromLbsResponse(lbs("bad", "h.test:0", "h.test:70000", "[::1]:443", "a.test:1"))
        assertEquals("::1:443", cache.current())
        assertTrue(cache.reserveCurrentLink().isFresh)
        assertEquals("a.test:1", cache.current())
        // Text that is not JSON leaves the list as it was, while JSON without tlslink clears it.
        cache.updateFromLbsResponse("not json")
        assertEquals("a.test:1", cache.current())
        cache.updateFromLbsResponse("""{"common":{}}""")
        assertNull(cache.current())
        assertFalse(cache.hasAvailableLink())

        val listening = TlsLinkCache(true, false)
        // A non-200 response is ignored, and only the 200 answer reaches the listening cache.
        LbsManager.getInstance().onResponse(500, lbs("x.test:1"))
        assertNull(listening.current())
        LbsManager.getInstance().onResponse(200, lbs("x.test:1"))
        assertEquals("x.test:1", listening.current())

        // Lazily: the answer stored for this app key first, else the LBS manager's last answer.
        BizPreferences.getPreferences().edit().clear().commit()
        TlsLinkCache(false, true).updateFromLbsResponse(lbs("s.test:1"))
        assertEquals("s.test:1", TlsLinkCache(false, true).current())
        NimCore.setAppKey("app2")
        assertEquals("x.test:1", TlsLinkCache(false, true).current())
    }

    @Test
    fun reservesEachHostPortOnceAndIgnoresAStaleFinish() {
        val cache = TlsLinkCache(false, false)
        val empty = cache.reserveCurrentLink()
        assertNull(empty.link)
        assertFalse(empty.isFresh)

        // The repeated h.test:1 shows that reservation is per host:port. The second entry is held
        // by the first reservation, so it is not fresh, and the current link does not move until
        // the first is finished.
        cache.updateFromLbsResponse(lbs("h.test:1", "h.test:1", "h.test:2"))
        val first = cache.reserveCurrentLink()
        assertTrue(first.isFresh)
        val duplicate = cache.reserveCurrentLink()
        assertFalse(duplicate.isFresh)
        assertEquals("h.test:1", duplicate.link.address)
        assertEquals("h.test:1", cache.current())
        cache.onTlsLinkProbeFinished(first, false)
        val second = cache.reserveCurrentLink()
        assertTrue(second.isFresh)
        assertEquals("h.test:2", cache.current())

        // A finish for an older config releases its key but does not end probing.
        cache.updateFromLbsResponse(lbs("h.test:1", "h.test:3"))
        cache.onTlsLinkProbeFinished(second, true)
        assertEquals("h.test:1", cache.current())
        val third = cache.reserveCurrentLink()
        assertTrue(third.isFresh)
        // Finishing with true on the current answer ends probing, leaving no current link until a
        // new answer arrives.
        cache.onTlsLinkProbeFinished(third, true)
        assertNull(cache.current())
        assertFalse(cache.hasAvailableLink())
        assertFalse(cache.reserveCurrentLink().isFresh)
        cache.updateFromLbsResponse(lbs("h.test:3"))
        assertEquals("h.test:3", cache.current())
    }
}
