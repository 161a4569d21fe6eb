// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2;

/**
 * Stand-in for the IM SDK's V2NIMErrorCode: result codes of V2 calls.
 */
public enum V2NIMErrorCode {
    V2NIM_ERROR_CODE_SUCCESS(200),
    V2NIM_ERROR_CODE_INTERNAL(500);

    private final int code;

    V2NIMErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
