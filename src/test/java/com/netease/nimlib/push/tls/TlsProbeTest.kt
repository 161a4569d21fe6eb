/*
 * Runs the TLS link probe end to end against real sockets on 127.0.0.1. TlsLinkProbeTrigger
 * decides whether to submit a probe. A TlsScheduledTask reserves the current link from the shared
 * TlsLinkCache, connects over TLS, sends a push packet and reports start and result to
 * ProbeReporter. TlsTaskController decides which scheduled tasks run. setUp makes the default
 * SSLContext trust only a self-signed certificate held by the local server. Links arrive through
 * LbsManager, and outcomes are read from ProbeReporter and the log.
 */
package com.netease.nimlib.push.tls

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import com.netease.nimlib.NimCore
import com.netease.nimlib.ProcessHelper
import com.netease.nimlib.abtest.AbTestConfigHelper
import com.netease.nimlib.abtest.AbTestManager
import com.netease.nimlib.push.PushClient
import com.netease.nimlib.push.net.lbs.LbsManager
import com.netease.nimlib.push.net.lbs.LinkAddress
import com.netease.nimlib.push.net.lbs.LinkAddress.LinkType.TCP
import com.netease.nimlib.push.net.lbs.LinkAddress.LinkType.TLS
import com.netease.nimlib.push.packet.PushPacket
import com.netease.nimlib.report.ProbeReporter
import com.netease.nimlib.sdk.NetworkConfig
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.util.NetworkTypes
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.security.auth.x500.X500Principal
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TlsProbeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val servers = mutableListOf<ServerSocket>()
    /**
     * This is captured at construction so tearDown can restore the process-wide default that setUp
     * replaces.
     */
    private val savedSsl = SSLContext.getDefault()
    private val tcp = LinkAddress(TCP, "im.test", 80)
    /**
     * The failed TCP link im.test:80 and its 408 timeout reappear in the probe diagnostics as
     * tcp_link and tcp_failed_reason.
     */
    private val ctx = TlsProbeContext.create("login-1", tcp, ProbeProtocol.IM_V2, "tcp failed", 408, "timeout")
    private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

    @Before
    fun setUp() {
        NimCore.setContext(app)
        NimCore.setAppKey("probe")
        NimCore.setSdkOptions(SDKOptions().apply { networkConfig = NetworkConfig().apply { countryCode = "CN" } })
        ProcessHelper.setMainProcess(true)
        PushClient.setInstance(null)
        ProbeReporter.reset()
        // A connected Wi-Fi network and the probe flag turned on are two of the gates the trigger
        // checks.
        cm.setActiveNetworkInfo(wifi)
        AbTestConfigHelper.setTlsProbeEnabled(true)
        // Creating the shared cache here lets it receive the answers that lbs() sends through
        // LbsManager.
        TlsLinkCache.getInstance()
        SSLContext.setDefault(ssl(false))
    }

    @After
    fun tearDown() {
        SSLContext.setDefault(savedSsl)
        servers.forEach { it.close() }
    }

    private fun lbs(vararg links: String) = LbsManager.getInstance().onResponse(200, JSONObject().put("common", JSONObject().put("tlslink", JSONArray(links.toList()))).toString())

    /**
     * Submissions are counted from log lines under the TlsLinkManager tag that start with submit.
     */
    private fun submissions() = ShadowLog.getLogsForTag("TlsLinkManager").count { it.msg.startsWith("submit") }

    private fun awaitResult(): JSONObject {
        // The probe runs on another thread, so this polls for up to 20 s and then expects exactly
        // one result.
        val end = System.currentTimeMillis() + 20_000
        while (ProbeReporter.getResultCount() == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(1, ProbeReporter.getResultCount())
        return JSONObject(ProbeReporter.getResultDescription())
    }

    /** A TLS server on 127.0.0.1 that reads the probe packet and, if [answer], replies with a header. */
    private fun tlsServer(answer: Boolean): Int {
        // Port 0 picks a free port, and the socket listens only on loopback with a backlog of 5.
        val server = ssl(true).serverSocketFactory.createServerSocket(0, 5, loopback)
        servers += server
        thread(isDaemon = true) {
            // runCatching keeps one failed client from stopping the loop, which ends once tearDown
            // closes the server.
            while (!server.isClosed) runCatching {
                server.accept().use { s ->
                    val input = DataInputStream(s.getInputStream())
                    // The server waits for a full header before replying. input.read() then blocks
                    // until the client closes or sends more, keeping the connection up while the
                    // reply is read.
                    val request = ByteArray(PushPacket.HEADER_SIZE).also { input.readFully(it) }
                    if (answer) s.getOutputStream().apply { write(PushPacket(request[4], request[5], 1, 200).toBytes()); flush() }
                    input.read()
                }
            }
        }
        return server.localPort
    }

    @Test
    fun triggerSubmitsOnlyWhenEveryGatePasses() {
        // Binding and then closing a socket gives a loopback port with no listener, so the probe
        // fails at connect.
        val closed = ServerSocket(0, 1, loopback).run { close(); localPort }
        lbs("127.0.0.1:$closed")
        fun blocked(context: TlsProbeContext? = ctx, link: LinkAddress? = tcp) {
            TlsLinkProbeTrigger.trigger(context, link)
            assertEquals(0, submissions())
        }
        // Each blocked call breaks one gate and then restores it: no context, probing disabled, no
        // active network, a failed link that was TLS or missing, and a PushClient that is not in
        // the foreground.
        blocked(context = null)
        AbTestConfigHelper.setTlsProbeEnabled(false); blocked(); AbTestConfigHelper.setTlsProbeEnabled(true)
        cm.setActiveNetworkInfo(null); blocked(); cm.setActiveNetworkInfo(wifi)
        blocked(link = LinkAddress(TLS, "im.test", 443)); blocked(link = null)
        PushClient.setInstance(PushClient()); blocked()
        // With every gate open, the single trigger submits one probe.
        PushClient.getInstance().setForeground(true)
        TlsLinkProbeTrigger.trigger(ctx, tcp)
        assertEquals(1, submissions())
        val d = awaitResult()
        // The start address is the link from the LBS answer, not the failed TCP link.
        assertEquals("127.0.0.1:$closed", ProbeReporter.getStartAddress().toString())
        assertFalse(ProbeReporter.isResultSuccess())
        assertEquals(TlsSocketProber.CODE_CONNECT_FAILED, ProbeReporter.getResultCode())
        assertEquals("connect", d["step"])
        // The only link was taken, so no link is left for another trigger.
        TlsLinkProbeTrigger.trigger(ctx, tcp)
        assertEquals(1, submissions())
    }

    @Test
    fun probeOfALinkReportsSuccessWithDiagnosticsThenAFailureStage() {
        val port = tlsServer(answer = true)
        lbs("127.0.0.1:$port")
        TlsLinkProbeTrigger.trigger(ctx, tcp)
        var d = awaitResult()
        // Success reports the TLS link, code 0, the configured country code and both packets as
        // hex in the diagnostics.
        assertEquals(1, ProbeReporter.getStartCount())
        assertEquals("127.0.0.1:$port", ProbeReporter.getResultAddress().toString())
        assertEquals(TLS, ProbeReporter.getResultAddress().linkType)
        assertTrue(ProbeReporter.isResultSuccess())
        assertEquals(0, ProbeReporter.getResultCode())
        assertEquals("CN", ProbeReporter.getResultCountryCode())
        assertEquals("done", d["step"])
        assertEquals("", d["error"])
        assertEquals("00 00 00 06 00 01 00 01 00 00", d["send_data"])
        assertEquals("00 00 00 06 00 01 00 01 00 C8", d["received_data"])
        assertEquals("SID 0 CID 1 RES 200 SER 1", d["received_header"])
        assertEquals("im.test:80", d["tcp_link"])
        assertEquals(408, JSONObject(d.getString("tcp_failed_reason")).getInt("code"))

        // A server that never answers fails at the receive stage within the receive timeout.
        AbTestConfigHelper.setTlsProbeReceiveTimeout(1000)
        val silent = tlsServer(answer = false)
        lbs("127.0.0.1:$silent")
        ProbeReporter.reset()
        // Executing the task directly skips the trigger and its gates.
        TlsScheduledTask(ctx, AbTestManager.getInstance().tlsProbeConfig).execute()
        d = awaitResult()
        assertFalse(ProbeReporter.isResultSuccess())
        assertEquals(TlsSocketProber.CODE_RECEIVE_FAILED, ProbeReporter.getResultCode())
        assertEquals("receive", d["step"])
        assertEquals("", d["received_data"])
        // With no reply within the 1000 ms receive timeout, the error names SocketTimeoutException
        // and nothing was received.
        assertTrue(d.getString("error"), d.getString("error").contains("SocketTimeoutException"))
    }

    @Test
    fun executeSkipsADuplicateOrMissingLinkWithoutReleasingIt() {
        // The same host:port appears twice. owner holds the first entry, so the task finds the
        // duplicate already held and neither starts a probe nor releases owner's claim.
        lbs("127.0.0.1:1", "127.0.0.1:1")
        val cache = TlsLinkCache.getInstance()
        val owner = cache.reserveCurrentLink()
        TlsScheduledTask(ctx, null).execute()
        assertEquals(0, ProbeReporter.getStartCount())
        assertFalse(cache.reserveCurrentLink().isFresh)
        cache.onTlsLinkProbeFinished(owner, false)
        // After owner's release, an answer with no links leaves the task nothing to reserve, so
        // again no probe starts.
        lbs()
        TlsScheduledTask(ctx, null).execute()
        assertEquals(0, ProbeReporter.getStartCount())
    }

    /**
     * Records its name when run and, given a gate, blocks on it to keep a pool thread busy.
     */
    private class Task(val ran: MutableList<String>, val name: String, time: Long, net: Int, val gate: CountDownLatch? = null) :
        TlsScheduledTask(null, null, time, net) {
        override fun execute() {
            ran += name
            gate?.await(20, TimeUnit.SECONDS)
        }
    }

    @Test
    fun controllerSkipsStaleOrMovedTasksAndDropsTheOldestQueuedOnOverflow() {
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val now = SystemClock.elapsedRealtime()
        val single = Executors.newSingleThreadExecutor()
        // Tasks older than 60 s, or made on a network type other than 1, are not to run.
        val timing = object : TlsTaskController.TaskTiming {
            override fun getMaxDelayMillis() = 60_000L
            override fun getNetworkType() = 1
        }
        TlsTaskController(single, timing).apply {
            // late is 60001 ms old and is skipped, while edge is exactly 60000 ms old and runs.
            // moved was made on network 2 and is skipped, and null is ignored.
            schedule(Task(ran, "late", now - 60_001, 1))
            schedule(Task(ran, "edge", now - 60_000, 1))
            schedule(Task(ran, "moved", now, 2))
            schedule(null)
        }
        single.shutdown()
        // Waiting for the single thread to finish makes ran complete before the check.
        assertTrue(single.awaitTermination(10, TimeUnit.SECONDS))
        assertEquals(listOf("edge"), ran)

        ran.clear()
        val gate = CountDownLatch(1)
        val net = NetworkTypes.getNetworkType(app)
        val pool = TlsTaskController()
        // 4 threads take p1, p2, p5, p6; p3 and p4 wait in the queue; p7 pushes p3 out.
        (1..7).forEach { pool.schedule(Task(ran, "p$it", now, net, gate)) }
        // Releasing the gate lets held and queued tasks finish. Six should run, and p3, pushed out
        // of the full queue, never does.
        gate.countDown()
        val end = System.currentTimeMillis() + 10_000
        while (ran.size < 6 && System.currentTimeMillis() < end) Thread.sleep(20)
        pool.shutdown()
        assertEquals(setOf("p1", "p2", "p4", "p5", "p6", "p7"), ran.toSet())
    }

    companion object {
        private val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        private val cert = X509V3CertificateGenerator().run {
            val name = X500Principal("CN=127.0.0.1")
            setSerialNumber(BigInteger.ONE); setIssuerDN(name); setSubjectDN(name)
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(key.public); setSignatureAlgorithm("SHA256withECDSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            generate(key.private)
        }
        /**
         * Password for the private key entry in the in-memory key store.
         */
        private val pw = "pw".toCharArray()

        /** The server's context holds the self-signed key; the client's trusts only that certificate. */
        fun ssl(server: Boolean): SSLContext {
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // load(null) starts an empty in-memory key store. The server side holds the key
                // and its certificate chain, and the client side holds only the certificate as a
                // trusted entry.
                load(null)
                if (server) setKeyEntry("k", key.private, pw, arrayOf(cert)) else setCertificateEntry("c", cert)
            }
            // Each side passes null for the managers it does not need, so SSLContext.init falls
            // back to its defaults there.
            val km = if (server) KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }.keyManagers else null
            val tm = if (server) null else TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers
            return SSLContext.getInstance("TLS").apply { init(km, tm, null) }
        }
    }
}
