package com.draderen.draderen_flutter_app

import android.app.Service
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Base64

/**
 * Starts the app under Robolectric as a device would, agrees to the consent dialog, then plays the
 * Dart side: listens on the app's event channels and sends the calls of the file that the
 * property app.calls names (one a line: channel, method, arguments as JSON; "base64:..." = bytes).
 * Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        setInstallTimes(System.currentTimeMillis())
        var main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        if (main.get().isFinishing) {
            Robolectric.buildActivity(PrivacyConsentActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            val dialog = ShadowDialog.getLatestDialog()
            println("consent dialog: " + dialog.findViewById<TextView>(R.id.privacy_message).text)
            dialog.findViewById<Button>(R.id.btn_agree).performClick()
            println("tapped 同意")
            main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        }
        println("MainActivity is up")
        val dart = DartSide(main.get().flutterEngine.dartExecutor) { channel, event -> println("event $channel $event") }
        EVENT_CHANNELS.forEach(dart::listen)
        val calls = System.getProperty("app.calls") ?: return
        File(calls).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { toValue(JSONTokener(it).nextValue()) }
            println("> $line")
            println("< " + dart.call(parts[0], parts[1], arguments))
            runStartedServices()
        }
    }

    /** Runs the services that the app started, as Android would (Robolectric only records them). */
    private fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(type.name)?.destroy()
        }
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    private fun toValue(json: Any?): Any? = when (json) {
        JSONObject.NULL, null -> null
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        is String -> if (json.startsWith("base64:")) Base64.getDecoder().decode(json.removePrefix("base64:")) else json
        else -> json
    }

    companion object {
        val EVENT_CHANNELS = listOf(
            "com.draderen/call_native_bridge/events",
            "com.draderen/app_payment/events",
            "com.draderen/wechat_auth/events",
            "com.draderen/device_auth/carrier_events",
        )
    }
}
