/*
 * Drives the local-preview platform view through the Flutter engine of a launched MainActivity and
 * checks the canvases it sets on the NERtc singleton. Views are created by id with optional args,
 * the NERtcVideoView is read as the container's first child, and each view answers on a channel
 * named after the view type and its id. setUp clears the local canvas so assertions on it start
 * from null.
 */
package com.netease.nertcflutter

import android.view.ViewGroup
import com.draderen.draderen_flutter_app.MainActivity
import com.draderen.draderen_flutter_app.dart
import com.draderen.draderen_flutter_app.launchMainWithConsent
import com.netease.lava.nertc.sdk.NERtc
import com.netease.lava.nertc.sdk.video.NERtcVideoView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NERtcLocalPreviewTest {
    private lateinit var main: MainActivity
    private val rtc get() = NERtc.getInstance()
    private val views get() = main.flutterEngine.platformViewsController

    @Before
    fun setUp() {
        main = launchMainWithConsent().get()
        rtc.setupLocalVideoCanvas(null)
    }

    private fun create(id: Int, args: Any?) =
        (views.createView(NERtcLocalPreviewFactory.VIEW_TYPE, id, args).view as ViewGroup).getChildAt(0) as NERtcVideoView

    private fun call(id: Int, method: String = "getSetupResult") =
        main.dart().call("${NERtcLocalPreviewFactory.VIEW_TYPE}/$id", method)

    @Test
    fun createsLocalAndRemotePreviews() {
        val local = create(1, null)
        val remote = create(2, mapOf("uid" to 7))
        assertSame(local, rtc.localVideoView)
        assertSame(remote, rtc.getRemoteVideoView(7))
        // Null args give the mirrored local canvas, while a uid map gives that uid's remote
        // canvas, unmirrored.
        assertEquals(listOf(true, false), listOf(local.isMirror, remote.isMirror))
    }

    @Test
    fun getSetupResultAnswersTheCanvasCode() {
        create(3, mapOf("uid" to 11))
        create(4, mapOf("uid" to 0))
        assertEquals(0, call(3).result)
        // uid 11 answers 0 and uid 0 answers -2; any other method name is reported as not
        // implemented.
        assertEquals(-2, call(4).result)
        assertTrue(call(3, "other").notImplemented)
    }

    @Test
    fun disposeReleasesTheCanvasOfItsOwnBranch() {
        val local = create(5, null)
        create(6, mapOf("uid" to 8))
        views.disposeView(6)
        assertNull(rtc.getRemoteVideoView(8))
        assertSame(local, rtc.localVideoView)
        // Disposing a view clears only the canvas of its own kind, and its channel stops
        // answering.
        assertTrue(call(6).notImplemented)
        views.disposeView(5)
        assertNull(rtc.localVideoView)
    }

    @Test
    fun uidAndOverlayArgumentParsing() {
        val long = create(7, mapOf("uid" to 9_000_000_000L, "overlay" to true))
        assertSame(long, rtc.getRemoteVideoView(9_000_000_000L))
        assertTrue(long.isZOrderMediaOverlay)
        // String values are not parsed: uid "10" gives the local canvas and overlay "true" leaves
        // overlay off. A non-map argument also gives the local canvas.
        val text = create(8, mapOf("uid" to "10", "overlay" to "true"))
        assertSame(text, rtc.localVideoView)
        assertFalse(text.isZOrderMediaOverlay)
        assertSame(create(9, "not a map"), rtc.localVideoView)
    }
}
