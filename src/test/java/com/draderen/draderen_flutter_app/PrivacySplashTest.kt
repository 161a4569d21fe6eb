/*
 * Covers the consent-gated launch: MainActivity forwarding to PrivacyConsentActivity, the consent
 * dialog's links and buttons, consent tied to the install and update times, the splash overlay and
 * its timing, and starting vendor SDKs once consent exists. Before each test the private static
 * vendorSdksReady flag of DraderenNimApplication is cleared by reflection so every test starts as
 * a new process would. Install times are set through setInstallTimes because consent is stored
 * against them. The splash tests combine real sleeps with idling the paused main looper, as the
 * checked removal depends on both elapsed wall time and posted delays.
 */
package com.draderen.draderen_flutter_app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivacySplashTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = setVendorSdksReady(false)

    /**
     * The field is static, so setBoolean takes a null receiver; isAccessible is needed because it
     * is private.
     */
    private fun setVendorSdksReady(ready: Boolean) = DraderenNimApplication::class.java
        .getDeclaredField("vendorSdksReady").apply { isAccessible = true }.setBoolean(null, ready)

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun main(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent)

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Recursive search for every SplashLaunchView under a view.
     */
    private fun overlays(view: View): List<SplashLaunchView> = when (view) {
        is SplashLaunchView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { overlays(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainActivity.overlays() = overlays(window.decorView)

    /**
     * The launch's action, data and extra must survive both hops, through consent and back to
     * MainActivity.
     */
    private fun assertCarriesLaunch(intent: Intent) {
        assertEquals("com.draderen.OPEN", intent.action)
        assertEquals(Uri.parse("draderen://chat/7"), intent.data)
        assertEquals("v", intent.getStringExtra("k"))
    }

    @Test
    fun consentGateHandsTheLaunchToTheDialogAndAgreeingOpensMain() {
        // A nonzero install time, since consent cannot be stored while it is 0.
        setInstallTimes(1_000L)
        val launch = Intent("com.draderen.OPEN", Uri.parse("draderen://chat/7"))
            .setClass(app, MainActivity::class.java).putExtra("k", "v")
        // Without consent MainActivity finishes at once and forwards the launch to the consent
        // screen.
        assertTrue(main(launch).setup().get().isFinishing)
        val toConsent = nextStarted()
        assertEquals(PrivacyConsentActivity::class.java.name, toConsent.component?.className)
        assertCarriesLaunch(toConsent)

        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java, toConsent).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(R.id.privacy_message)
        val text = message.text as Spanned
        // Sorted by start so the links come in their order in the text.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy(text::getSpanStart)
        assertEquals(listOf("《隐私政策》", "《用户协议》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // Clicking each link starts an activity; its data is collected per link, in order.
        assertEquals(listOf("privacy", "terms").map { "https://www.app-site.example/app/$it.html" },
            links.map { it.onClick(message); nextStarted().dataString })

        dialog.findViewById<Button>(R.id.btn_agree).performClick()
        assertTrue(DraderenPrivacyConsent.hasAgreed(app))
        assertTrue(consent.isFinishing)
        val toMain = nextStarted()
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        // The extra marks a launch right after agreeing, which changes the splash (see the cream
        // test below).
        assertTrue(toMain.getBooleanExtra(PrivacyConsentActivity.EXTRA_PRIVACY_JUST_AGREED, false))
        assertCarriesLaunch(toMain)
        // Now that consent exists, MainActivity stays open.
        assertFalse(main(toMain).setup().get().isFinishing)
    }

    @Test
    fun disagreeingLeavesTheApp() {
        setInstallTimes(1_000L)
        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java).setup().get()
        val previous = System.getSecurityManager()
        var exitStatus: Int? = null
        // System.exit is turned into an exception that records the status, while other permission
        // checks pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit $status")
            }
        })
        try {
            // The disagree click must reach System.exit, so it throws here; finally restores the
            // previous manager even if the assert fails.
            assertThrows(SecurityException::class.java) {
                ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_disagree).performClick()
            }
        } finally {
            System.setSecurityManager(previous)
        }
        assertEquals(0, exitStatus)
        assertTrue(consent.isFinishing)
        assertFalse(DraderenPrivacyConsent.hasAgreed(app))
    }

    @Test
    fun consentIsBoundToTheInstallTimes() {
        setInstallTimes(0L)
        // With install time 0 consent cannot be stored and markAgreed reports false.
        assertFalse(DraderenPrivacyConsent.markAgreed(app))
        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        agree.performClick()
        // A failed save keeps both buttons usable, shows a toast, and neither finishes nor starts
        // anything.
        assertTrue(agree.isEnabled && dialog.findViewById<Button>(R.id.btn_disagree).isEnabled)
        assertEquals("无法保存隐私选择，请重试", ShadowToast.getTextOfLatestToast())
        assertFalse(consent.isFinishing || DraderenPrivacyConsent.hasAgreed(app))
        assertNull(shadowOf(app).nextStartedActivity)

        setInstallTimes(1_000L)
        agree.performClick()
        assertTrue(consent.isFinishing && DraderenPrivacyConsent.hasAgreed(app))
        // Consumes the MainActivity start so the later check sees only the next start.
        nextStarted()
        // A different lastUpdateTime invalidates the stored consent, so MainActivity forwards to
        // the consent screen again.
        setInstallTimes(1_000L, 2_000L)
        assertFalse(DraderenPrivacyConsent.hasAgreed(app))
        assertTrue(main(launcherIntent()).setup().get().isFinishing)
        assertEquals(PrivacyConsentActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun splashCoversTheLaunchUntilTheFirstFrameAndTwoSeconds() {
        setInstallTimes(1_000L)
        DraderenPrivacyConsent.markAgreed(app)
        val launchedAt = System.currentTimeMillis()
        // Only created and started, so no frame is drawn; the decor background is the splash
        // drawable and the overlay is the last child of content.
        val controller = main(launcherIntent()).create().start()
        val activity = controller.get()
        assertTrue(activity.window.decorView.background is SplashLaunchDrawable)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content.getChildAt(content.childCount - 1) is SplashLaunchView)
        controller.resume()
        idleFor(0)
        // Checked only when under 2 s of wall time have passed, since a slow run may already be
        // past the minimum.
        if (System.currentTimeMillis() - launchedAt < 2_000) assertEquals(1, activity.overlays().size)
        // Sleeps until 2.1 s after launch, then idles 2 s of looper time so the removal can run.
        Thread.sleep(maxOf(0L, launchedAt + 2_100 - System.currentTimeMillis()))
        idleFor(2_000)
        assertEquals(0, activity.overlays().size)
    }

    @Test
    fun splashWaitsForTheFirstFrameUpToSixSecondsAndIsCreamRightAfterAgreeing() {
        setInstallTimes(1_000L)
        DraderenPrivacyConsent.markAgreed(app)
        // Never resumed, so this activity never draws a first frame.
        val noFrame = main(launcherIntent()).create().start().get()
        val justAgreed = main(launcherIntent().putExtra(PrivacyConsentActivity.EXTRA_PRIVACY_JUST_AGREED, true)).setup().get()
        val cream = app.getColor(R.color.privacy_cream)
        // Right after agreeing, window background and status bar are cream and no overlay is
        // shown.
        assertEquals(cream, (justAgreed.window.decorView.background as ColorDrawable).color)
        assertEquals(cream, justAgreed.window.statusBarColor)
        assertEquals(0, justAgreed.overlays().size)
        Thread.sleep(2_100)
        // With 2.1 s of wall time and 5.9 s of looper time passed but no first frame, the overlay
        // is still shown.
        idleFor(5_900)
        assertEquals(1, noFrame.overlays().size)
        // 200 ms more takes it past 6 s, and the overlay goes without a frame.
        idleFor(200)
        assertEquals(0, noFrame.overlays().size)
    }

    @Test
    fun vendorSdksStartOnceConsentExists() {
        installWechatClient()
        // Collects the content of each WeChat app-register broadcast sent so far.
        fun registrations() = shadowOf(app).broadcastIntents
            .filter { it.action == "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER" }
            .map { it.getStringExtra("_mmessage_content") }
        val nimApp = app as DraderenNimApplication
        setInstallTimes(1_000L)
        nimApp.onCreate()
        // Without consent, onCreate registers nothing.
        assertEquals(0, registrations().size)
        assertTrue(DraderenPrivacyConsent.markAgreed(app))
        // A second markAgreed still succeeds but does not register again, so the SDKs start once
        // per process.
        assertTrue(DraderenPrivacyConsent.markAgreed(app))
        assertEquals(1, registrations().size)
        assertTrue(registrations()[0]!!.startsWith("weixin://registerapp?appid="))
        // Clearing the flag and running onCreate again with consent stored registers a second
        // time.
        setVendorSdksReady(false)
        nimApp.onCreate()
        assertEquals(2, registrations().size)
    }
}
