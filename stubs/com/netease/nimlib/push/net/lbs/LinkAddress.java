// Stand-in for the IM SDK class com.netease.nimlib.push.net.lbs.LinkAddress: a link type with host and port.
package com.netease.nimlib.push.net.lbs;

public class LinkAddress {

    public enum LinkType {
        TCP,
        TLS
    }

    private final LinkType linkType;
    private final String host;
    private final int port;
    private String loginTaskId;

    public LinkAddress(LinkType linkType, String host, int port) {
        this.linkType = linkType;
        this.host = host;
        this.port = port;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public void setLoginTaskId(String loginTaskId) {
        this.loginTaskId = loginTaskId;
    }

    /**
     * host:port
     */
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
