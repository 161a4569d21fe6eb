/*
 * Checks AbTestConfigHelper's getters and setters against their defaults, accepted ranges and
 * stores. One pattern repeats: after a setter gets an out-of-range value, the getter returns the
 * default, not the last accepted value. Reads also depend on shared static state: the NimCore
 * options and defaults, the main-process flag, whether the QUIC library counts as loaded, and the
 * plugin service. setUp resets all of these, and tearDown also restores the default time zone.
 */
package com.netease.nimlib.abtest

import android.content.Context
import com.netease.nimlib.NimCore
import com.netease.nimlib.ProcessHelper
import com.netease.nimlib.biz.BizPreferences
import com.netease.nimlib.biz.plugin.PluginService
import com.netease.nimlib.plugin.PluginManager
import com.netease.nimlib.quic.QuicClient
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.V2RoomLinkLbsReuseMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone
import com.netease.nimlib.abtest.AbTestConfigHelper as H

@RunWith(RobolectricTestRunner::class)
class AbTestConfigHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Saved so tearDown can undo the time-zone changes that steer the default ping IP.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        NimCore.setContext(app)
        NimCore.setSdkOptions(null)
        NimCore.fallbackOptions = null
        ProcessHelper.setMainProcess(true)
        QuicClient.setLibraryLoaded(false)
        PluginManager.getInstance().pluginService = null
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        ProcessHelper.setMainProcess(true)
        QuicClient.setLibraryLoaded(false)
        PluginManager.getInstance().pluginService = null
    }

    private fun prefs() = BizPreferences.getPreferences()
    /**
     * The store that non-main processes read, and where the UI mode is saved.
     */
    private fun global() = app.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
    private fun eq(expected: Any?, actual: Any?) = assertEquals(expected, actual)
    /**
     * Modes left null act as no override: options(ui = 3) changes only the UI mode.
     */
    private fun options(ui: Int? = null, push: Int? = null, reuse: V2RoomLinkLbsReuseMode? = null) =
        SDKOptions().apply { singleProcessUiConfigMode = ui; singleProcessPushConfigMode = push; v2RoomLinkLbsReuseMode = reuse }

    @Test
    fun heartbeatAndTlsProbeSwitchesReadPerProcess() {
        // Defaults before any setter: heartbeat off with interval 0, TLS probe off, and 60000 ms
        // for both probe timeouts.
        eq(false, H.isHeartBeatTermEnabled()); eq(0L, H.getHeartBeatTermInterval()); eq(false, H.isTlsProbeEnabled())
        eq(60000L, H.getTlsProbeConnectTimeout()); eq(60000L, H.getTlsProbeReceiveTimeout())
        H.setHeartBeatTermEnabled(true); H.setHeartBeatTermInterval(30000); H.setTlsProbeEnabled(true)
        H.setTlsProbeConnectTimeout(1000); H.setTlsProbeReceiveTimeout(60001)
        val config = AbTestManager.getInstance().tlsProbeConfig
        // The receive timeout of 60001 was rejected, so the config keeps 60000, while a connect
        // timeout of 1000 is taken. Setting 999 next reads back 60000, not the earlier 1000.
        eq(listOf(true, 1000L, 60000L), listOf(config.isEnabled, config.connectTimeout, config.readTimeout))
        H.setTlsProbeConnectTimeout(999)
        eq(60000L, H.getTlsProbeConnectTimeout())

        // Another process reads the global config store, not this process's preferences.
        prefs().edit().putLong("K_AOS_HEART_BEAT_TERM_INTERVAL", 1).putBoolean("K_TLS_PROBE_ENABLED", false).commit()
        global().edit().putBoolean("K_TLS_PROBE_ENABLED", true).commit()
        // In the main process the values written straight into prefs win: interval 1 and TLS off,
        // even though the global store says TLS on.
        eq(1L, H.getHeartBeatTermInterval()); eq(false, H.isTlsProbeEnabled())
        ProcessHelper.setMainProcess(false)
        // Off the main process the interval reads 30000 although prefs hold 1, so the setters also
        // wrote to the global store.
        eq(true, H.isHeartBeatTermEnabled()); eq(30000L, H.getHeartBeatTermInterval()); eq(true, H.isTlsProbeEnabled())
    }

    @Test
    fun quickLinkAnrAndLogoutSafety() {
        // With no value, or after 0, the timeout reads currentTimeSeconds + 5; 42 is kept as
        // given.
        eq(H.currentTimeSeconds + 5, H.getQuickLinkTimeout()); H.setQuickLinkTimeout(0); eq(H.currentTimeSeconds + 5, H.getQuickLinkTimeout())
        H.setQuickLinkTimeout(42); eq(42, H.getQuickLinkTimeout())
        // Connect timeout defaults to 5 and ignores negatives; reuse TTL defaults to 14400, with
        // 86400 taken and 86401 rejected.
        eq(5, H.getQuickLinkConnectTimeout()); H.setQuickLinkConnectTimeout(-3); eq(5, H.getQuickLinkConnectTimeout())
        H.setQuickLinkConnectTimeout(8); eq(8, H.getQuickLinkConnectTimeout())
        eq(14400, H.getQuickLinkReuseTtl()); H.setQuickLinkReuseTtl(86401); eq(14400, H.getQuickLinkReuseTtl())
        H.setQuickLinkReuseTtl(86400); eq(86400, H.getQuickLinkReuseTtl())
        eq(true, H.isQuickLinkEnabled()); eq(true, H.isQuickLinkLongTimeoutAtFirst())
        H.setQuickLinkEnabled(false); H.setQuickLinkLongTimeoutAtFirst(false)
        eq(false, H.isQuickLinkEnabled()); eq(false, H.isQuickLinkLongTimeoutAtFirst())

        // Both ANR switches start from the NimCore defaults; explicit sets override them and the
        // clear calls return to the defaults.
        NimCore.setPreventAnrDefault(true); NimCore.setPreventServiceAnrDefault(false)
        eq(true, H.isPreventAnrEnabled()); eq(false, H.isPreventServiceAnrEnabled())
        H.setPreventAnrEnabled(false); H.setPreventServiceAnrEnabled(true)
        eq(false, H.isPreventAnrEnabled()); eq(true, H.isPreventServiceAnrEnabled())
        H.clearPreventAnrEnabled(); H.clearPreventServiceAnrEnabled()
        eq(true, H.isPreventAnrEnabled()); eq(false, H.isPreventServiceAnrEnabled())
        NimCore.setPreventAnrDefault(false)
        eq(true, H.isLogoutAwaitSafePointEnabled()); H.setLogoutAwaitSafePointEnabled(false); eq(false, H.isLogoutAwaitSafePointEnabled())
    }

    @Test
    fun fileTransferSwitchesAndNextLinkType() {
        // FCS next reads false until a plugin service is present, even after being set to true.
        H.setFcsNextEnabled(true); eq(false, H.isFcsNextEnabled())
        PluginManager.getInstance().pluginService = object : PluginService {}
        eq(true, H.isFcsNextEnabled())
        // With nothing stored, the getter returns the NimCore default, 20 here.
        NimCore.setFcsMultipartThresholdDefault(20); eq(20, H.getFcsNextMultipartUploadThresholdInMb())
        NimCore.setFcsMultipartThresholdDefault(10)
        // With the NimCore default now 10, both 4 and 5121 read back 5 rather than 10, and 5120 is
        // kept.
        for ((set, get) in listOf(4 to 5, 5121 to 5, 5120 to 5120)) {
            H.setFcsNextMultipartUploadThresholdInMb(set); eq(get, H.getFcsNextMultipartUploadThresholdInMb())
        }
        eq(false, H.isDownloadPenaltyEnabled()); H.setDownloadPenaltyEnabled(true); eq(true, H.isDownloadPenaltyEnabled())
        // Minimum delay defaults to 500 and rejects 0; maximum defaults to 1000 and accepts up to
        // 15000.
        eq(500, H.getDownloadPenaltyDelayMin()); H.setDownloadPenaltyDelayMin(0); eq(500, H.getDownloadPenaltyDelayMin())
        eq(1000, H.getDownloadPenaltyDelayMax()); H.setDownloadPenaltyDelayMax(15001); eq(1000, H.getDownloadPenaltyDelayMax())
        H.setDownloadPenaltyDelayMax(15000); eq(15000, H.getDownloadPenaltyDelayMax())

        H.setLinkWebsocketProbeAndroidEnabled(true)
        fun links() = listOf(H.isWebSocketLinkEnabled(), H.isQuicLinkEnabled(), H.isLinkWebsocketProbeAndroidEnabled())
        eq(listOf(true, false, false), links())
        // Mode 3 changes nothing until the QUIC library is loaded; then QUIC replaces WebSocket
        // and the probe reads true. Mode 2 with the library unloaded turns both links off but
        // keeps the probe, so across these three states the probe reads true only when WebSocket
        // reads false.
        H.setLinkNextAndroidEnabled(3); eq(listOf(true, false, false), links())
        QuicClient.setLibraryLoaded(true); eq(listOf(false, true, true), links())
        H.setLinkNextAndroidEnabled(2); QuicClient.setLibraryLoaded(false); eq(listOf(false, false, true), links())
        // Failed count defaults to 1 and rejects 0; connect timeout defaults to 5000 and rejects
        // -1; an idle timeout of 0 reads back 60000.
        eq(1, H.getLinkNextAndroidOnFailedCount()); H.setLinkNextAndroidOnFailedCount(0); eq(1, H.getLinkNextAndroidOnFailedCount())
        eq(5000L, H.getLinkNextAndroidConnectTimeout()); H.setLinkNextAndroidConnectTimeout(-1); eq(5000L, H.getLinkNextAndroidConnectTimeout())
        H.setLinkNextAndroidQuicIdleTimeout(0); eq(60000L, H.getLinkNextAndroidQuicIdleTimeout())
    }

    @Test
    fun networkTraceAndRemoteAgentSleeps() {
        // Order: ping count, ping timeout, max hop, chance per hop, traceroute timeout.
        fun trace() = listOf(H.getNetworkTracePingCount(), H.getNetworkTracePingTimeout(), H.getNetworkTraceMaxHop(),
            H.getNetworkTraceChancePerHop(), H.getNetworkTraceTracerouteTimeout())
        eq(listOf(1, 5, 30, 1, 1), trace())
        H.setNetworkTracePingCount(3); H.setNetworkTracePingTimeout(30); H.setNetworkTraceMaxHop(255)
        H.setNetworkTraceChancePerHop(10); H.setNetworkTraceTracerouteTimeout(5)
        eq(listOf(3, 30, 255, 10, 5), trace())
        // 3, 30, 255, 10 and 5 were accepted. One step past each, and a zero timeout, bring back
        // every default rather than the values set just before.
        H.setNetworkTracePingCount(4); H.setNetworkTracePingTimeout(0); H.setNetworkTraceMaxHop(256)
        H.setNetworkTraceChancePerHop(11); H.setNetworkTraceTracerouteTimeout(6)
        eq(listOf(1, 5, 30, 1, 1), trace())
        // Stored values are checked on read too: a hop of 300 put straight into prefs reads as 30.
        // A packet size of 2000 is replaced by 64 when stored.
        prefs().edit().putInt("K_NETWORK_TRACE_MAX_HOP", 300).commit(); eq(30, H.getNetworkTraceMaxHop())
        H.setNetworkTracePacketSize(2000); eq(64, prefs().getInt("K_NETWORK_TRACE_PACKET_SIZE", 0))

        // The default ping IP follows the default time zone. After an empty string is set, the
        // Shanghai zone no longer changes the result, and a non-empty IP comes back as set.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); eq("223.5.5.5", H.getNetworkTracePingIp())
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); eq("8.8.8.8", H.getNetworkTracePingIp())
        H.setNetworkTracePingIp("")
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); eq("8.8.8.8", H.getNetworkTracePingIp())
        H.setNetworkTracePingIp("10.1.2.3"); eq("10.1.2.3", H.getNetworkTracePingIp())

        eq(true, H.isRemoteAgentSleepEnabled()); H.setRemoteAgentSleepEnabled(false); eq(false, H.isRemoteAgentSleepEnabled())
        // Sleeps default to 1000 and 200 ms, reject zero and negative values, and keep 1500 and
        // 50.
        eq(1000L, H.getRemoteAgentSleepLongMs()); eq(200L, H.getRemoteAgentSleepShortMs())
        H.setRemoteAgentSleepLongMs(0); H.setRemoteAgentSleepShortMs(-1)
        eq(1000L, H.getRemoteAgentSleepLongMs()); eq(200L, H.getRemoteAgentSleepShortMs())
        H.setRemoteAgentSleepLongMs(1500); H.setRemoteAgentSleepShortMs(50)
        eq(1500L, H.getRemoteAgentSleepLongMs()); eq(50L, H.getRemoteAgentSleepShortMs())
    }

    @Test
    fun uiAndPushConfigModesWithSdkOptionOverrides() {
        // Options passed as the second argument override both stored modes, giving 5 and 7 below.
        fun modes(o: SDKOptions? = null) = listOf(H.getUiConfigMode(null, o), H.getPushConfigMode(null, o))
        eq(listOf(0, 1), modes())
        H.setUiConfigMode(2); H.setPushConfigMode(0)
        eq(listOf(2, 0), modes())
        eq(2, global().getInt("K_UI_CONFIG_MODE", -1))
        eq(listOf(5, 7), modes(options(5, 7)))
        // Global SDK options that set only ui override the UI mode, while push falls back to the
        // stored 0.
        NimCore.setSdkOptions(options(ui = 3)); eq(listOf(3, 0), modes())
        NimCore.fallbackOptions = options(4, 6)
        // fallbackOptions apply when the SDK options are SDKOptions.DEFAULT or null. A fresh
        // SDKOptions does not trigger them; its null modes leave the stored 2 and 0.
        NimCore.setSdkOptions(SDKOptions()); eq(listOf(2, 0), modes())
        NimCore.setSdkOptions(SDKOptions.DEFAULT); eq(listOf(4, 6), modes())
        NimCore.setSdkOptions(null); eq(listOf(4, 6), modes())
        NimCore.fallbackOptions = null
        H.resetUiConfigMode(); H.resetPushConfigMode()
        eq(listOf(0, 1), modes())
    }

    @Test
    fun dualStackChatroomLbsReuseAndCustomDns() {
        // Setting the racing fallback turns racing off. Delay defaults to 120 and accepts 100 but
        // not 99; TTL defaults to 600 and rejects 0.
        eq(true, H.isDualStackRacingEnabled()); H.setDualStackRacingFallback(true); eq(false, H.isDualStackRacingEnabled())
        eq(120L, H.getDualStackRacingDelay()); H.setDualStackRacingDelay(99); eq(120L, H.getDualStackRacingDelay())
        H.setDualStackRacingDelay(100); eq(100L, H.getDualStackRacingDelay())
        eq(600L, H.getDualStackRacingTtl()); H.setDualStackRacingTtl(0); eq(600L, H.getDualStackRacingTtl())
        eq(true, H.isDualStackRacingWaitAllConnections()); eq("", H.getDualStackRacingPreferredFamily())
        H.setDualStackRacingWaitAllConnections(false); H.setDualStackRacingPreferredFamily("IPv6")
        eq(false, H.isDualStackRacingWaitAllConnections()); eq("IPv6", H.getDualStackRacingPreferredFamily())

        // Link config defaults to empty and the LBS timeout to 10000, with 0 rejected;
        // clearChatRoomLinkConfig resets both.
        eq("", H.getChatRoomLinkConfig()); eq(10000, H.getChatRoomLinkLbsTimeout())
        H.setChatRoomLinkLbsTimeout(0); eq(10000, H.getChatRoomLinkLbsTimeout())
        H.setChatRoomLinkConfig("cfg"); H.setChatRoomLinkLbsTimeout(3000)
        eq("cfg", H.getChatRoomLinkConfig()); eq(3000, H.getChatRoomLinkLbsTimeout())
        H.clearChatRoomLinkConfig()
        eq("", H.getChatRoomLinkConfig()); eq(10000, H.getChatRoomLinkLbsTimeout())

        val enabled = options(reuse = V2RoomLinkLbsReuseMode.ENABLED)
        eq(V2RoomLinkLbsReuseMode.DEFAULT, H.getV2RoomLinkLbsReuseMode(null))
        eq(V2RoomLinkLbsReuseMode.ENABLED, H.getV2RoomLinkLbsReuseMode(enabled))
        // A stored 2 gives DISABLED and 0 gives DEFAULT, overriding the options' ENABLED. An
        // unknown 9, or a null set, leaves the options' value in force.
        H.setV2RoomLinkLbsReuseMode(2); eq(V2RoomLinkLbsReuseMode.DISABLED, H.getV2RoomLinkLbsReuseMode(enabled))
        H.setV2RoomLinkLbsReuseMode(0); eq(V2RoomLinkLbsReuseMode.DEFAULT, H.getV2RoomLinkLbsReuseMode(enabled))
        H.setV2RoomLinkLbsReuseMode(9); eq(V2RoomLinkLbsReuseMode.ENABLED, H.getV2RoomLinkLbsReuseMode(enabled))
        H.setV2RoomLinkLbsReuseMode(2); H.setV2RoomLinkLbsReuseMode(null)
        eq(V2RoomLinkLbsReuseMode.ENABLED, H.getV2RoomLinkLbsReuseMode(enabled))

        fun dns() = H.getCustomDnsConfig().run { listOf(isEnabled, features, timeout, chances) }
        // Features, timeout and chances read -1 while custom DNS is off, even after being set.
        // Once enabled, each reads its stored value, and a removed key reads -1 again.
        eq(listOf(false, -1, -1, -1), dns())
        H.setCustomDnsFeatures(3); H.setCustomDnsTimeout(5); H.setCustomDnsChances(2)
        eq(listOf(false, -1, -1, -1), dns())
        H.setCustomDnsEnabled(true); eq(listOf(true, 3, 5, 2), dns())
        BizPreferences.getPreferences().edit().remove("K_CUSTOM_DNS_CHANCES").commit()
        eq(listOf(true, 3, 5, -1), dns())
    }
}
