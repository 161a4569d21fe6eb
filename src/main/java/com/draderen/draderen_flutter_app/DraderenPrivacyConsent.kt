/*
 * Saves and checks privacy consent in the draderen_privacy preferences and ties it to the
 * package's first-install and last-update times. markAgreed writes the flag together with the
 * current timestamps. After a successful commit it starts vendor SDK init through
 * DraderenNimApplication. hasAgreed reads these values back and passes them to
 * hasConsentForInstallation, which accepts only when the saved installation equals the current
 * one. A reinstall or an app update therefore changes the timestamps, and earlier consent stops
 * counting.
 */
package com.draderen.draderen_flutter_app

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object DraderenPrivacyConsent {
    private const val PREFS = "draderen_privacy"
    private const val KEY = "agreed_v1"
    private const val FIRST_INSTALL_KEY = "consent_first_install_time"
    private const val LAST_UPDATE_KEY = "consent_last_update_time"
    private const val TAG = "DraderenPrivacyConsent"

    fun hasAgreed(context: Context): Boolean {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val agreed = preferences.getBoolean(KEY, false)
        // Keys that were never written read as 0L, so a fresh install holds no matching saved
        // installation.
        val saved = PrivacyInstallation(
            firstInstallTime = preferences.getLong(FIRST_INSTALL_KEY, 0L),
            lastUpdateTime = preferences.getLong(LAST_UPDATE_KEY, 0L),
        )
        return hasConsentForInstallation(agreed, saved, currentInstallation(appContext))
    }

    /** 用户同意隐私协议后调用：保存同意状态并初始化厂商 SDK */
    fun markAgreed(context: Context): Boolean {
        val appContext = context.applicationContext
        // If the package info cannot be read or fails isValid, nothing is written and false is
        // returned.
        val installation = currentInstallation(appContext) ?: return false
        val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // commit is synchronous, so its result is known before SDK init is triggered.
        val committed =
            preferences
                .edit()
                .putBoolean(KEY, true)
                .putLong(FIRST_INSTALL_KEY, installation.firstInstallTime)
                .putLong(LAST_UPDATE_KEY, installation.lastUpdateTime)
                .commit()
        if (!committed) {
            Log.e(TAG, "Failed to persist privacy consent")
            // On a failed commit, any keys that may have been partly written are cleared. The
            // clearing uses apply, which is asynchronous, and the call still reports false.
            preferences
                .edit()
                .remove(KEY)
                .remove(FIRST_INSTALL_KEY)
                .remove(LAST_UPDATE_KEY)
                .apply()
            return false
        }
        (appContext as? DraderenNimApplication)?.initVendorSdksAfterConsent()
        return true
    }

    private fun currentInstallation(context: Context): PrivacyInstallation? {
        val packageInfo =
            try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (error: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Failed to read application installation information", error)
                return null
            }
        val installation =
            PrivacyInstallation(
                firstInstallTime = packageInfo.firstInstallTime,
                lastUpdateTime = packageInfo.lastUpdateTime,
            )
        if (!installation.isValid) {
            Log.e(TAG, "Application installation timestamps are invalid")
            return null
        }
        return installation
    }
}

/** 同意仅对保存时的同一次安装（安装/更新时间一致）有效 */
fun hasConsentForInstallation(
    agreed: Boolean,
    saved: PrivacyInstallation,
    current: PrivacyInstallation?,
): Boolean {
    // Example: a saved installation of (1000, 2000) checked against a current one of (1000, 3000)
    // after an update fails the equality check and returns false.
    return agreed && current != null && current.isValid && saved == current
}
