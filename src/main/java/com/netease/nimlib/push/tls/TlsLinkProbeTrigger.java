/*
 * Decides, after a connection event, whether a TLS probe should be submitted. The checks run in a
 * fixed order: a non-null context, an enabled A/B config, a connected network, a TCP current link,
 * a foreground app, and a cache that may still hold a link. A failed check logs and returns. Any
 * exception is caught and logged, so the caller's flow is not interrupted.
 */
package com.netease.nimlib.push.tls;

import com.netease.nimlib.abtest.AbTestManager;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.network.NetworkUtil;
import com.netease.nimlib.push.PushClient;
import com.netease.nimlib.push.net.lbs.LinkAddress;

public class TlsLinkProbeTrigger {

    public static void trigger(TlsProbeContext probeContext, LinkAddress linkAddress) {
        try {
            if (probeContext == null) {
                NimLogger.d("TlsLinkProbeTrigger", "skip TLS probe as context is null");
                return;
            }
            TlsProbeConfig probeConfig = AbTestManager.getInstance().getTlsProbeConfig();
            if (probeConfig == null || !probeConfig.isEnabled()) {
                NimLogger.d("TlsLinkProbeTrigger", "skip TLS probe as AB disabled, context=" + probeContext + ", config=" + probeConfig);
                return;
            }
            if (!NetworkUtil.isNetworkConnected()) {
                NimLogger.e("TlsLinkProbeTrigger", "skip TLS probe as isNetworkConnected false, context=" + probeContext);
                return;
            }
            if (!isTcpLink(linkAddress)) {
                NimLogger.d("TlsLinkProbeTrigger", "skip TLS probe as current link is not TCP, context=" + probeContext + ", link=" + linkAddress + ", linkType=" + (linkAddress == null ? null : linkAddress.getLinkType()));
                return;
            }
            PushClient pushClient = PushClient.getInstance();
            // A null PushClient does not block the probe; only a known background state does.
            if (pushClient != null && !pushClient.isForeground()) {
                NimLogger.d("TlsLinkProbeTrigger", "skip TLS probe as app is background, context=" + probeContext);
                return;
            }
            // This check can answer true before the cache has loaded, so the task may still find
            // no link when it runs.
            if (!TlsLinkCache.getInstance().hasAvailableLink()) {
                NimLogger.d("TlsLinkProbeTrigger", "skip TLS probe as no available tlslink in memory, context=" + probeContext);
                return;
            }
            NimLogger.d("TlsLinkProbeTrigger", "trigger TLS probe, context=" + probeContext + ", config=" + probeConfig);
            TlsLinkManager.getInstance().submitProbe(probeContext, probeConfig);
        } catch (Throwable e) {
            NimLogger.e("TlsLinkProbeTrigger", "ignore TLS probe trigger exception, context=" + probeContext, e);
        }
    }

    /**
     * A null address counts as not TCP.
     */
    private static boolean isTcpLink(LinkAddress linkAddress) {
        return linkAddress != null && linkAddress.getLinkType() == LinkAddress.LinkType.TCP;
    }
}
