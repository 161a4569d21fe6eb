/*
 * Runs at application start and initializes vendor SDKs only when the NIM check reports the main
 * process and DraderenPrivacyConsent finds consent saved for the current installation.
 * initVendorSdksAfterConsent is the shared entry point, and DraderenPrivacyConsent.markAgreed also
 * calls it once consent is saved. A volatile companion flag makes repeat calls return early. Each
 * vendor step is either reflective or wrapped in a catch-all, so a missing library or a failing
 * call is logged and skipped without stopping the steps after it.
 */
package com.draderen.draderen_flutter_app

import android.app.Application
import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 仅在 NIM 主进程且用户已同意隐私后，于 [android.app.Application.onCreate] 中初始化厂商 SDK。
 */
class DraderenNimApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (isNimMainProcess() && DraderenPrivacyConsent.hasAgreed(this)) {
            initVendorSdksAfterConsent()
        }
    }

    /**
     * 在用户已同意隐私后调用（亦可冷启动自动调）。
     */
    fun initVendorSdksAfterConsent() {
        // The flag is set before any vendor call runs, so a step that throws is not retried on a
        // later call in the same process.
        if (vendorSdksReady) return
        vendorSdksReady = true
        initHonorPushIfPresent()
        initOppoPushIfPresent()
        registerWechatApiIfConfigured()
    }

    private fun registerWechatApiIfConfigured() {
        // A non-blank build value wins. Otherwise the id saved under draderen_payment/wechatAppId is
        // used.
        val wechatAppId =
            "WECHAT_APP_ID_PLACEHOLDER"
                .trim()
                .ifBlank {
                    getSharedPreferences("draderen_payment", MODE_PRIVATE)
                        .getString("wechatAppId", "")
                        .orEmpty()
                        .trim()
                }
        // An id that is still empty after both sources means WeChat registration is skipped.
        if (wechatAppId.isEmpty()) return
        try {
            // Throwable is caught, so even missing WeChat classes at runtime only produce a debug
            // log.
            val api = WXAPIFactory.createWXAPI(applicationContext, wechatAppId, true)
            api.registerApp(wechatAppId)
            Log.i("DraderenNimApp", "WeChat registerApp ok")
        } catch (e: Throwable) {
            Log.d("DraderenNimApp", "WeChat registerApp skipped: ${e.message}")
        }
    }

    private fun isNimMainProcess(): Boolean {
        return try {
            val clazz = Class.forName("com.netease.nimlib.sdk.NIMUtil")
            // isMainProcess is looked up as a static method that takes an Application, so it is
            // invoked with a null receiver.
            val m = clazz.getMethod("isMainProcess", Application::class.java)
            (m.invoke(null, this) as? Boolean) == true
        } catch (e: Throwable) {
            // If NIMUtil cannot be loaded or invoked, the process is treated as main and init
            // still goes ahead. A result that is not a Boolean counts as not main.
            Log.d("DraderenNimApp", "NIMUtil.isMainProcess unavailable, assume main: ${e.message}")
            true
        }
    }

    private fun initHonorPushIfPresent() {
        try {
            val clazz = Class.forName("com.hihonor.push.sdk.HonorPushClient")
            val instance = clazz.getMethod("getInstance").invoke(null)
            // Boolean::class.javaPrimitiveType matches a primitive boolean parameter. A boxed
            // Boolean would not resolve the method.
            val initMethod =
                clazz.getMethod(
                    "init",
                    Context::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            initMethod.invoke(instance, applicationContext, true)
            Log.i("DraderenNimApp", "HonorPushClient.init ok")
        } catch (e: Throwable) {
            Log.d("DraderenNimApp", "HonorPushClient.init skipped: ${e.message}")
        }
    }

    private fun initOppoPushIfPresent() {
        try {
            val clazz = Class.forName("com.heytap.msp.push.HeytapPushManager")
            val init =
                clazz.getMethod(
                    "init",
                    Context::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            // init is invoked as a static method with a null receiver, and it is passed the
            // Application itself rather than applicationContext.
            init.invoke(null, this, true)
            Log.i("DraderenNimApp", "HeytapPushManager.init ok")
        } catch (e: Throwable) {
            Log.d("DraderenNimApp", "HeytapPushManager.init skipped: ${e.message}")
        }
    }

    companion object {
        /**
         * Volatile makes a write from one thread visible to the others.
         */
        @Volatile
        private var vendorSdksReady = false
    }
}
