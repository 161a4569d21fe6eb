/*
 * Robolectric tests for the app's own method channels on a MainActivity launched with consent.
 * They cover lifecycle and privacy consent, the install-store label, status-bar visibility, the
 * install referrer, the push token and offline-push click data. Calls go through a Dart-side
 * helper, except the referrer, which is sent raw so that every reply can be counted after the main
 * looper's clock is advanced. The referrer tests register a referrer service in the shadow package
 * manager and route binds of it to an in-process binder. NimClickStore.pending is reset before
 * each test because it otherwise carries a click from one test into the next.
 */
package com.draderen.draderen_flutter_app

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import android.provider.OpenableColumns
import android.view.WindowInsets
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lifecycle = "com.draderen/app_lifecycle/methods"
    private val statusBar = "com.draderen/call_status_bar"
    private val nimClick = "com.draderen/push/nim_click"

    @Before
    fun noPendingClick() {
        NimClickStore.pending = null
    }

    /**
     * Asks for the pending offline-push click. The tests show it returns a map once and null on
     * the next read.
     */
    private fun click(main: MainActivity) = main.dart().call(nimClick, "getOfflinePushClickData").result

    /**
     * Builds a launcher intent carrying session extras. sessionType is left out when type is null,
     * so tests can cover the missing case.
     */
    private fun session(id: String, type: String? = null) =
        launcherIntent().putExtra("sessionId", id).apply { type?.let { putExtra("sessionType", it) } }

    /**
     * Makes the package manager report a service at that component with the bind intent filter,
     * and routes binds to it to a binder whose c override returns answer().
     */
    private fun playReferrerService(answer: () -> Bundle) {
        val play = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = play.packageName; versionCode = 80_837_300 })
            addOrUpdateService(ServiceInfo().apply { packageName = play.packageName; name = play.className })
            addIntentFilterForService(play, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        }
        shadowOf(app).setComponentNameAndServiceForBindService(play, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?): Bundle = answer()
        })
    }

    /** Every reply to one getInstallReferrer, collected until well past the 3 s timeout. */
    private fun referrerReplies(main: MainActivity): List<Any?> {
        val replies = mutableListOf<Any?>()
        // Each envelope's first element is appended, so a second reply would show up as a second
        // list entry.
        main.flutterEngine.dartExecutor.sendFromDart("com.draderen/install_referrer", MethodCall("getInstallReferrer", null)) {
            replies += (it as List<*>)[0]
        }
        // Advances the main looper's clock four seconds so that replies driven by a delay also
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return replies
    }

    @Test
    fun appLifecycleChannel() {
        // Gives the app a known installing package for getInstallStoreCode to map.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.xiaomi.market")
        val dart = launchMainWithConsent().get().dart()
        assertEquals(true, dart.call(lifecycle, "moveTaskToBack").result)
        assertEquals(true, dart.call(lifecycle, "hasPrivacyConsent").result)
        assertEquals("xiaomi", dart.call(lifecycle, "getInstallStoreCode").result)
        assertFalse(dart.call(lifecycle, "notifyPrivacyConsentGranted").isError)

        // Four bytes are enough here because the test checks only the size and content of what was
        // copied.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        assertEquals(true, dart.call(lifecycle, "copyPromoQrImage", png).result)
        // The copy puts a content URI on the clipboard. Its size column and the file under
        // cacheDir at the URI's path must both match the bytes sent.
        val uri = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).uri
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(png.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertArrayEquals(png, File(app.cacheDir, uri.path!!).readBytes())
        // Empty bytes and a missing argument are both errors.
        assertTrue(dart.call(lifecycle, "copyPromoQrImage", ByteArray(0)).isError)
        assertTrue(dart.call(lifecycle, "copyPromoQrImage").isError)

        // After setInstallTimes(0L), saving consent is expected to fail with
        // privacy_consent_save_failed, and hasPrivacyConsent reads false.
        setInstallTimes(0L)
        assertEquals("privacy_consent_save_failed", dart.call(lifecycle, "notifyPrivacyConsentGranted").errorCode)
        assertEquals(false, dart.call(lifecycle, "hasPrivacyConsent").result)
    }

    @Test
    fun storeLabelsFromInstallerNames() {
        val pm = app.packageManager
        // Sets the installing and initiating packages, then resolves the label directly through
        // InstallStoreSource without using the channel.
        fun label(installing: String?, initiating: String? = null): String {
            shadowOf(pm).setInstallSourceInfo(app.packageName, initiating, installing)
            return InstallStoreSource.resolve(pm, app.packageName)
        }
        // Each installer name maps to its label. The upper-case entry shows that matching ignores
        // case, and an unlisted name gives unknown.
        mapOf(
            "com.android.vending" to "google", "com.hihonor.appmarket" to "honor", "com.huawei.appmarket" to "huawei",
            "com.xiaomi.market" to "xiaomi", "com.heytap.market" to "oppo", "com.bbk.appstore" to "vivo",
            "com.tencent.android.qqdownloader" to "yingyongbao", "com.google.android.packageinstaller" to "web",
            "COM.HUAWEI.APPMARKET" to "huawei", "com.huawei.honor.store" to "honor", "com.example.store" to "unknown",
        ).forEach { (installer, store) -> assertEquals(installer, store, label(installer)) }
        // With no installing package, the initiating package decides the label.
        assertEquals("oppo", label(null, "com.oppo.market"))
        // A blank installer with no initiator counts as web.
        assertEquals("web", label(" ", null))
    }

    @Test
    fun statusBarChannel() {
        val main = launchMainWithConsent().get()
        val dart = main.dart()
        // Reads the status bars' visibility from the decor view's root insets, so the check
        // follows what the window applied.
        fun shown() = main.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
        assertFalse(dart.call(statusBar, "setHidden", true).isError)
        assertFalse(shown())
        assertFalse(dart.call(statusBar, "setHidden", false).isError)
        assertTrue(shown())
        // A string argument is refused with INVALID_ARGUMENT and leaves the bar as it was.
        assertEquals("INVALID_ARGUMENT", dart.call(statusBar, "setHidden", "true").errorCode)
        assertTrue(shown())
    }

    @Test
    fun installReferrerComesFromThePlayService() {
        playReferrerService { Bundle().apply { putString("install_referrer", "utm_source=promo") } }
        // The service's install_referrer string is the one and only reply.
        assertEquals(listOf("utm_source=promo"), referrerReplies(launchMainWithConsent().get()))
    }

    @Test
    fun installReferrerRepliesOnceEmptyWithoutOrOnAFailingPlayService() {
        val main = launchMainWithConsent().get()
        // With no service installed, and again when the service throws, exactly one empty-string
        // reply arrives within the four seconds.
        assertEquals(listOf(""), referrerReplies(main))
        playReferrerService { throw RemoteException("play store died") }
        assertEquals(listOf(""), referrerReplies(main))
    }

    @Test
    fun pushTokenAndOfflinePushClick() {
        // The extras are padded with spaces, and the expected map shows they are trimmed.
        val controller = launchMainWithConsent(session(" 42 ", " P2P "))
        val main = controller.get()
        val token = main.dart().call("com.draderen/push/methods", "getPushToken").result as String
        assertTrue(token.isNotEmpty())
        // A second request returns the same token.
        assertEquals(token, main.dart().call("com.draderen/push/methods", "getPushToken").result)
        assertEquals(mapOf("sessionId" to "42", "sessionType" to "P2P"), click(main))
        // The click is handed out once, so reading it again gives null.
        assertNull(click(main))
        // A new intent on the running activity stores a fresh click.
        controller.newIntent(session("7", "Team"))
        assertEquals(mapOf("sessionId" to "7", "sessionType" to "Team"), click(main))
    }

    @Test
    fun offlinePushClickNeedsBothValuesAndTheLatestWins() {
        // A blank sessionId stores no click.
        val controller = launchMainWithConsent(session(" ", "P2P"))
        val main = controller.get()
        assertNull(click(main))
        controller.newIntent(session("1", "P2P"))
        controller.newIntent(session("2", "Team"))
        // Intents with sessionType missing or blank do not replace the stored click. The last
        // complete one, session 2, is therefore what the read returns, and then nothing is left.
        controller.newIntent(session("3"))
        controller.newIntent(session("4", "  "))
        assertEquals(mapOf("sessionId" to "2", "sessionType" to "Team"), click(main))
        assertNull(click(main))
    }
}
