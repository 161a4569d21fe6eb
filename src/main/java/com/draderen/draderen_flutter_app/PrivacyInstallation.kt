package com.draderen.draderen_flutter_app

data class PrivacyInstallation(
    val firstInstallTime: Long,
    val lastUpdateTime: Long
) {
    /**
     * A zero or negative value in either timestamp makes the record invalid.
     */
    fun isValid(): Boolean = firstInstallTime > 0L && lastUpdateTime > 0L
}
