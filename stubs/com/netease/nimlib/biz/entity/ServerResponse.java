// Stand-in for the IM SDK class com.netease.nimlib.biz.entity.ServerResponse: only its Body type is used.
package com.netease.nimlib.biz.entity;

public class ServerResponse {

    public static class Body {
    }
}
