// Stand-in for the carrier number-authentication SDK (not served by any registry): the result
// codes the app reads by name. The values are this stand-in's own.
package com.mobile.auth.gatewayauth;

public class ResultCode {
    /** The login page was started; sent with no token. */
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    /** The login page was closed by the user (quitLoginPage). */
    public static final String CODE_ERROR_USER_CANCEL = "600100";
    public static final String CODE_ERROR_USER_SWITCH = "600101";
    public static final String CODE_ERROR_USER_CONTROL_CANCEL_BYBTN = "600102";
    public static final String CODE_ERROR_USER_CONTROL_CANCEL_BYKEY = "600103";
}
