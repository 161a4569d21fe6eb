package com.netease.nimlib.abtest.model;

/**
 * 自定义DNS 配置
 */
public class CustomDnsConfig {

    private final boolean enabled;
    private final int features;
    private final int timeout;
    private final int chances;

    public CustomDnsConfig(boolean enabled, int features, int timeout, int chances) {
        this.enabled = enabled;
        this.features = features;
        this.timeout = timeout;
        this.chances = chances;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFeatures() {
        return features;
    }

    /**
     * 单位 秒
     */
    public int getTimeout() {
        return timeout;
    }

    public int getChances() {
        return chances;
    }
}
