/*
 * Drives the native incoming-call bridge end to end under Robolectric: Dart-side method calls go
 * through DartSide, and the test then runs IncomingCallService, IncomingCallActivity and
 * IncomingCallActionReceiver by hand from the intents and notifications they leave behind. Each
 * test starts from a reset store and a freshly launched MainActivity, then checks the call state
 * in NativeCallBridgeStore, the foreground notification, the full-screen screen and the events
 * sent on the event channel. Service intents recorded by the shadow application are consumed one
 * at a time through runService, so each step that requests a service change must be followed by a
 * runService before its effect can be read.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** Robolectric's notification service never grants full-screen intents; this one answers [granted]. */
@Implements(NotificationManager::class)
class FullScreenIntentShadow : ShadowNotificationManager() {
    /**
     * A companion var, so the one value is read by every instance of the shadow; tests that
     * install the shadow set it before querying.
     */
    companion object { var granted = false }

    @Implementation
    fun canUseFullScreenIntent() = granted
}

@RunWith(RobolectricTestRunner::class)
class NativeCallBridgeTest {
    private val m = NativeCallBridgeStore.METHOD_CHANNEL_NAME
    private val e = NativeCallBridgeStore.EVENT_CHANNEL_NAME
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var dart: DartSide
    /**
     * Keeps the controller of the running service between runService calls so later intents reach
     * the same instance; null once the service has stopped itself.
     */
    private var service: ServiceController<IncomingCallService>? = null
    /**
     * Incremented for each startCommand so every delivery gets a distinct start id, as Android
     * gives.
     */
    private var startId = 0

    @Before
    fun reset() {
        // Store state is process-wide and outlives a test, so any call left by an earlier test is
        // ended first.
        NativeCallBridgeStore.forceEndAllCalls(app, "reset")
        // The no-op sink takes whatever the reset produced, and detaching it then leaves the store
        // with no listener; eventsBufferedAfterCancelFlushInOrderOnNextListen expects no reset
        // event among its buffered ones.
        NativeCallBridgeStore.attachEventSink {}
        NativeCallBridgeStore.attachEventSink(null)
        // Launching with consent gives a MainActivity whose FlutterEngine executor carries the
        // channels.
        main = launchMainWithConsent().get()
        dart = main.dart()
        // Intents recorded during launch are dropped so nextStartedService and nextStartedActivity
        // return only what the test itself triggers.
        shadowOf(app).clearStartedServices()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun call(method: String, args: Any? = null) = dart.call(m, method, args)
    /**
     * Defaults to call c1 with video; the payload's displayName is what the notification and
     * screen show.
     */
    private fun show(id: String = "c1", video: Boolean = true) =
        call("showIncomingCall", mapOf("callId" to id, "handle" to "h1", "displayName" to "Alice", "hasVideo" to video))

    /**
     * Each event map is reduced to [type, callId, reason], with absent keys as null;
     * forceEndAllCalls, for example, yields [callEnded, null, logout].
     */
    private fun events() = dart.eventsOf(e).map { (it as Map<*, *>).let { ev -> listOf(ev["type"], ev["callId"], ev["reason"]) } }

    /** Delivers the next recorded service intent to the running service (created first if none), as Android would. */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService): IncomingCallService {
        // A running service gets the new intent on the same instance, as Android delivers
        // onStartCommand to an existing service instead of creating another.
        val c = service?.withIntent(intent) ?: Robolectric.buildService(IncomingCallService::class.java, intent).create()
        c.startCommand(0, ++startId)
        // After stopSelf the controller is destroyed and dropped, so the next intent creates a
        // fresh service.
        service = if (shadowOf(c.get()).isStoppedBySelf) null.also { c.destroy() } else c
        return c.get()
    }

    /**
     * The notification last handed to startForeground, or null if the service never went
     * foreground.
     */
    private fun IncomingCallService.notification() = shadowOf(this).lastForegroundNotification
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Builds the screen from the intent saved in the notification's full-screen PendingIntent,
     * which is what the system would launch.
     */
    private fun openScreen(n: Notification): Activity =
        Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup().get()

    /**
     * Calls the receiver directly with the saved intent of the action whose title matches; first
     * throws if no action has that title.
     */
    private fun tapAction(n: Notification, title: String) =
        IncomingCallActionReceiver().onReceive(app, shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent)

    /**
     * Depth-first, root first, so every descendant of the decor view is searched.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.texts() = views(window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Button extends TextView, so buttons are found by their label too.
     */
    private fun Activity.button(label: String) = views(window.decorView).first { it is TextView && it.text == label }

    /**
     * Consumes the next started activity, so a second call checks a second start.
     */
    private fun assertAppBroughtToFront() =
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

    /**
     * The stop request is itself a recorded service intent; running it must both remove the
     * foreground notification and call stopSelf.
     */
    private fun assertServiceStopped() {
        val svc = runService()
        assertTrue(shadowOf(svc).isForegroundStopped && shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun showIncomingCallPostsNotificationAndFullScreen() {
        // A blank callId is refused with false and no service start is recorded.
        assertEquals(false, call("showIncomingCall", mapOf("callId" to " ", "handle" to "h1")).result)
        assertNull(shadowOf(app).nextStartedService)

        assertEquals(true, show().result)
        val n = runService().notification()
        // The wording depends on hasVideo; the voice variant is checked in the next test.
        assertEquals("Alice 邀请你进行视频通话", n.text())
        assertEquals(listOf("拒绝", "接听"), n.actions.map { it.title.toString() })
        val screen = openScreen(n)
        assertTrue(screen.texts().containsAll(listOf("Alice", "邀请你进行视频通话", "视频来电", "拒绝", "接听")))
        assertEquals(NativeCallState.INCOMING, NativeCallBridgeStore.currentCall?.state)
    }

    @Test
    fun acceptOnScreenConnectsAndBuffersEventsUntilListen() {
        show(video = false)
        val screen = openScreen(runService().notification())
        assertTrue(screen.texts().contains("邀请你进行语音通话"))
        // The click on the screen must finish it, move the call to CONNECTING, update the
        // notification and bring MainActivity forward.
        screen.button("接听").performClick()

        assertTrue(screen.isFinishing)
        assertEquals(NativeCallState.CONNECTING, NativeCallBridgeStore.currentCall?.state)
        assertEquals("正在接听…", runService().notification().text())
        assertAppBroughtToFront()
        // Nothing is listening on the event channel yet, so both events stay buffered and arrive
        // in order only after listen.
        assertTrue(events().isEmpty())
        dart.listen(e)
        assertEquals(listOf(listOf("accept", "c1", null), listOf("openCallUi", "c1", null)), events())
    }

    @Test
    fun acceptFromNotificationActionConnectsAndClosesScreen() {
        // Listening first means events are delivered directly rather than flushed later.
        dart.listen(e)
        show()
        val n = runService().notification()
        val screen = openScreen(n)
        // The accept action of the notification must close an already open screen as well.
        tapAction(n, "接听")

        assertTrue(screen.isFinishing)
        assertEquals(NativeCallState.CONNECTING, NativeCallBridgeStore.currentCall?.state)
        assertEquals("正在接听…", runService().notification().text())
        assertEquals(listOf(listOf("accept", "c1", null), listOf("openCallUi", "c1", null)), events())
        assertAppBroughtToFront()
    }

    @Test
    fun declineEndsCallStopsServiceAndClosesScreen() {
        dart.listen(e)
        show()
        val n = runService().notification()
        val screen = openScreen(n)
        tapAction(n, "拒绝")

        // Declining produces two events, the decline itself and then callEnded with reason
        // declined.
        assertEquals(listOf(listOf("decline", "c1", null), listOf("callEnded", "c1", "declined")), events())
        assertNull(NativeCallBridgeStore.currentCall)
        assertServiceStopped()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun setCallConnectedShowsOngoingAndClosesScreen() {
        show()
        val screen = openScreen(runService().notification())
        // A successful call whose result is null.
        assertEquals(null, call("setCallConnected", mapOf("callId" to "c1", "displayName" to "Alice")).result)

        assertTrue(screen.isFinishing)
        val n = runService().notification()
        assertEquals("通话进行中", n.text())
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(NativeCallState.CONNECTED, NativeCallBridgeStore.currentCall?.state)
    }

    @Test
    fun endCallAndForceEndAllCallsClearCallStopServiceAndReport() {
        dart.listen(e)
        show()
        runService()
        call("endCall", mapOf("callId" to "c1", "reason" to "hangup"))
        assertNull(NativeCallBridgeStore.currentCall)
        assertServiceStopped()

        show("c2")
        runService()
        call("forceEndAllCalls", mapOf("reason" to "logout"))
        assertNull(NativeCallBridgeStore.currentCall)
        assertServiceStopped()
        // The forced end carries no callId, so only the reason identifies it.
        assertEquals(listOf(listOf("callEnded", "c1", "hangup"), listOf("callEnded", null, "logout")), events())
    }

    @Test
    fun callNotificationPostedWithoutForegroundIsClearedWhenTheCallEnds() {
        show()
        // Built by hand rather than through runService so the startForeground failure can be armed
        // between create and startCommand.
        val c = Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService).create()
        shadowOf(c.get()).setThrowInStartForeground(SecurityException("foreground start refused"))
        c.startCommand(0, ++startId)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Even though startForeground threw, one call notification was posted through
        // NotificationManager.
        assertEquals(listOf("Draderen 来电"), posted.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        call("endCall", mapOf("callId" to "c1", "reason" to "hangup"))
        // Running the stop intent must cancel that posted notification too, not only a foreground
        // one.
        runService()
        assertTrue(posted.allNotifications.isEmpty())
    }

    @Test
    @Config(shadows = [FullScreenIntentShadow::class])
    fun fullScreenIntentPermissionOpensSettingsOnlyWhileNotGranted() {
        // Set explicitly so the result does not depend on a value left by another test.
        FullScreenIntentShadow.granted = false
        assertEquals(false, call("areFullScreenIntentEnabled").result)
        call("requestFullScreenIntentPermission")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:${app.packageName}", settings.dataString)

        FullScreenIntentShadow.granted = true
        assertEquals(true, call("areFullScreenIntentEnabled").result)
        call("requestFullScreenIntentPermission")
        // Once granted, the request starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun payloadParsingTrimsAndFallsBack() {
        show()
        runService()
        // Null arguments are refused with false.
        assertEquals(false, call("showIncomingCall", null).result)
        // callId is trimmed, blank handle and empty displayName fall back to unknown, the string
        // "true" is not taken as a boolean, a blank avatarUrl becomes null and extra keys are
        // turned into strings (1 becomes "1").
        val args = mapOf("callId" to " c9 ", "handle" to " ", "displayName" to "", "hasVideo" to "true", "avatarUrl" to " ", "extra" to mapOf(1 to "x"))
        assertEquals(true, call("showIncomingCall", args).result)
        assertEquals(NativeCallPayload("c9", "unknown", "unknown", false, null, mapOf("1" to "x")), NativeCallBridgeStore.currentCall)
        val n = runService().notification()
        assertEquals("unknown 邀请你进行语音通话", n.text())
        assertTrue(openScreen(n).texts().containsAll(listOf("unknown", "语音来电")))
        // With no displayName the handle is used as the display name.
        call("showIncomingCall", mapOf("callId" to "c8", "handle" to "bob"))
        assertEquals("bob", NativeCallBridgeStore.currentCall?.displayName)
    }

    @Test
    fun mismatchedCallIdsLeaveCurrentCall() {
        dart.listen(e)
        show()
        val n = runService().notification()
        val screen = openScreen(n)
        // An accept for a call id that is not the current one.
        val stale = Intent(app, IncomingCallActionReceiver::class.java).setAction(IncomingCallActionReceiver.ACTION_ACCEPT)
            .putExtra(NativeCallBridgeStore.EXTRA_CALL_ID, "old")
        IncomingCallActionReceiver().onReceive(app, stale)
        assertEquals(NativeCallState.INCOMING, NativeCallBridgeStore.currentCall?.state)
        // The mismatched accept leaves state untouched and starts neither the service nor closes
        // the screen.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(screen.isFinishing)

        // endCall with a different id keeps c1 as the current call, yet the service is stopped and
        // callEnded is still reported with the given id and reason.
        call("endCall", mapOf("callId" to "old", "reason" to "timeout"))
        assertEquals("c1", NativeCallBridgeStore.currentCall?.callId)
        assertServiceStopped()
        assertEquals(listOf("callEnded", "old", "timeout"), events().last())

        // A blank callId in endCall clears the current call.
        call("endCall", mapOf("callId" to " ", "reason" to "x"))
        assertNull(NativeCallBridgeStore.currentCall)
    }

    @Test
    fun eventsBufferedAfterCancelFlushInOrderOnNextListen() {
        dart.listen(e)
        // After cancel the Dart side no longer receives events, so the next three must be
        // buffered.
        dart.cancel(e)
        call("endCall", mapOf("callId" to "a", "reason" to "r1"))
        call("forceEndAllCalls", mapOf("reason" to "r2"))
        call("endCall", mapOf("callId" to "b", "reason" to "r3"))
        assertTrue(events().isEmpty())
        dart.listen(e)
        call("endCall", mapOf("callId" to "c", "reason" to "r4"))
        // The three buffered events flush in their original order on the new listen, followed by
        // the live one.
        assertEquals(listOf("a", null, "b", "c"), events().map { it[1] })
    }

    @Test
    fun serviceFallsBackToCachedCallWhenIntentHasNoPayload() {
        // Intents carrying only an action, with no call payload.
        val bare = { action: String -> Intent(app, IncomingCallService::class.java).setAction("com.draderen.draderen_flutter_app.action.$action") }
        // With no current call, the service stops itself without posting a notification.
        val empty = runService(bare("SHOW_CONNECTING"))
        assertTrue(shadowOf(empty).isStoppedBySelf)
        assertNull(empty.notification())

        show()
        // Drops the intent show() recorded so the notification can only come from the call the
        // store cached.
        shadowOf(app).clearStartedServices()
        val n = runService(bare("SHOW_CONNECTED")).notification()
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("通话进行中", n.text())
        // The store's call moves to CONNECTED through the service path, without setCallConnected
        // being called.
        assertEquals(NativeCallState.CONNECTED, NativeCallBridgeStore.currentCall?.state)
    }
}
