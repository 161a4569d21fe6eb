/*
 * One probe job, stamped at creation with the elapsed-realtime clock and the current network type,
 * which the controller checks before running it. execute reserves a link from the cache and stops
 * early when there is no link or its host and port are already being probed. Otherwise it reports
 * a start, runs the socket prober with the configured timeouts, and reports the result with
 * diagnostics. Once the try block is entered, the reservation is released in finally, so an
 * exception from reporting or from the prober still frees the host and port.
 */
package com.netease.nimlib.push.tls;

import android.os.SystemClock;

import com.netease.nimlib.NimCore;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.util.NetworkTypes;
import com.netease.nimlib.push.net.lbs.LinkAddress;
import com.netease.nimlib.report.ProbeReporter;

public class TlsScheduledTask {

    private final long scheduledTime;
    private final int networkType;
    private final TlsProbeConfig probeConfig;
    private final TlsProbeContext probeContext;
    private final String tcpLink;
    private final String protocolReport;

    public TlsScheduledTask(TlsProbeContext probeContext, TlsProbeConfig probeConfig) {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
        // controller's delay check measures real waiting time.
        this(probeContext, probeConfig, SystemClock.elapsedRealtime(), NetworkTypes.getNetworkType(NimCore.getContext()));
    }

    TlsScheduledTask(TlsProbeContext probeContext, TlsProbeConfig probeConfig, long scheduledTime, int networkType) {
        this.scheduledTime = scheduledTime;
        this.networkType = networkType;
        this.probeContext = probeContext;
        // A null config is replaced by defaultProbeConfig, so ProbeTimingAdapter always has a
        // config to read.
        this.probeConfig = probeConfig == null ? defaultProbeConfig() : probeConfig;
        this.tcpLink = probeContext == null ? "" : probeContext.getTcpLink();
        this.protocolReport = probeContext == null ? "" : probeContext.getProtocolReport();
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void execute() {
        if (probeContext == null) {
            NimLogger.d("TlsScheduledTask", "skip tls probe as no probeContext");
            return;
        }
        NimLogger.d("TlsScheduledTask", "execute tls probe task: " + this);
        TlsProbeDiagnostics diagnostics = new TlsProbeDiagnostics();
        diagnostics.setTcpLink(tcpLink, protocolReport);
        // The two early returns below are reached only with an empty or a duplicate reservation.
        // Neither holds a key, so they need no release.
        TlsLinkCache.ProbeReservation reservation = TlsLinkCache.getInstance().reserveCurrentLink();
        TlsLink current = reservation.getLink();
        TlsProbeResult addressResult = fetchAddress(current);
        NimLogger.d("TlsScheduledTask", "tls probe address fetch result: " + addressResult + ", address=" + (current == null ? null : current.getAddress()));
        // fetchAddress fails only when current is null, so both conditions agree; the explicit
        // null check keeps current safe to use below.
        if (!addressResult.isSuccess() || current == null) {
            NimLogger.d("TlsScheduledTask", "skip tls socket probe as address fetch failed");
            return;
        }
        if (!reservation.isFresh()) {
            NimLogger.d("TlsScheduledTask", "skip tls socket probe as same host and port is probing");
            return;
        }
        LinkAddress address = buildLinkAddress(current);
        TlsProbeResult socketResult = null;
        try {
            NimLogger.d("TlsScheduledTask", "tls probe start with address: " + current.getAddress());
            ProbeReporter.reportProbeStart(address);
            socketResult = new TlsSocketProber(new ProbeTimingAdapter(probeConfig)).probe(current, diagnostics);
            NimLogger.d("TlsScheduledTask", "tls probe socket result: " + socketResult);
            reportResult(address, current.getCountryCode(), socketResult, diagnostics);
        } finally {
            // Success is passed only for a non-null successful result. An exception from the
            // prober therefore counts as failure and leaves probeSucceeded unchanged.
            TlsLinkCache.getInstance().onTlsLinkProbeFinished(reservation, socketResult != null && socketResult.isSuccess());
        }
    }

    /**
     * Succeeds whenever a link exists; code -103 marks the no-link case.
     */
    private TlsProbeResult fetchAddress(TlsLink current) {
        if (current == null) {
            return TlsProbeResult.ofFailure(-103, "tlslink cache has no available address");
        }
        return TlsProbeResult.ofSuccess(0, "fetch tls address success from tlslink cache", null);
    }

    /**
     * A null result becomes failure -999, so a report is still sent. A successful result is
     * reported with code 0 whatever its own code is.
     */
    private void reportResult(LinkAddress address, String countryCode, TlsProbeResult result, TlsProbeDiagnostics diagnostics) {
        if (result == null) result = TlsProbeResult.ofFailure(-999, "tls probe result is null");
        String description = diagnostics.toDiagnosticJson(result);
        boolean success = result.isSuccess();
        int code = success ? 0 : result.getCode();
        NimLogger.d("TlsScheduledTask", "report tls probe result: target=" + address + ", code=" + code
                + ", success=" + success + ", descriptionLength=" + (description == null ? 0 : description.length()));
        ProbeReporter.reportProbeResult(address, countryCode, code, description, success);
    }

    /**
     * The address reuses the link's type, host and port, and carries the login task id from the
     * context into the reports.
     */
    private LinkAddress buildLinkAddress(TlsLink current) {
        LinkAddress address = new LinkAddress(current.type, current.host, current.port);
        address.setLoginTaskId(probeContext.getLoginTaskId());
        return address;
    }

    @Override
    public String toString() {
        return "TlsScheduledTask{" +
                "scheduledTime=" + scheduledTime +
                ", networkType=" + networkType +
                ", probeConfig=" + probeConfig +
                ", probeContext=" + probeContext +
                '}';
    }

    private static TlsProbeConfig defaultProbeConfig() {
        return new TlsProbeConfig(true, 60000, 60000);
    }

    /**
     * Bridges the config's connect and read timeouts to the prober's Timing interface, reading the
     * config on every call.
     */
    private static class ProbeTimingAdapter implements TlsSocketProber.Timing {

        private final TlsProbeConfig probeConfig;

        private ProbeTimingAdapter(TlsProbeConfig probeConfig) {
            this.probeConfig = probeConfig;
        }

        @Override
        public long getConnectTimeout() {
            return probeConfig.getConnectTimeout();
        }

        @Override
        public long getReadTimeout() {
            return probeConfig.getReadTimeout();
        }
    }
}
