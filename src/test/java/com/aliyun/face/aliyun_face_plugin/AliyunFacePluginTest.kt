/*
 * Robolectric tests that drive the face plug-in's "aliyun_face_plugin" method channel through a
 * launched MainActivity's engine, the way Dart would. The ZIMFacade shadow copies the params map
 * of each verify call into a static and then forwards to the real verify, so the SDK's own reply
 * still reaches the channel. Before each test, setUp clears the facade's static installedContext
 * and the captured params. This makes "installed" and ShadowFacade.params reflect only that test's
 * calls. Tests read replies either through the call helper or by sending raw and idling the main
 * looper themselves.
 */
package com.aliyun.face.aliyun_face_plugin

import android.os.Looper
import android.util.Log
import com.alipay.face.api.ZIMCallback
import com.alipay.face.api.ZIMFacade
import com.draderen.draderen_flutter_app.DartSide
import com.draderen.draderen_flutter_app.MainActivity
import com.draderen.draderen_flutter_app.dart
import com.draderen.draderen_flutter_app.launchMainWithConsent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AliyunFacePluginTest.ShadowFacade::class])
class AliyunFacePluginTest {
    /** Records the params the plug-in hands to verify, then runs the stand-in's own verify. */
    @Implements(ZIMFacade::class)
    class ShadowFacade {
        /**
         * Robolectric fills this with the facade instance the call was made on, which is needed to
         * forward to its real verify.
         */
        @RealObject lateinit var real: ZIMFacade

        @Implementation
        fun verify(certifyId: String, useMsgBox: Boolean, params: Map<String, String>, callback: ZIMCallback) {
            ShadowFacade.params = params
            // Calling real.verify directly would land back in this shadow. The @Direct reflector
            // reaches the unshadowed method instead.
            reflector(Direct_::class.java, real).verify(certifyId, useMsgBox, params, callback)
        }

        /**
         * This is static so a test can read what the last verify received. Null means no verify
         * reached the SDK since setUp.
         */
        companion object { var params: Map<String, String>? = null }
    }

    @ForType(ZIMFacade::class)
    interface Direct_ {
        @Direct fun verify(certifyId: String, useMsgBox: Boolean, params: Map<String, String>, callback: ZIMCallback)
    }

    private lateinit var main: MainActivity
    /**
     * Reads the facade's private static installedContext by reflection. A non-null value is how
     * these tests tell that the SDK was installed.
     */
    private val installedField = ZIMFacade::class.java.getDeclaredField("installedContext").apply { isAccessible = true }
    private val installed get() = installedField.get(null) != null

    @Before
    fun setUp() {
        // Statics outlive a test within the same JVM, so clearing installedContext makes each test
        // start with the SDK uninstalled.
        installedField.set(null, null)
        ShadowFacade.params = null
        main = launchMainWithConsent().get()
    }

    /**
     * Sends a method call on the plug-in's channel through the launched activity's engine and
     * returns the decoded reply, which is read as result, errorCode or notImplemented.
     */
    private fun call(method: String, args: Any? = null) = main.dart().call("aliyun_face_plugin", method, args)

    @Test
    fun isSdkPresent() = assertEquals(true, call("isSdkPresent").result)

    @Test
    fun initInstallsTheSdk() {
        assertNull(call("init").result)
        assertTrue(installed)
    }

    @Test
    fun initWithOptionsInstallsAndWarnsOnlyWhenOptionsAreGiven() {
        fun warnings() = ShadowLog.getLogsForTag("AliyunFacePlugin").count { it.type == Log.WARN }
        // An empty map and a non-map argument both install the SDK without a warning. Only the
        // non-empty map adds one WARN entry under the plug-in's tag.
        assertNull(call("initWithOptions", emptyMap<String, String>()).result)
        assertNull(call("initWithOptions", "not a map").result)
        assertEquals(0, warnings())
        assertTrue(installed)
        assertNull(call("initWithOptions", mapOf("k" to "v")).result)
        assertEquals(1, warnings())
    }

    @Test
    fun getMetaInfosAnswersThisDevicesJsonAfterInstall() {
        val json = JSONObject(call("getMetaInfos").result as String)
        assertEquals(main.packageName, json.getString("appName"))
        assertTrue(json.getBoolean("installed"))
    }

    @Test
    fun setCustomUiRefusesBlankBeforeInstallAndPassesTheSdkAnswer() {
        // Null, blank and non-string arguments are each refused with INVALID_ARGUMENT, and none of
        // them installs the SDK.
        for (args in listOf(null, "  ", 5)) assertEquals("INVALID_ARGUMENT", call("setCustomUI", args).errorCode)
        assertFalse(installed)
        // With a string argument, the reply is the SDK's own answer: true for the JSON text here,
        // false for text that isn't JSON.
        assertEquals(true, call("setCustomUI", "{\"a\":1}").result)
        assertEquals(false, call("setCustomUI", "not json").result)
    }

    @Test
    fun verifyHandsTrimmedParamsWithDefaultsAndRepliesOnTheMainLooper() {
        var envelope: Any? = null
        val args = mapOf(" certifyId " to " a1 ", "ext_params_key_use_message_box" to "false", " extra " to null,
            " " to "dropped", "ext_params_key_use_video" to "true")
        // Sent raw rather than through call, so the test can see that no reply exists before the
        // main looper runs.
        main.flutterEngine.dartExecutor.sendFromDart("aliyun_face_plugin", MethodCall("verify", args)) { envelope = it }
        assertNull(envelope)
        // Running the queued main-looper work is what delivers the reply, so verify posts its
        // answer there.
        shadowOf(Looper.getMainLooper()).idle()
        val reply = (envelope as List<*>)[0] as Map<*, *>
        val ext = reply["extInfo"] as Map<*, *>
        assertEquals(1001, reply["code"])
        // " certifyId " and " a1 " come back trimmed, and the use_message_box value "false"
        // becomes the Boolean false passed as useMsgBox.
        assertEquals(listOf("a1", false), listOf(ext["certifyId"], ext["useMsgBox"]))
        assertEquals(listOf(ext["retCodeSub"], ext["retMessageSub"]), listOf(reply["retCodeSub"], reply["retMessageSub"]))
        // Traced from args: the certifyId and use_message_box entries are consumed, and the blank
        // key is dropped. The null value becomes an empty string under its trimmed key "extra",
        // use_video passes through unchanged, and languageFromApp is added as zh-CN.
        assertEquals(mapOf("extra" to "", "ext_params_key_use_video" to "true",
            "ext_params_key_languageFromApp" to "zh-CN"), ShadowFacade.params)
    }

    @Test
    fun verifyWithoutAnActivityAnswersNoActivityWithoutInstalling() {
        // A bare engine with the plug-ins registered but no activity attached.
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        GeneratedPluginRegistrant.registerWith(engine)
        val reply = DartSide(engine.dartExecutor).call("aliyun_face_plugin", "verify", mapOf("certifyId" to "a1"))
        // Without an activity, verify answers NO_ACTIVITY before installing the SDK or reaching
        // its verify.
        assertEquals("NO_ACTIVITY", reply.errorCode)
        assertFalse(installed)
        assertNull(ShadowFacade.params)
    }

    @Test
    fun verifyArgumentRules() {
        // Null, a plain string, a blank certifyId and a map with no certifyId key are all refused.
        for (args in listOf(null, "a1", mapOf("certifyId" to "  "), mapOf("x" to "a1"))) {
            assertEquals("INVALID_ARGUMENT", call("verify", args).errorCode)
        }
        assertNull(ShadowFacade.params)
        // The message-box flag is read without regard to case, so "TRUE" gives useMsgBox true.
        val reply = call("verify", mapOf("certifyId" to "a1", "ext_params_key_use_message_box" to "TRUE")).result as Map<*, *>
        assertEquals(true, (reply["extInfo"] as Map<*, *>)["useMsgBox"])
        assertTrue(call("unknown").notImplemented)
    }
}
