package com.netease.nimlib.push.tls;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.packet.PushPacket;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Opens a TLS connection to a link with the default SSL context, sends one header-only probe
 * packet and waits for one reply header. Each stage is written to the diagnostics as it starts,
 * and a failure returns the stage's negative code.
 */
public class TlsSocketProber {

    static final int CODE_INVALID_LINK = -1;
    static final int CODE_CONNECT_FAILED = -2;
    static final int CODE_HANDSHAKE_FAILED = -3;
    static final int CODE_SEND_FAILED = -4;
    static final int CODE_RECEIVE_FAILED = -5;
    static final int CODE_BAD_HEADER = -6;

    static final String STEP_CONNECT = "connect";
    static final String STEP_HANDSHAKE = "handshake";
    static final String STEP_SEND = "send";
    static final String STEP_RECEIVE = "receive";
    static final String STEP_DONE = "done";

    private static final byte PROBE_SERVICE_ID = 0x00;
    private static final byte PROBE_COMMAND_ID = 0x01;
    private static final int PROBE_SERIAL_ID = 1;

    /**
     * Timeouts in ms. Values below 1 are treated as 1, so no stage waits forever.
     */
    public interface Timing {
        long getConnectTimeout();

        long getReadTimeout();
    }

    private final Timing timing;

    public TlsSocketProber(Timing timing) {
        this.timing = timing;
    }

    /**
     * The connect timeout covers the TCP connect and each read of the handshake. The read timeout
     * is one deadline for the whole reply header, however slowly its bytes arrive.
     */
    public TlsProbeResult probe(TlsLink link, TlsProbeDiagnostics diagnostics) {
        if (diagnostics == null) diagnostics = new TlsProbeDiagnostics();
        if (link == null || !link.isValid()) {
            diagnostics.setStep(STEP_CONNECT);
            diagnostics.setError("invalid tls link: " + link);
            return TlsProbeResult.ofFailure(CODE_INVALID_LINK, "invalid tls link: " + link);
        }
        int connectTimeout = toTimeout(timing.getConnectTimeout());
        long readTimeout = toTimeout(timing.getReadTimeout());
        Socket socket = new Socket();
        SSLSocket sslSocket = null;
        try {
            diagnostics.setStep(STEP_CONNECT);
            try {
                socket.connect(new InetSocketAddress(link.host, link.port), connectTimeout);
            } catch (Throwable e) {
                return fail(diagnostics, CODE_CONNECT_FAILED, "connect " + link.getAddress() + " failed", e);
            }

            diagnostics.setStep(STEP_HANDSHAKE);
            try {
                sslSocket = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                        .createSocket(socket, link.host, link.port, true);
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
                sslSocket.setSoTimeout(connectTimeout);
                sslSocket.startHandshake();
            } catch (Throwable e) {
                return fail(diagnostics, CODE_HANDSHAKE_FAILED, "tls handshake with " + link.getAddress() + " failed", e);
            }

            diagnostics.setStep(STEP_SEND);
            byte[] request = new PushPacket(PROBE_SERVICE_ID, PROBE_COMMAND_ID, PROBE_SERIAL_ID, 0).toBytes();
            try {
                OutputStream out = sslSocket.getOutputStream();
                out.write(request);
                out.flush();
                diagnostics.setSendData(request);
            } catch (Throwable e) {
                return fail(diagnostics, CODE_SEND_FAILED, "send probe packet failed", e);
            }

            diagnostics.setStep(STEP_RECEIVE);
            byte[] header = new byte[PushPacket.HEADER_SIZE];
            int received = 0;
            try {
                InputStream in = sslSocket.getInputStream();
                long deadline = System.nanoTime() + readTimeout * 1000000L;
                while (received < header.length) {
                    long remaining = (deadline - System.nanoTime()) / 1000000L;
                    if (remaining <= 0) throw new SocketTimeoutException("read timed out");
                    sslSocket.setSoTimeout(toTimeout(remaining));
                    int count = in.read(header, received, header.length - received);
                    if (count < 0) throw new EOFException("connection closed");
                    received += count;
                }
            } catch (Throwable e) {
                diagnostics.setReceivedData(Arrays.copyOf(header, received));
                return fail(diagnostics, CODE_RECEIVE_FAILED, "receive reply header failed after "
                        + received + " of " + header.length + " bytes", e);
            }
            diagnostics.setReceivedData(header);
            PushPacket reply;
            try {
                reply = PushPacket.parseHeader(header);
            } catch (Throwable e) {
                return fail(diagnostics, CODE_BAD_HEADER, "bad reply header", e);
            }
            diagnostics.setReceivedHeader(reply);
            diagnostics.setStep(STEP_DONE);
            NimLogger.d("TlsSocketProber", "tls probe success: " + link.getAddress());
            return TlsProbeResult.ofSuccess(0, "tls probe success", null);
        } finally {
            // The plain socket goes first, so closing the TLS layer cannot wait for the peer.
            closeQuietly(socket);
            closeQuietly(sslSocket);
        }
    }

    private static TlsProbeResult fail(TlsProbeDiagnostics diagnostics, int code, String message, Throwable e) {
        String error = message + ": " + e.getClass().getSimpleName() + ": " + e.getMessage();
        diagnostics.setError(error);
        NimLogger.e("TlsSocketProber", "tls probe failed, code=" + code + ", " + error);
        return TlsProbeResult.ofFailure(code, error);
    }

    private static int toTimeout(long millis) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, millis));
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }
}
