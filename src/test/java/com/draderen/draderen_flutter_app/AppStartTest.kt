/*
 * Checks that a MainActivity launched with consent answers on its lifecycle channel and reports
 * hasPrivacyConsent as true.
 */
package com.draderen.draderen_flutter_app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityWithConsentAnswersOnItsChannels() {
        val main = launchMainWithConsent().get()
        assertEquals(true, main.dart().call("com.draderen/app_lifecycle/methods", "hasPrivacyConsent").result)
    }
}
