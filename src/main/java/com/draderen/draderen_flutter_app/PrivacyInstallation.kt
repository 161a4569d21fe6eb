/*
 * Holds install and update timestamps; isValid requires both to be positive.
 */
package com.draderen.draderen_flutter_app

data class PrivacyInstallation(
    val firstInstallTime: Long,
    val lastUpdateTime: Long
) {
    val isValid: Boolean get() = firstInstallTime > 0L && lastUpdateTime > 0L
}
