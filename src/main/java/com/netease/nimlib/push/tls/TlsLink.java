package com.netease.nimlib.push.tls;

import android.text.TextUtils;

import com.netease.nimlib.push.net.lbs.LinkAddress;
import com.netease.nimlib.sdk.NetworkConfig;

/**
 * One tlslink entry of the LBS response, "host:port". An IPv6 host may be bracketed:
 * "[::1]:443". An entry that does not parse keeps a null host or a port of -1 and is not valid.
 */
public class TlsLink {

    public final String host;
    public final int port;
    public final LinkAddress.LinkType type = LinkAddress.LinkType.TLS;

    private boolean used;
    private NetworkConfig networkConfig;

    public TlsLink(String entry) {
        String host = null;
        int port = -1;
        String value = entry == null ? "" : entry.trim();
        int index = value.lastIndexOf(':');
        if (index > 0) {
            host = value.substring(0, index);
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            try {
                port = Integer.parseInt(value.substring(index + 1));
            } catch (NumberFormatException ignored) {
            }
        }
        this.host = host;
        this.port = port;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(host) && port > 0 && port <= 65535;
    }

    public String getAddress() {
        return host + ":" + port;
    }

    /**
     * From the network config last set, "" without one.
     */
    public String getCountryCode() {
        String countryCode = networkConfig == null ? null : networkConfig.getCountryCode();
        return countryCode == null ? "" : countryCode;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    @Override
    public String toString() {
        return getAddress();
    }
}
