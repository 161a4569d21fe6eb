/*
 * Turns the package name of the app's installer into a short store label. The installer name is
 * lowercased and then matched by substring. Lookup failures and empty names become "web".
 */
package com.draderen.draderen_flutter_app

import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

object InstallStoreSource {
    fun resolve(packageManager: PackageManager, packageName: String): String {
        // Lowercasing with Locale.ROOT keeps matching independent of the device language.
        val installer = installerPackage(packageManager, packageName).lowercase(Locale.ROOT)
        return mapInstaller(installer)
    }

    private fun installerPackage(packageManager: PackageManager, packageName: String): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sourceInfo = packageManager.getInstallSourceInfo(packageName)
                // From Android R, the installing, initiating and originating packages are tried in
                // that order, and the first non-blank one is used.
                listOf(
                    sourceInfo.installingPackageName,
                    sourceInfo.initiatingPackageName,
                    sourceInfo.originatingPackageName
                ).firstOrNull { !it.isNullOrBlank() }.orEmpty()
            } else {
                // Older versions only offer the deprecated installer lookup.
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName).orEmpty()
            }
        } catch (exception: Exception) {
            ""
        }
    }

    private fun mapInstaller(installer: String): String {
        // The first matching branch wins. For example, "com.android.vending" maps to "google", and
        // a name containing both "honor" and "huawei" maps to "honor".
        return when {
            installer.isEmpty() -> "web"
            installer.contains("hihonor") || installer.contains("honor") -> "honor"
            installer.contains("huawei") -> "huawei"
            installer.contains("xiaomi") || installer.contains("miui") -> "xiaomi"
            installer.contains("heytap") || installer.contains("oppo") -> "oppo"
            installer.contains("vivo") || installer.contains("bbk") -> "vivo"
            installer.contains("qqdownloader") || installer.contains("tencent") -> "yingyongbao"
            installer.contains("vending") || installer.contains("android.gms") -> "google"
            installer.contains("packageinstaller") -> "web"
            else -> "unknown"
        }
    }
}
