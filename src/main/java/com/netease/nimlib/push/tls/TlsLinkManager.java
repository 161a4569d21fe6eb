/*
 * Lazily created singleton that owns one task controller and turns each submitted context and
 * config into a timestamped TlsScheduledTask on that controller's pool. The constructor also
 * creates the link cache singleton, so its response listener is registered before any probe runs.
 * release shuts the pool down and drops the instance, so the next getInstance builds a new pool.
 */
package com.netease.nimlib.push.tls;

import com.netease.nimlib.log.NimLogger;

public class TlsLinkManager {

    private static TlsLinkManager instance;

    private final TlsTaskController taskController;

    public static synchronized TlsLinkManager getInstance() {
        if (instance == null) instance = new TlsLinkManager();
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) instance.shutdown();
        instance = null;
    }

    public TlsLinkManager() {
        TlsLinkCache.getInstance();
        taskController = new TlsTaskController();
    }

    public void submitProbe(TlsProbeContext probeContext, TlsProbeConfig probeConfig) {
        NimLogger.d("TlsLinkManager", "submit tls probe task: " + probeContext + ", config=" + probeConfig);
        taskController.schedule(new TlsScheduledTask(probeContext, probeConfig));
    }

    public void shutdown() {
        NimLogger.d("TlsLinkManager", "shutdown tls link manager");
        taskController.shutdown();
    }
}
