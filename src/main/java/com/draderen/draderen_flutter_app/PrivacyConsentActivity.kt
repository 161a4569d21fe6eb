/*
 * Shows a non-cancellable consent dialog on first launch, then forwards the launching intent to
 * MainActivity. If consent was already recorded, the activity skips straight through. Agreeing
 * saves the choice and adds an extra saying consent was just given; declining closes every
 * activity in the task and ends the process. The dialog belongs to this activity and is dismissed
 * in onDestroy.
 */
package com.draderen.draderen_flutter_app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import kotlin.math.min
import kotlin.system.exitProcess

/**
 * 隐私弹窗独立原生 Activity。
 *
 * 同意后跳转至 MainActivity，并透传原 Intent 的数据。
 */
class PrivacyConsentActivity : Activity() {
    private var privacyDialog: Dialog? = null

    companion object {
        const val EXTRA_PRIVACY_JUST_AGREED = "com.draderen.privacy_just_agreed"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 若已同意则直接跳过，防止重复弹出
        if (DraderenPrivacyConsent.hasAgreed(this)) {
            openMainAndFinish()
            return
        }

        setContentView(R.layout.activity_privacy_consent)

        // 创建隐私弹窗
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_privacy_consent)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        privacyDialog = dialog

        // 设置可点击的隐私协议文本
        val tvMessage = dialog.findViewById<TextView>(R.id.privacy_message)
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        tvMessage.highlightColor = Color.TRANSPARENT
        tvMessage.text = buildMessage()

        // 同意按钮
        dialog.findViewById<Button>(R.id.btn_agree).setOnClickListener {
            // Both buttons are disabled while consent is saved, so repeated taps cannot start
            // MainActivity twice; they are re-enabled only when saving fails.
            dialog.findViewById<Button>(R.id.btn_agree).isEnabled = false
            dialog.findViewById<Button>(R.id.btn_disagree).isEnabled = false
            if (DraderenPrivacyConsent.markAgreed(this)) {
                openMainAndFinish(privacyJustAgreed = true)
            } else {
                dialog.findViewById<Button>(R.id.btn_agree).isEnabled = true
                dialog.findViewById<Button>(R.id.btn_disagree).isEnabled = true
                Toast.makeText(this, "无法保存隐私选择，请重试", Toast.LENGTH_LONG).show()
            }
        }

        // 不同意按钮（直接退出全部页面）
        dialog.findViewById<Button>(R.id.btn_disagree).setOnClickListener {
            // finishAffinity closes this task's activities before exitProcess(0) stops the
            // process.
            finishAffinity()
            exitProcess(0)
        }

        dialog.show()

        // 对话框显示后再调整其窗口背景、遮罩与尺寸
        dialog.window?.apply {
            // 将对话框原生背景设为完全透明
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 使用 FLAG_DIM_BEHIND 添加背景淡遮罩
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.18f)

            // 获取屏幕尺寸，配置不超一定边界的动态宽展
            val metrics = resources.displayMetrics
            // The dialog takes 80% of the screen width and 60% of its height, capped at 340dp by
            // 440dp. On a 1080x2340 px screen at density 3, the caps are 1020x1320 and the targets
            // 864x1404, giving 864x1320.
            val maxWidth = (340 * metrics.density).toInt() // 约 Max 340dp
            val maxHeight = (440 * metrics.density).toInt() // 约 Max 440dp
            
            val targetWidth = (metrics.widthPixels * 0.8f).toInt()
            val targetHeight = (metrics.heightPixels * 0.6f).toInt() // 限定占据 60% 高度
            
            // 取限定值较小者，以保证在横屏或小手机上也完美防止边缘飞出
            val finalWidth = min(maxWidth, targetWidth)
            val finalHeight = min(maxHeight, targetHeight)
            
            setLayout(finalWidth, finalHeight)
        }
    }

    /**
     * Back presses are swallowed without calling super, so the activity can only be left through
     * one of the two buttons.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 拦截返回键，强制用户选择同意或不同意
    }

    /**
     * Dismissing here keeps the dialog window from outliving the activity.
     */
    override fun onDestroy() {
        privacyDialog?.dismiss()
        privacyDialog = null
        super.onDestroy()
    }

    /**
     * The link labels must appear word for word in this text, since linkSpan finds them by exact
     * match.
     */
    private fun buildMessage(): SpannableString {
        val text = "欢迎使用云遇美缘app\n" +
            "　　这是一款面向18周岁及以上成年人的婚恋交友应用平台，请在使用前仔细阅读《隐私政策》及《用户协议》。\n\n" +
            "　　点击「同意」即表示你已阅读并同意上述文件。之后，可能根据具体功能，在必要范围内收集和处理一些与设备或个人相关的信息。在使用过程中，非基本功能所需的信息或权限，你可以拒绝，不影响基本服务，但对应功能可能无法使用。\n\n" +
            "　　如果选择「不同意并退出」将无法使用本应用。"

        val spannable = SpannableString(text)
        linkSpan(spannable, "《用户协议》", "https://www.app-site.example/app/terms.html")
        linkSpan(spannable, "《隐私政策》", "https://www.app-site.example/app/privacy.html")
        return spannable
    }

    private fun linkSpan(spanned: SpannableString, label: String, url: String) {
        val start = spanned.indexOf(label)
        // A label missing from the text is silently skipped, and only its first occurrence becomes
        // a link.
        if (start < 0) return
        // A click opens the URL through an ACTION_VIEW intent; the span draws bold, non-underlined
        // text in a fixed colour.
        spanned.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = 0xFFE85A7A.toInt()
                ds.isUnderlineText = false
                ds.isFakeBoldText = true
            }
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * 跳转至 MainActivity，原样携带当前 Intent 的 extras、data 与 action。
     */
    private fun openMainAndFinish(privacyJustAgreed: Boolean = false) {
        val mainIntent = Intent(this, MainActivity::class.java)
        // 携带原 Intent 的 Extras
        if (intent?.extras != null) {
            mainIntent.putExtras(intent.extras!!)
        }
        // data is copied even when null, while action is copied only when present, so otherwise
        // the explicit intent keeps its default.
        mainIntent.data = intent?.data
        if (intent?.action != null) {
            mainIntent.action = intent.action
        }
        // The flag is always written, false on the skip path, so MainActivity can read it without
        // checking whether it exists.
        mainIntent.putExtra(EXTRA_PRIVACY_JUST_AGREED, privacyJustAgreed)
        startActivity(mainIntent)
        finish() // 销毁此独立隐私 Activity
    }
}
