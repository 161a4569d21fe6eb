/*
 * Holds the addresses of the privacy policy and the user agreement.
 */
package com.draderen.draderen_flutter_app

object LegalUrls {
    const val PRIVACY_POLICY = "https://www.legal-docs.example/app/privacy.html"
    const val USER_AGREEMENT = "https://www.legal-docs.example/app/terms.html"
}
