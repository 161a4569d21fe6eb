/*
 * Immutable bundle recording why a probe was requested and from which connection. Every string is
 * turned from null into empty in the constructor, so getters and toString never show null. create
 * derives the fields from a link address, a protocol constant, and a socket result code and
 * description.
 */
package com.netease.nimlib.push.tls;

import com.netease.nimlib.push.net.lbs.LinkAddress;
import com.netease.nimlib.report.extension.ReportBuilder;

public class TlsProbeContext {

    private final String loginTaskId;
    private final String tcpLink;
    private final String protocolReport;
    private final String businessType;
    private final String protocolTarget;
    private final String triggerReason;

    public TlsProbeContext(String loginTaskId,
                           String tcpLink,
                           String protocolReport,
                           String businessType,
                           String protocolTarget,
                           String triggerReason) {
        this.loginTaskId = loginTaskId == null ? "" : loginTaskId;
        this.tcpLink = tcpLink == null ? "" : tcpLink;
        this.protocolReport = protocolReport == null ? "" : protocolReport;
        this.businessType = businessType == null ? "" : businessType;
        this.protocolTarget = protocolTarget == null ? "" : protocolTarget;
        this.triggerReason = triggerReason == null ? "" : triggerReason;
    }

    /**
     * The socket code and description are folded into one string by ReportBuilder under the
     * "protocol" operation. That string is stored as protocolReport and later handed to
     * diagnostics as the TCP failure reason. A null protocol leaves both business type and target
     * empty. IM_V2, for example, yields businessType "IM" and protocolTarget "26-2".
     */
    public static TlsProbeContext create(String loginTaskId,
                                         LinkAddress address,
                                         ProbeProtocol protocol,
                                         String triggerReason,
                                         int socketConnectCode,
                                         String socketConnectDesc) {
        String protocolReport = ReportBuilder.build(ProbeProtocol.OPERATION_PROTOCOL, socketConnectCode, socketConnectDesc);
        return new TlsProbeContext(
                loginTaskId,
                address == null ? "" : address.toString(),
                protocolReport,
                protocol == null ? "" : protocol.getBusinessType(),
                protocol == null ? "" : protocol.getTarget(),
                triggerReason
        );
    }

    public String getLoginTaskId() {
        return loginTaskId;
    }

    public String getTcpLink() {
        return tcpLink;
    }

    public String getProtocolReport() {
        return protocolReport;
    }

    /**
     * protocolReport is stored but left out of this string.
     */
    @Override
    public String toString() {
        return "TlsProbeContext{" +
                "loginTaskId='" + loginTaskId + '\'' +
                ", tcpLink='" + tcpLink + '\'' +
                ", businessType='" + businessType + '\'' +
                ", protocolTarget='" + protocolTarget + '\'' +
                ", triggerReason='" + triggerReason + '\'' +
                '}';
    }
}
