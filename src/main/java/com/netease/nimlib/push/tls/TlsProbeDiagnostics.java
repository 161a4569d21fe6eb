/*
 * Mutable collector for one probe's step, error, raw bytes sent and received, received packet
 * header, and TCP link context, rendered as one JSON string for the report. Every string field
 * starts empty, and the string setters turn null into empty.
 */
package com.netease.nimlib.push.tls;

import android.text.TextUtils;

import com.netease.nimlib.push.packet.PushPacket;

import org.json.JSONObject;

public class TlsProbeDiagnostics {

    private String step = "";
    private String error = "";
    private String sendData = "";
    private String receivedData = "";
    private String receivedHeader = "";
    private String tcpLink = "";
    private String tcpFailedReason = "";

    public void setStep(String step) {
        this.step = step == null ? "" : step;
    }

    public void setError(String error) {
        this.error = error == null ? "" : error;
    }

    public void setSendData(byte[] data) {
        this.sendData = toHex(data);
    }

    public void setReceivedData(byte[] data) {
        this.receivedData = toHex(data);
    }

    public void setReceivedHeader(PushPacket packet) {
        if (packet == null) {
            receivedHeader = "";
            return;
        }
        // The four header values are labelled SID, CID, RES and SER in that order, for example
        // "SID 26 CID 2 RES 200 SER 5".
        receivedHeader = "SID " + packet.getServiceId() + " CID " + packet.getCommandId()
                + " RES " + packet.getResCode() + " SER " + packet.getSerialId();
    }

    public void setTcpLink(String tcpLink, String tcpFailedReason) {
        this.tcpLink = tcpLink == null ? "" : tcpLink;
        this.tcpFailedReason = tcpFailedReason == null ? "" : tcpFailedReason;
    }

    /**
     * An explicitly set error always wins. The result's message fills the error field only when no
     * error was set and the result is a non-null failure. If building the JSON throws, a
     * plain-text form with step, error and result is returned instead.
     */
    public String toDiagnosticJson(TlsProbeResult result) {
        try {
            JSONObject json = new JSONObject();
            json.put("step", step);
            json.put("error", result == null || result.isSuccess() || !TextUtils.isEmpty(error) ? error : result.getMessage());
            json.put("send_data", sendData);
            json.put("received_data", receivedData);
            json.put("received_header", receivedHeader);
            json.put("tcp_link", tcpLink);
            json.put("tcp_failed_reason", tcpFailedReason);
            return json.toString();
        } catch (Throwable e) {
            return "TlsProbeDiagnostics{" +
                    "step='" + step + '\'' +
                    ", error='" + error + '\'' +
                    ", result=" + result +
                    '}';
        }
    }

    /**
     * Each byte becomes two upper-case hex digits, with single spaces between bytes. Masking with
     * 0xff avoids sign extension, so byte -1 prints "FF" and {0x0a, 0x1f} prints "0A 1F". A
     * capacity of three chars per byte covers the digits and separators.
     */
    private String toHex(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) builder.append(' ');
            int value = data[i] & 0xff;
            if (value < 0x10) builder.append('0');
            builder.append(Integer.toHexString(value).toUpperCase());
        }
        return builder.toString();
    }
}
