package com.netease.nimlib.push.tls;

/**
 * Switch and timeouts (ms) of the TLS probe.
 */
public class TlsProbeConfig {

    private final boolean enabled;
    private final long connectTimeout;
    private final long readTimeout;

    public TlsProbeConfig(boolean enabled, long connectTimeout, long readTimeout) {
        this.enabled = enabled;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    @Override
    public String toString() {
        return "TlsProbeConfig{" +
                "enabled=" + enabled +
                ", connectTimeout=" + connectTimeout +
                ", readTimeout=" + readTimeout +
                '}';
    }
}
