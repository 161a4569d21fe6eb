package com.netease.nimlib.abtest;

import com.netease.nimlib.push.tls.TlsProbeConfig;

/**
 * AB 测试配置入口
 */
public class AbTestManager {

    private static AbTestManager instance;

    public static synchronized AbTestManager getInstance() {
        if (instance == null) instance = new AbTestManager();
        return instance;
    }

    /**
     * Read from AbTestConfigHelper on every call, so a changed switch or timeout applies to the
     * next probe.
     */
    public TlsProbeConfig getTlsProbeConfig() {
        return new TlsProbeConfig(AbTestConfigHelper.isTlsProbeEnabled(),
                AbTestConfigHelper.getTlsProbeConnectTimeout(),
                AbTestConfigHelper.getTlsProbeReceiveTimeout());
    }
}
