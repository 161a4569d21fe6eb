/*
 * Immutable outcome of a probe step: a numeric code, a success flag, a message and an optional
 * server response body. The failure factory never carries a body, while the success factory takes
 * one that may be null.
 */
package com.netease.nimlib.push.tls;

import com.netease.nimlib.biz.entity.ServerResponse;

public class TlsProbeResult {

    private final int code;
    private final boolean success;
    private final String message;
    private final ServerResponse.Body response;

    public TlsProbeResult(int code, boolean success, String message, ServerResponse.Body response) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.response = response;
    }

    public static TlsProbeResult ofSuccess(int code, String message, ServerResponse.Body response) {
        return new TlsProbeResult(code, true, message, response);
    }

    public static TlsProbeResult ofFailure(int code, String message) {
        return new TlsProbeResult(code, false, message, null);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The body is printed through string concatenation, so a null body shows as "null".
     */
    @Override
    public String toString() {
        return "TlsProbeResult{" +
                "code=" + code +
                ", success=" + success +
                ", message='" + message + '\'' +
                ", response=" + response +
                '}';
    }
}
