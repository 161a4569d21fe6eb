// Stand-in for the carrier number-authentication SDK (not served by any registry): the listener
// that receives the result of accelerateLoginPage (pre-fetching the number) as text.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
