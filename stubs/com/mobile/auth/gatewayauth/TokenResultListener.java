// Stand-in for the carrier number-authentication SDK (not served by any registry): the listener
// that receives the login-page results as JSON text.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
