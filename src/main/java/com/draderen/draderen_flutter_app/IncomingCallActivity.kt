/*
 * Shows a full-screen incoming-call screen, built in code, that can appear over the lock screen
 * and turn the display on. onCreate sets up the window, registers the activity with
 * NativeCallBridgeStore, then renders the call payload from the launching intent, or the store's
 * current call if the intent has none. onNewIntent renders again for a newer intent. Each render
 * stores the payload back as INCOMING, and each of the two buttons passes a decline or accept
 * action for that call id to the store, then closes the task. onDestroy undoes the registration.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class IncomingCallActivity : Activity() {
    private companion object {
        const val TAG_CALL_DIAG = "DraderenCallDiag"
    }

    /**
     * Details are appended as key=value pairs in the map's iteration order, which is why callers
     * pass linkedMapOf. For example, callId "a" and a null displayName log as "renderContent:
     * callId=a, displayName=null".
     */
    private fun logDiag(message: String, details: Map<String, Any?> = emptyMap()) {
        if (details.isEmpty()) {
            Log.d(TAG_CALL_DIAG, "[IncomingActivity] $message")
            return
        }

        val suffix = details.entries.joinToString(separator = ", ") { entry ->
            "${entry.key}=${entry.value}"
        }
        Log.d(TAG_CALL_DIAG, "[IncomingActivity] $message: $suffix")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent is read with a safe call, and a missing extra logs as intentCallId=null.
        logDiag("onCreate", linkedMapOf("intentCallId" to intent?.getStringExtra(NativeCallBridgeStore.EXTRA_CALL_ID)))
        configureWindow()
        NativeCallBridgeStore.registerIncomingActivity(this)
        renderContent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logDiag("onNewIntent", linkedMapOf("intentCallId" to intent?.getStringExtra(NativeCallBridgeStore.EXTRA_CALL_ID)))
        // setIntent must run before renderContent, because renderContent reads the activity's
        // intent property. Without it the previous call's payload would be rendered again.
        setIntent(intent)
        renderContent()
    }

    override fun onDestroy() {
        logDiag("onDestroy")
        // Undoes the registration made in onCreate.
        NativeCallBridgeStore.unregisterIncomingActivity(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The back press sends the task to the background instead of finishing it, so the screen
        // is not dismissed without a decline or accept.
        moveTaskToBack(true)
    }

    private fun configureWindow() {
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.statusBars())

        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so they are gated. The
        // window flags below are added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Legacy flags so the call screen also shows over the lock screen on older devices
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
    }

    private fun renderContent() {
        // An intent payload takes priority. The stored current call is used only when
        // NativeCallPayload.fromIntent returns null, and if both are null the activity finishes
        // and removes its task.
        val payload = NativeCallPayload.fromIntent(intent) ?: NativeCallBridgeStore.currentCall
        if (payload == null) {
            logDiag("renderContent aborted: no payload")
            finishAndRemoveTask()
            return
        }

        logDiag(
            "renderContent",
            linkedMapOf(
                "callId" to payload.callId,
                "displayName" to payload.displayName,
            ),
        )

        // The stored copy keeps every payload field but forces state to INCOMING, whatever state
        // the source payload carried.
        NativeCallBridgeStore.currentCall = payload.copy(state = NativeCallState.INCOMING)

        // The whole view tree is rebuilt on every render. setContentView at the end replaces the
        // previous tree, so renders triggered by onNewIntent do not stack views.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(48), dp(24), dp(32))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#111827"), Color.parseColor("#030712")),
            )
        }

        val subtitle = TextView(this).apply {
            text = "Draderen 来电"
            setTextColor(Color.parseColor("#B5C1D8"))
            textSize = 18f
            gravity = Gravity.CENTER
        }

        val name = TextView(this).apply {
            text = payload.displayName
            setTextColor(Color.WHITE)
            textSize = 32f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }

        val desc = TextView(this).apply {
            // The description and the badge below both switch their wording on hasVideo.
            text = if (payload.hasVideo) "邀请你进行视频通话" else "邀请你进行语音通话"
            setTextColor(Color.parseColor("#D1D5DB"))
            textSize = 16f
            gravity = Gravity.CENTER
        }

        val badge = TextView(this).apply {
            text = if (payload.hasVideo) "视频来电" else "语音来电"
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A radius of 999 dp is larger than half the badge's height, so both ends render
                // fully rounded.
                cornerRadius = dp(999).toFloat()
                setColor(Color.parseColor("#1F2937"))
                setStroke(dp(1), Color.parseColor("#374151"))
            }
        }

        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val declineButton = buildActionButton("拒绝", Color.parseColor("#DC2626")) {
            // The call id is captured from this render's payload, so the button reports the action
            // for the call it displayed.
            NativeCallBridgeStore.performUserAction(this, NativeCallBridgeStore.ACTION_DECLINE, payload.callId)
            // finishAndRemoveTask also drops the task from recents, unlike the moveTaskToBack used
            // for the back press.
            finishAndRemoveTask()
        }

        val acceptButton = buildActionButton("接听", Color.parseColor("#16A34A")) {
            NativeCallBridgeStore.performUserAction(this, NativeCallBridgeStore.ACTION_ACCEPT, payload.callId)
            finishAndRemoveTask()
        }

        actions.addView(declineButton)
        // Space views give fixed gaps, here between the buttons and in the root column below.
        actions.addView(Space(this).apply { minimumWidth = dp(20) })
        actions.addView(acceptButton)

        val hint = TextView(this).apply {
            text = "请在 Draderen 内继续完成接听与通话控制"
            setTextColor(Color.parseColor("#94A3B8"))
            textSize = 13f
            gravity = Gravity.CENTER
        }

        root.addView(subtitle)
        root.addView(Space(this).apply { minimumHeight = dp(20) })
        root.addView(name)
        root.addView(Space(this).apply { minimumHeight = dp(12) })
        root.addView(desc)
        root.addView(Space(this).apply { minimumHeight = dp(12) })
        root.addView(badge)
        root.addView(Space(this).apply { minimumHeight = dp(32) })
        root.addView(actions)
        root.addView(Space(this).apply { minimumHeight = dp(28) })
        root.addView(hint)

        setContentView(root, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * The size minimums are given in dp and converted to pixels. The click listener only forwards
     * to the supplied callback, so the callers decide the store action and closing.
     */
    private fun buildActionButton(text: String, color: Int, onClick: () -> Unit): View {
        return Button(this).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 18f
            minWidth = dp(132)
            minHeight = dp(56)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(18).toFloat()
                setColor(color)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Scales by display density and truncates toward zero. At density 2.75, dp(24) gives 66 and
     * dp(1) gives 2, since 2.75 truncates to 2.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
