/*
 * Robolectric tests for the carrier login channel on MainActivity. The channel answers method
 * calls with maps and reports progress as type and code events on a separate events channel, which
 * setUp listens to. Calls go either through the Dart-side helper, which returns the reply map, or
 * raw via sendFromDart. Raw sending lets a test see the reply envelope and the thread it arrived
 * on before or after running the main looper. SIM state, line number, data switch, network
 * transport and permissions are set through Robolectric shadows. Permission answers are fed back
 * by dispatching an activity result for the request code.
 */
package com.draderen.draderen_flutter_app

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CarrierAuthTest {
    private val ch = "com.draderen/device_auth/methods"
    private val evCh = "com.draderen/device_auth/carrier_events"
    private lateinit var main: MainActivity
    private lateinit var dart: DartSide
    private lateinit var tm: TelephonyManager

    @Before
    fun setUp() {
        main = launchMainWithConsent().get()
        dart = main.dart()
        dart.listen(evCh)
        tm = main.getSystemService(TelephonyManager::class.java)
    }

    /**
     * The reply's success value is cast to a map, which is null when the reply has no result.
     */
    private fun call(method: String, args: Any? = null) = dart.call(ch, method, args).result as Map<*, *>?

    private fun init(debug: Boolean = false) = call("initCarrierAuth", mapOf("sdkInfo" to " key ", "debug" to debug))!!

    /**
     * Grants READ_PHONE_STATE to the application for the rest of the test.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE)

    /**
     * Reduces each carrier event to its type and code, the pair most assertions compare.
     */
    private fun events() = dart.eventsOf(evCh).map { (it as Map<*, *>)["type"] to it["code"] }

    /**
     * True once anything was logged under the SDK helper's tag. The tests use it to tell whether
     * the helper was built with debug on.
     */
    private fun sdkLogged() = ShadowLog.getLogsForTag("PhoneNumberAuthHelper").isNotEmpty()

    /** Sends without running the looper; the list gets the reply envelope and the thread it came on. */
    private fun send(method: String, args: Any? = null) = mutableListOf<Any?>().also { out ->
        main.flutterEngine.dartExecutor.sendFromDart(ch, MethodCall(method, args)) {
            out += (it as List<*>)[0]
            // Recorded so that a test can check which thread the reply came on.
            out += Thread.currentThread()
        }
    }

    /**
     * Delivers a permission result for READ_PHONE_STATE with the given request code, the way the
     * activity receives one. The result argument decides whether it is granted or denied.
     */
    private fun answer(code: Int, result: Int) = shadowOf(main).internalCallDispatchActivityResult(
        "@android:requestPermissions:", code, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(READ_PHONE_STATE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)),
    )

    /**
     * Gives every known network the single transport cellular or wifi, so hasCellularNetwork sees
     * cellular only when on is true.
     */
    private fun cellular(on: Boolean) {
        val cm = main.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (on) NetworkCapabilities.TRANSPORT_CELLULAR else NetworkCapabilities.TRANSPORT_WIFI)
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, caps) }
    }

    /**
     * Sets the SIM's line number and returns the hintPhone that preLoginCarrier reports for it.
     */
    private fun hintPhone(line1: String): Any? {
        shadowOf(tm).setLine1Number(line1)
        return call("preLoginCarrier", mapOf("timeoutMs" to 100))!!["hintPhone"]
    }

    @Test
    fun sdkFoundInitRefusesBlankKeyHelperMadeOnceReusedAndRenewedAfterReset() {
        assertEquals(true, call("isCarrierSdkAvailable")!!["available"])
        // The environment answer before any init. It is compared again after a failed init, a good
        // init and a reset.
        val notInit = call("checkCarrierEnv")
        // A blank sdkInfo is refused and leaves the environment answer unchanged.
        assertEquals(false, call("initCarrierAuth", mapOf("sdkInfo" to "  "))!!["success"])
        assertEquals(notInit, call("checkCarrierEnv"))
        grant()
        assertEquals(true, init()["success"])
        assertNotEquals(notInit, call("checkCarrierEnv"))
        // A reused helper ignores debug. Only this test passes debug=true: the stand-in helper lives per JVM.
        assertEquals(true, init(debug = true)["success"])
        assertEquals(true, call("launchCarrierLogin")!!["started"])
        // The reused helper kept its non-debug setting, so launching logs nothing.
        assertFalse(sdkLogged())
        // Reset ends the session with a cancel event and returns checkCarrierEnv to its pre-init
        // answer.
        assertEquals(true, dart.call(ch, "resetCarrierSession").result)
        assertEquals("authPageCancelled" to "600100", events().last())
        assertEquals(notInit, call("checkCarrierEnv"))
        init(debug = true)
        call("launchCarrierLogin")
        // The helper created after reset takes debug=true, so launching now logs under the SDK
        // tag.
        assertTrue(sdkLogged())
    }

    @Test
    fun carrierEnvAndCellularNetworkFollowSimTransportAndDataSwitch() {
        init()
        assertEquals(true, call("checkCarrierEnv")!!["available"])
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        // With the SIM absent, the environment is no longer available.
        assertEquals(false, call("checkCarrierEnv")!!["available"])

        cellular(false)
        // With the SIM still absent, only wifi and data off, all four fields are false.
        val none = call("hasCellularNetwork")!!
        assertEquals(listOf(false, false, false, false), listOf("available", "simReady", "cellularTransport", "dataEnabled").map { none[it] })
        // Turning on data alone makes the network available.
        shadowOf(tm).setDataEnabled(true)
        assertEquals(true, call("hasCellularNetwork")!!["available"])
        shadowOf(tm).setReadPhoneStatePermission(false)
        // Without the phone-state permission on the shadow, dataEnabled reads false even though
        // data was switched on.
        assertEquals(false, call("hasCellularNetwork")!!["dataEnabled"])
        shadowOf(tm).setReadPhoneStatePermission(true)
        shadowOf(tm).setDataEnabled(false)
        cellular(true)
        // Cellular transport alone is enough, with data off.
        assertEquals(listOf(true, true), call("hasCellularNetwork")!!.let { listOf(it["available"], it["cellularTransport"]) })
        cellular(false)
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY)
        // A ready SIM alone is also enough, so each of the three signals can make the network
        // available by itself.
        assertEquals(listOf(true, true), call("hasCellularNetwork")!!.let { listOf(it["available"], it["simReady"]) })
    }

    @Test
    fun readPhonePermissionGrantedAtOnceOrAskedWith9101AndANewRequestEndsThePendingOne() {
        // The permission is not yet granted, so the call asks for it and stays pending.
        val first = send("ensureReadPhonePermission")
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(9101, request.requestCode)
        assertEquals(listOf(READ_PHONE_STATE), request.requestedPermissions.toList())
        // A result for another request code is ignored, and the call stays pending.
        answer(9100, PackageManager.PERMISSION_GRANTED)
        assertTrue(first.isEmpty())
        answer(9101, PackageManager.PERMISSION_GRANTED)
        assertEquals(true, (first[0] as Map<*, *>)["granted"])

        // The second ends the first; Android answers a request made while one is up with empty results.
        val second = send("ensureReadPhonePermission")
        // The third request is sent while the second is still pending.
        val third = send("ensureReadPhonePermission")
        assertEquals(false, (second[0] as Map<*, *>)["granted"])
        assertEquals(false, (third[0] as Map<*, *>)["granted"])
        assertNotEquals(second[0], third[0])
        answer(9101, PackageManager.PERMISSION_GRANTED)
        // The late answer adds no reply: each list holds just one envelope and its thread.
        assertEquals(listOf(2, 2, 2), listOf(first.size, second.size, third.size))

        grant()
        // Once the permission is granted, the call answers at once without a request.
        assertEquals(mapOf("granted" to true), call("ensureReadPhonePermission"))
    }

    @Test
    fun preLoginRunsOffTheUiThreadAndRepliesOnIt() {
        grant()
        init()
        shadowOf(tm).setLine1Number("13800001234")
        val reply = send("preLoginCarrier", mapOf("timeoutMs" to 100))
        // The reply is empty here because preLogin work is still running on another thread and has
        // not posted back yet.
        assertTrue(reply.isEmpty())
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper with short sleeps for up to ten seconds, because the reply is
        // posted from a background thread that may not have finished.
        while (reply.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val result = reply[0] as Map<*, *>
        assertEquals(listOf(true, true, "13800001234"), listOf(result["success"], result["started"], result["hintPhone"]))
        // The reply callback ran on the main looper's thread.
        assertSame(Looper.getMainLooper().thread, reply[1])
    }

    @Test
    fun launchNeedsPhonePermissionThenPageEventsFlowAndCancelEndsThePage() {
        init()
        val refused = call("launchCarrierLogin")!!
        // Without READ_PHONE_STATE, the launch does not start, signals that the permission is
        // needed and emits no event.
        assertEquals(listOf(false, true), listOf(refused["started"], refused["needsReadPhonePermission"]))
        assertTrue(events().isEmpty())

        grant()
        val launched = call("launchCarrierLogin", mapOf("timeoutMs" to 100, "userAgreementUrl" to "https://u.example/t"))!!
        assertEquals(listOf(true, true), listOf(launched["success"], launched["started"]))
        // Here a launch emits an info event followed by an error event, and the info event's
        // accessToken is empty.
        assertEquals(listOf("authInfo" to "600001", "authError" to "600903"), events())
        assertEquals("", (dart.eventsOf(evCh)[0] as Map<*, *>)["accessToken"])

        // Cancel returns null and emits one cancel event, and the second cancel adds nothing.
        assertNull(dart.call(ch, "cancelCarrierLogin").result)
        dart.call(ch, "cancelCarrierLogin")
        assertEquals(listOf("authInfo" to "600001", "authError" to "600903", "authPageCancelled" to "600100"), events())
    }

    @Test
    fun preLoginHintPhoneKeepsOnlyMainlandMobileNumbers() {
        grant()
        init()
        // The country code, spaces and dashes are stripped to leave the 11-digit number.
        assertEquals("13800001234", hintPhone("+86 138-0000-1234"))
        // Masked digits, a number not starting with 1, and numbers of the wrong length with or
        // without a leading 86 each give null.
        listOf("138****1234", "23800001234", "8623800001234", "861380000123", "1380000123").forEach {
            assertNull(it, hintPhone(it))
        }
        // Without the permission, no hint is given even for a valid number.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE)
        assertNull(hintPhone("13800001234"))
    }

    @Test
    fun operatorNamesAreNormalisedInCarrierEvents() {
        init()
        grant()
        // The operator names below are set on the application's TelephonyManager, and the error
        // events carry them.
        val appTm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        shadowOf(appTm).setSimState(TelephonyManager.SIM_STATE_READY)
        val operators = listOf("中国联通", "China Mobile", "ctcc", "Foo Tel").map { name ->
            shadowOf(appTm).setSimOperatorName(name)
            call("launchCarrierLogin")
            (dart.eventsOf(evCh).last { (it as Map<*, *>)["type"] == "authError" } as Map<*, *>)["operator"]
        }
        // Known names in either language map to fixed codes, and an unknown name comes back
        // upper-cased.
        assertEquals(listOf("CUCC", "CMCC", "CTCC", "FOO TEL"), operators)
    }

    @Test
    fun sdkFailuresReadAsCancelByTextAndNonJsonTextBecomesTheMessage() {
        init()
        val helper = PhoneNumberAuthHelper.getInstance(main, null)
        // Reaches the helper's private listener by reflection so failures can be fed in as the SDK
        // would.
        val listener = PhoneNumberAuthHelper::class.java.getDeclaredField("authListener")
            .apply { isAccessible = true }.get(helper) as TokenResultListener
        // The two failures below are read as cancels from their msg text, in Chinese or English,
        // and keep their own codes.
        listener.onTokenFailed("""{"code":"700001","msg":"用户取消了授权"}""")
        listener.onTokenFailed("""{"code":"700002","msg":"User Cancelled login"}""")
        // Text that isn't JSON becomes an error with an empty code and the text as its message.
        listener.onTokenFailed("gateway said no")
        // Runs the main looper so the events produced by these failures are delivered before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val last = dart.eventsOf(evCh).takeLast(3).map { it as Map<*, *> }
        assertEquals(listOf("authPageCancelled", "authPageCancelled", "authError"), last.map { it["type"] })
        assertEquals(listOf("700001", "700002", ""), last.map { it["code"] })
        assertEquals("gateway said no", last[2]["message"])
    }
}
