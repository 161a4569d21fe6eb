/*
 * Reads and writes feature switches and tuning values for connecting, probing, uploading, network
 * tracing and UI/push behaviour, mostly in the SharedPreferences returned by
 * BizPreferences.getPreferences(). Most setters save through commit(), and getters read storage
 * again on every call. Many getters replace an absent or out-of-range value with a fixed default,
 * and the network-trace and TLS-probe setters also clamp before storing. Several switches depend
 * on one another: QUIC linking, when its native library is loaded, turns off WebSocket linking,
 * which in turn turns off the older WebSocket probe, and the new FCS switch also needs a plugin
 * service. A few reads branch on process, with non-main processes going through
 * GlobalConfigReader, and UI and push modes live in the "NIMSDK_GLOBAL_CONFIG" preferences of a
 * Context, where a mode set in SDKOptions takes priority.
 */
package com.netease.nimlib.abtest;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.ClockSource;
import com.netease.nimlib.NimCore;
import com.netease.nimlib.ProcessHelper;
import com.netease.nimlib.abtest.model.CustomDnsConfig;
import com.netease.nimlib.biz.BizPreferences;
import com.netease.nimlib.biz.GlobalConfigReader;
import com.netease.nimlib.biz.plugin.PluginService;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.plugin.PluginManager;
import com.netease.nimlib.quic.QuicClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.V2RoomLinkLbsReuseMode;

import java.util.TimeZone;

/**
 * AB 测试配置帮助类
 */
public class AbTestConfigHelper {

    //启动时间戳
    public static final int baseTimeSeconds = (int) (ClockSource.getInstance().currentTimeMillis() / 1000);

    //启动时间戳 + 5s
    private static final int baseTimeSecondsPlusFive = baseTimeSeconds + 5;

    //当前时间戳
    public static final int currentTimeSeconds = (int) (ClockSource.getInstance().currentTimeMillis() / 1000);

    //当前时间戳 + 5s
    private static final int currentTimeSecondsPlusFive = currentTimeSeconds + 5;

    /**
     * Defaults for the WebSocket probe timeouts, in ms, all derived from NimCore's base network
     * timeout. If that base were 10000, the delay max would be 20000, the probe timeout 40000, the
     * connect timeout 10000, and the read and write timeouts 20000. They are computed once when
     * the class initializes, so a base timeout changed later does not affect them.
     */
    private static final long probeDelayMaxDefault = NimCore.getNetworkTimings().getBaseTimeout() * 2;

    private static final long probeTimeoutDefault = NimCore.getNetworkTimings().getBaseTimeout() * 4;

    private static final long probeConnectTimeoutDefault = NimCore.getNetworkTimings().getBaseTimeout();

    private static final long probeReadTimeoutDefault = NimCore.getNetworkTimings().getBaseTimeout() * 2;

    private static final long probeWriteTimeoutDefault = NimCore.getNetworkTimings().getBaseTimeout() * 2;

    /**
     * Default link-next connect timeout, equal to the base timeout at class load.
     * getLinkNextAndroidConnectTimeout falls back to it for unset or non-positive values.
     */
    private static final long linkConnectTimeoutDefault = NimCore.getNetworkTimings().getBaseTimeout();

    /**
     * 主动心跳开关
     *
     * @param enabled
     */
    public static void setHeartBeatTermEnabled(boolean enabled) {
        // Writes through BizPreferences. isHeartBeatTermEnabled reads the value back through
        // BizPreferences only when running in the main process.
        BizPreferences.setHeartBeatTermEnabled(enabled);
    }

    /**
     * 是否开启主动心跳
     *
     * @return
     */
    public static boolean isHeartBeatTermEnabled() {
        // The main process reads BizPreferences. Any other process reads key
        // K_AOS_HEART_BEAT_TERM_ENABLED of "NIMSDK_GLOBAL_CONFIG" through GlobalConfigReader,
        // which gives false when the key is absent.
        if (ProcessHelper.isMainProcess()) {
            return BizPreferences.isHeartBeatTermEnabled();
        }
        return GlobalConfigReader.getBoolean("NIMSDK_GLOBAL_CONFIG", "K_AOS_HEART_BEAT_TERM_ENABLED", false);
    }

    /**
     * 设置主动心跳时间间隔
     *
     * @param interval
     */
    public static void setHeartBeatTermInterval(long interval) {
        BizPreferences.setHeartBeatTermInterval(interval);
    }

    /**
     * 获取主动心跳时间间隔
     *
     * @return
     */
    public static long getHeartBeatTermInterval() {
        if (ProcessHelper.isMainProcess()) {
            return BizPreferences.getHeartBeatTermInterval();
        }
        // Outside the main process an absent interval yields 0.
        return GlobalConfigReader.getLong("NIMSDK_GLOBAL_CONFIG", "K_AOS_HEART_BEAT_TERM_INTERVAL", 0L);
    }

    /**
     * 获取&计算快速连接超时时间
     *
     * @return
     */
    public static int getQuickLinkTimeout() {
        // Falls back to currentTimeSecondsPlusFive, the epoch-second value captured at class
        // initialization plus 5. This happens both when the key is absent and when the stored
        // value is 0 or negative.
        int value = BizPreferences.getPreferences().getInt("K_QUICK_LINK_TIMEOUT", currentTimeSecondsPlusFive);
        return value > 0 ? value : currentTimeSecondsPlusFive;
    }

    /**
     * 获取快速连接储存信息超时时间
     *
     * @return
     */
    public static int getQuickLinkConnectTimeout() {
        // Unset, zero and negative values all resolve to 5.
        int value = BizPreferences.getPreferences().getInt("K_QUICK_LINK_CONNECT_TIMEOUT", 5);
        return value > 0 ? value : 5;
    }

    /**
     * 是否启动首次长连接
     *
     * @return
     */
    public static boolean isQuickLinkLongTimeoutAtFirst() {
        // Defaults to true when the key has never been written.
        return BizPreferences.getPreferences().getBoolean("K_QUICK_LINK_LONG_TIMEOUT_AT_FIRST", true);
    }

    /**
     * 获取快速连接TTL
     *
     * @return
     */
    public static int getQuickLinkReuseTtl() {
        // The default is 4 hours (14400 s). Any value outside 1..86400 s also resolves to 14400,
        // so a stored 90000 returns 14400 rather than being capped at 86400.
        int value = BizPreferences.getPreferences().getInt("K_QUICK_LINK_REUSE_TTL", 4 * 3600);
        return (value <= 0 || value > 24 * 3600) ? 4 * 3600 : value;
    }

    /**
     * 是否启用了快速连接
     *
     * @return
     */
    public static boolean isQuickLinkEnabled() {
        // Quick link counts as on unless false has been stored explicitly.
        return BizPreferences.getPreferences().getBoolean("K_QUICK_LINK_ENABLED", true);
    }

    /**
     * 设置快速连接超时
     *
     * @param interval
     */
    public static void setQuickLinkTimeout(int interval) {
        // Stored as given, with no validation; getQuickLinkTimeout replaces non-positive values on
        // read.
        BizPreferences.getPreferences().edit().putInt("K_QUICK_LINK_TIMEOUT", interval).commit();
    }

    /**
     * 设置储存快速连接信息超时
     *
     * @param interval
     */
    public static void setQuickLinkConnectTimeout(int interval) {
        BizPreferences.getPreferences().edit().putInt("K_QUICK_LINK_CONNECT_TIMEOUT", interval).commit();
    }

    /**
     * 是否启动首次长连接
     *
     * @param enabled
     */
    public static void setQuickLinkLongTimeoutAtFirst(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_QUICK_LINK_LONG_TIMEOUT_AT_FIRST", enabled).commit();
    }

    /**
     * 设置快速连接TTL
     *
     * @param interval
     */
    public static void setQuickLinkReuseTtl(int interval) {
        // No range check here; getQuickLinkReuseTtl discards values outside 1..86400 on read.
        BizPreferences.getPreferences().edit().putInt("K_QUICK_LINK_REUSE_TTL", interval).commit();
    }

    /**
     * 设置是否快速连接
     *
     * @param enabled
     */
    public static void setQuickLinkEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_QUICK_LINK_ENABLED", enabled).commit();
    }

    /**
     * ANR 防护是否开启
     *
     * @return true-防护 false-不防护
     */
    public static boolean isPreventAnrEnabled() {
        // An absent key falls back to NimCore.isPreventAnrDefault(), which is evaluated on each
        // call. clearPreventAnrEnabled removes the key so that default applies again.
        return BizPreferences.getPreferences().getBoolean("K_PREVENT_ANR_ENABLED", NimCore.isPreventAnrDefault());
    }

    /**
     * 设置是否开启 ANR 防护
     *
     * @param enabled true-防护 false-不防护
     */
    public static void setPreventAnrEnabled(boolean enabled) {
        // Once this key is written, NimCore's default is ignored until clearPreventAnrEnabled
        // removes it.
        BizPreferences.getPreferences().edit().putBoolean("K_PREVENT_ANR_ENABLED", enabled).commit();
    }

    /**
     * 清除 ANR 防护开关 SP 值，回到默认值
     */
    public static void clearPreventAnrEnabled() {
        // Removing the key, instead of writing the current default, lets the read side follow
        // whatever NimCore.isPreventAnrDefault() returns later.
        BizPreferences.getPreferences().edit().remove("K_PREVENT_ANR_ENABLED").commit();
    }

    /**
     * 是否启用 service 进程 ANR 防护
     *
     * @return true-启用，false-禁用
     */
    public static boolean isPreventServiceAnrEnabled() {
        // Same pattern as isPreventAnrEnabled, but with its own key and a default from
        // NimCore.isPreventServiceAnrDefault(). The result is logged on every read.
        boolean value = BizPreferences.getPreferences().getBoolean(
                "K_PREVENT_SERVICE_ANR_ENABLED", NimCore.isPreventServiceAnrDefault());

        NimLogger.d("ABTestConfigHelper", "isPreventServiceAnrEnabled enabled:" + value);
        return value;
    }

    /**
     * 设置是否启用 service 进程 ANR 防护
     *
     * @param enabled true-启用，false-禁用
     */
    public static void setPreventServiceAnrEnabled(boolean enabled) {
        NimLogger.d("ABTestConfigHelper", "setPreventServiceAnrEnabled enabled:" + enabled);
        BizPreferences.getPreferences().edit().putBoolean("K_PREVENT_SERVICE_ANR_ENABLED", enabled).commit();
    }

    /**
     * 清除 service 进程 ANR 防护开关 SP 值，回到默认值
     */
    public static void clearPreventServiceAnrEnabled() {
        NimLogger.d("ABTestConfigHelper", "clearPreventServiceAnrEnabled");
        BizPreferences.getPreferences().edit().remove("K_PREVENT_SERVICE_ANR_ENABLED").commit();
    }

    /**
     * 是否启用 logout 等待安全点
     *
     * @return true-启用（默认），false-禁用
     */
    public static boolean isLogoutAwaitSafePointEnabled() {
        // Defaults to true when the key has never been written; every read is logged.
        boolean value = BizPreferences.getPreferences().getBoolean(
                "K_LOGOUT_AWAIT_SAFE_POINT_ENABLED", true);
        NimLogger.d("ABTestConfigHelper", "isLogoutAwaitSafePointEnabled enabled:" + value);
        return value;
    }

    /**
     * 设置是否启用 logout 等待安全点
     *
     * @param enabled true-启用，false-禁用
     */
    public static void setLogoutAwaitSafePointEnabled(boolean enabled) {
        NimLogger.d("ABTestConfigHelper", "setLogoutAwaitSafePointEnabled enabled:" + enabled);
        BizPreferences.getPreferences().edit().putBoolean("K_LOGOUT_AWAIT_SAFE_POINT_ENABLED", enabled).commit();
    }

    /**
     * 设置 是否启用新版FCS 开关
     */
    public static void setFcsNextEnabled(boolean enabled) {
        // Even when true is stored here, isFcsNextEnabled reports false while no plugin service
        // exists.
        BizPreferences.getPreferences().edit().putBoolean("K_FCS_NEXT_ENABLED", enabled).commit();
    }

    /**
     * 获取 是否启用新版FCS 开关
     */
    public static boolean isFcsNextEnabled() {
        // Needs both the stored switch and a non-null plugin service from PluginManager. With the
        // switch on but no plugin, the method reports false and leaves the stored value unchanged.
        boolean enable = BizPreferences.getPreferences().getBoolean("K_FCS_NEXT_ENABLED", false);
        PluginService pluginService = PluginManager.getInstance().getPluginService();
        if (enable && pluginService == null) {
            // 如果启用FCS但是plugin不可用, 则视为未启用
            return false;
        }
        return enable;
    }

    /**
     * 获取是否启用WebSocket探测开关
     */
    public static boolean isLinkWebsocketProbeAndroidEnabled() {
        // The older probe is reported off whenever isWebSocketLinkEnabled() is true, whatever its
        // own key holds. For example, link type 1 with the QUIC library missing returns false
        // here. Link type 2 with the library loaded makes isWebSocketLinkEnabled false, so this
        // key decides.
        if (isWebSocketLinkEnabled()) {
            // 如果已经启用了新版本WebSocket探测 则不在用旧版本的了
            return false;
        }
        return BizPreferences.getPreferences().getBoolean("K_LINK_WEBSOCKET_PROBE_ANDROID_ENABLED", false);
    }

    /**
     * 设置是否启用WebSocket探测开关
     */
    public static void setLinkWebsocketProbeAndroidEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_LINK_WEBSOCKET_PROBE_ANDROID_ENABLED", enabled).commit();
    }

    /**
     * 获取 最大延迟时间（ms）
     */
    public static long getLinkWebsocketProbeDelayMax() {
        // Getters in this group return the stored value without checks and use their default only
        // when the key is absent. Each default is the class-load multiple of the base timeout.
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_DELAY_MAX", probeDelayMaxDefault);
    }

    /**
     * 设置 最大延迟时间（ms）
     */
    public static void setLinkWebsocketProbeDelayMax(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_DELAY_MAX", value).commit();
    }

    /**
     * 获取 探测超时时间（ms）
     */
    public static long getLinkWebsocketProbeTimeout() {
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_PROBE_TIMEOUT", probeTimeoutDefault);
    }

    /**
     * 设置 探测超时时间（ms）
     */
    public static void setLinkWebsocketProbeTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_PROBE_TIMEOUT", value).commit();
    }

    /**
     * 获取 连接超时时间（ms）
     */
    public static long getLinkWebsocketProbeConnectTimeout() {
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_CONNECT_TIMEOUT", probeConnectTimeoutDefault);
    }

    /**
     * 设置 连接超时时间（ms）
     */
    public static void setLinkWebsocketProbeConnectTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_CONNECT_TIMEOUT", value).commit();
    }

    /**
     * 获取 读取超时时间（ms）
     */
    public static long getLinkWebsocketProbeReadTimeout() {
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_READ_TIMEOUT", probeReadTimeoutDefault);
    }

    /**
     * 设置 读取超时时间（ms）
     */
    public static void setLinkWebsocketProbeReadTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_READ_TIMEOUT", value).commit();
    }

    /**
     * 获取 写入超时时间（ms）
     */
    public static long getLinkWebsocketProbeWriteTimeout() {
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_WRITE_TIMEOUT", probeWriteTimeoutDefault);
    }

    /**
     * 设置 写入超时时间（ms）
     */
    public static void setLinkWebsocketProbeWriteTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_WRITE_TIMEOUT", value).commit();
    }

    /**
     * 获取 总超时时间（ms）
     */
    public static long getLinkWebsocketProbeCallTimeout() {
        // Defaults to Long.MAX_VALUE, so no overall call limit applies unless one is stored.
        return BizPreferences.getPreferences().getLong("K_LINK_WEBSOCKET_PROBE_ANDROID_CALL_TIMEOUT", Long.MAX_VALUE);
    }

    /**
     * 设置 总超时时间（ms）
     */
    public static void setLinkWebsocketProbeCallTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_WEBSOCKET_PROBE_ANDROID_CALL_TIMEOUT", value).commit();
    }

    /**
     * 获取 是否开启预连接开关
     */
    public static boolean isTlsProbeEnabled() {
        // Splits by process as isHeartBeatTermEnabled does; outside the main process it reads the
        // same key name from "NIMSDK_GLOBAL_CONFIG" through GlobalConfigReader.
        if (ProcessHelper.isMainProcess()) {
            return BizPreferences.getPreferences().getBoolean("K_TLS_PROBE_ENABLED", false);
        }
        return GlobalConfigReader.getBoolean("NIMSDK_GLOBAL_CONFIG", "K_TLS_PROBE_ENABLED", false);
    }

    /**
     * 设置 是否开启预连接开关
     *
     * @param enabled 是否开启预连接
     */
    public static void setTlsProbeEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_TLS_PROBE_ENABLED", enabled).commit();
    }

    /**
     * 设置 预连接链接超时时间
     *
     * @param connectTimeout 连接超时时间
     */
    public static void setTlsProbeConnectTimeout(long connectTimeout) {
        // Clamped before storing, so out-of-range input is saved as 60000 rather than rejected;
        // for example, 500 becomes 60000.
        connectTimeout = clampProbeTimeout(connectTimeout);
        BizPreferences.getPreferences().edit().putLong("K_TLS_PROBE_CONNECT_TIMEOUT", connectTimeout).commit();
    }

    /**
     * 获取 预连接链接超时时间，未设置时 60000
     */
    public static long getTlsProbeConnectTimeout() {
        // Clamped on read as well, so the result always lies within 1000..60000 ms; an unset key
        // yields 60000.
        return clampProbeTimeout(BizPreferences.getPreferences().getLong("K_TLS_PROBE_CONNECT_TIMEOUT", 60000L));
    }

    /**
     * 设置 预连接消息接收超时时间
     *
     * @param receiveTimeout 接收超时时间
     */
    public static void setTlsProbeReceiveTimeout(long receiveTimeout) {
        // Same clamp as the connect timeout: 30000 is kept, while 70000 or 800 becomes 60000.
        receiveTimeout = clampProbeTimeout(receiveTimeout);
        BizPreferences.getPreferences().edit().putLong("K_TLS_PROBE_RECEIVE_TIMEOUT", receiveTimeout).commit();
    }

    /**
     * 获取 预连接消息接收超时时间，未设置时 60000
     */
    public static long getTlsProbeReceiveTimeout() {
        return clampProbeTimeout(BizPreferences.getPreferences().getLong("K_TLS_PROBE_RECEIVE_TIMEOUT", 60000L));
    }

    /**
     * 设置支持的建链类型，按位判断
     * 1: WebSocket
     * 2: QUIC
     *
     * @param type 类型
     */
    public static void setLinkNextAndroidEnabled(int type) {
        // Bit 0 (value 1) selects WebSocket and bit 1 (value 2) selects QUIC. A value of 3 sets
        // both, but the readers give QUIC priority.
        BizPreferences.getPreferences().edit().putInt("K_LINK_NEXT_ANDROID_ENABLED", type).commit();
    }

    /**
     * 是否支持 WebSocket 建链类型
     *
     * @return true 支持
     */
    public static boolean isWebSocketLinkEnabled() {
        // QUIC takes precedence: if isQuicLinkEnabled() is true, WebSocket is reported off even
        // when bit 0 is set.
        if (isQuicLinkEnabled()) {
            NimLogger.d("ABTestConfigHelper", "isWebSocketLinkEnabled false as isQuicLinkEnabled true");
            return false;
        }
        // Unset defaults to 1, meaning WebSocket only. For example, a stored 3 with the QUIC
        // library loaded gives false here, while a stored 3 without the library gives true.
        int value = BizPreferences.getPreferences().getInt("K_LINK_NEXT_ANDROID_ENABLED", 1);
        NimLogger.d("ABTestConfigHelper", "isWebSocketLinkEnabled linkNextType: " + value);
        return (value & 1) == 1;
    }

    /**
     * 是否支持QUIC 建链类型
     *
     * @return true 支持
     */
    public static boolean isQuicLinkEnabled() {
        // QUIC needs its native library. Without it this method returns false whatever the stored
        // bits are, which lets isWebSocketLinkEnabled report WebSocket instead.
        if (!QuicClient.isLibraryLoaded()) {
            // 没有quic lib 不支持
            NimLogger.d("ABTestConfigHelper", "isQuicLinkEnabled false as isLibraryLoaded false");
            return false;
        }
        int value = BizPreferences.getPreferences().getInt("K_LINK_NEXT_ANDROID_ENABLED", 1);
        NimLogger.d("ABTestConfigHelper", "isQuicLinkEnabled linkNextType: " + value);
        // Masks bit 1: a stored 2 or 3 gives true, a stored 0 or 1 gives false.
        return (value & 2) == 2;
    }

    /**
     * 设置 On Failed 累加次数阈值
     *
     * @param value 次数阈值
     */
    public static void setLinkNextAndroidOnFailedCount(int value) {
        BizPreferences.getPreferences().edit().putInt("K_LINK_NEXT_ANDROID_ON_FAILED_COUNT", value).commit();
    }

    /**
     * 获取 On Failed 累加次数阈值
     *
     * @return 失败累计次数阈值
     */
    public static int getLinkNextAndroidOnFailedCount() {
        int value = BizPreferences.getPreferences().getInt("K_LINK_NEXT_ANDROID_ON_FAILED_COUNT", 1);
        // The threshold is at least 1; a stored 0 or negative value falls back to 1.
        return value > 0 ? value : 1;
    }

    /**
     * 设置连接超时的阈值
     *
     * @param value 连接超时的阈值
     */
    public static void setLinkNextAndroidConnectTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_NEXT_ANDROID_CONNECT_TIMEOUT", value).commit();
    }

    /**
     * 获取建链超时时间
     *
     * @return 连接超时的阈值
     */
    public static long getLinkNextAndroidConnectTimeout() {
        long value = BizPreferences.getPreferences().getLong("K_LINK_NEXT_ANDROID_CONNECT_TIMEOUT", linkConnectTimeoutDefault);
        // Non-positive stored values fall back to linkConnectTimeoutDefault, as an absent key
        // does.
        return value > 0 ? value : linkConnectTimeoutDefault;
    }

    /**
     * 设置是否跳过 onError 的阈值
     *
     * @param value 跳过 onError 开关
     */
    public static void setLinkNextAndroidSkipOnError(boolean value) {
        NimLogger.d("ABTestConfigHelper", "setSkipOnError: " + value);
        BizPreferences.getPreferences().edit().putBoolean("K_LINK_NEXT_ANDROID_SKIP_ON_ERROR", value).commit();
    }

    /**
     * 是否立即抛出 onError 事件
     *
     * @return 是否立即抛出 onError 事件
     */
    public static boolean isLinkNextAndroidSkipOnError() {
        // Defaults to true, and the value is logged on each read.
        boolean value = BizPreferences.getPreferences().getBoolean("K_LINK_NEXT_ANDROID_SKIP_ON_ERROR", true);
        NimLogger.d("ABTestConfigHelper", "isSkipOnError: " + value);
        return value;
    }

    /**
     * 设置是否手动重试，默认值为 false
     *
     * @param value 手动重试开关
     */
    public static void setLinkNextAndroidManualRetry(boolean value) {
        BizPreferences.getPreferences().edit().putBoolean("K_LINK_NEXT_ANDROID_MANUAL_RETRY", value).commit();
    }

    /**
     * 是否手动重试，默认值为 false
     *
     * @return
     */
    public static boolean isLinkNextAndroidManualRetry() {
        // Defaults to false when never written.
        return BizPreferences.getPreferences().getBoolean("K_LINK_NEXT_ANDROID_MANUAL_RETRY",
                false);
    }

    /**
     * 设置 建链链接Idle 超时时间，默认 60S
     *
     * @param value 超时时间
     */
    public static void setLinkNextAndroidQuicIdleTimeout(long value) {
        BizPreferences.getPreferences().edit().putLong("K_LINK_NEXT_ANDROID_QUIC_IDLE_TIMEOUT", value).commit();
    }

    /**
     * 建链链接Idle 超时时间，默认 60S
     *
     * @return 超时时间
     */
    public static long getLinkNextAndroidQuicIdleTimeout() {
        long value = BizPreferences.getPreferences().getLong("K_LINK_NEXT_ANDROID_QUIC_IDLE_TIMEOUT",
                60000L);
        // Resolves to 60000 ms when unset or non-positive.
        return value > 0 ? value : 60000L;
    }

    /**
     * 设置建链链接拥塞控制，默认值 2
     *
     * @param value 拥塞控制
     */
    public static void setLinkNextAndroidQuicCongestionMode(int value) {
        BizPreferences.getPreferences().edit().putInt("K_LINK_NEXT_ANDROID_QUIC_CONGESTION_MODE", value).commit();
    }

    /**
     * 建链链接拥塞控制，默认值 2
     *
     * @return 拥塞控制
     */
    public static int getLinkNextAndroidQuicCongestionMode() {
        // Returned without range checks; defaults to 2 when unset.
        return BizPreferences.getPreferences().getInt("K_LINK_NEXT_ANDROID_QUIC_CONGESTION_MODE",
                2);
    }

    /**
     * 建链最小检验包个数，默认值 2
     *
     * @param value 最小检验包个数
     */
    public static void setLinkNextAndroidQuicMinRedundantPackets(int value) {
        BizPreferences.getPreferences().edit().putInt("K_LINK_NEXT_ANDROID_QUIC_MIN_REDUNDANT_PACKETS", value).commit();
    }

    /**
     * 建链最小检验包个数，默认值 2
     *
     * @return 最小检验包个数
     */
    public static int getLinkNextAndroidQuicMinRedundantPackets() {
        // Returned without range checks; defaults to 2 when unset.
        return BizPreferences.getPreferences().getInt("K_LINK_NEXT_ANDROID_QUIC_MIN_REDUNDANT_PACKETS",
                2);
    }

    /**
     * 启用新版NOS分片上传的阈值（以MB为单位）
     *
     * @param value 超过该阈值则启用新版
     *              注：此阈值不要小于5
     */
    public static void setFcsNextMultipartUploadThresholdInMb(int value) {
        // Stored without the lower bound; getFcsNextMultipartUploadThresholdInMb applies its
        // limits on read.
        BizPreferences.getPreferences().edit().putInt("K_FCS_NEXT_MULTIPART_UPLOAD_THRESHOLD_IN_MB", value).commit();
    }

    /**
     * 启用新版NOS分片上传的阈值（以MB为单位）
     * <p>
     * 注： 此值不会小于5
     *
     * @return 超过此值则启用新版，以MB为单位
     */
    public static int getFcsNextMultipartUploadThresholdInMb() {
        // An unset key falls back to NimCore.getFcsMultipartThresholdDefault(), which then goes
        // through the same checks as a stored value.
        int value = BizPreferences.getPreferences().getInt("K_FCS_NEXT_MULTIPART_UPLOAD_THRESHOLD_IN_MB", NimCore.getFcsMultipartThresholdDefault());
        // The accepted range is 5..5120 MB, and values on either side are both replaced by 5. For
        // example, 3 gives 5, 100 stays 100, and 6000 gives 5.
        if (value < 5) {
            NimLogger.d("ABTestConfigHelper", "getFcsMultipartUploadThresholdInMB " + value + " < 5 -> 5");
            value = 5;
        } else if (value > 5 * 1024) {
            NimLogger.d("ABTestConfigHelper", "getFcsMultipartUploadThresholdInMB " + value + " > 5 * 1024 -> 5");
            value = 5;
        }
        return value;
    }

    /**
     * Off unless true has been stored.
     */
    public static boolean isDownloadPenaltyEnabled() {
        return BizPreferences.getPreferences().getBoolean("K_DOWNLOAD_PENALTY_ENABLED", false);
    }

    public static void setDownloadPenaltyEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_DOWNLOAD_PENALTY_ENABLED", enabled).commit();
    }

    public static int getDownloadPenaltyDelayMin() {
        // An unset or non-positive minimum penalty delay gives 500.
        int value = BizPreferences.getPreferences().getInt("K_DOWNLOAD_PENALTY_DELAY_MIN", 500);
        return value > 0 ? value : 500;
    }

    public static void setDownloadPenaltyDelayMin(int min) {
        BizPreferences.getPreferences().edit().putInt("K_DOWNLOAD_PENALTY_DELAY_MIN", min).commit();
    }

    public static int getDownloadPenaltyDelayMax() {
        int value = BizPreferences.getPreferences().getInt("K_DOWNLOAD_PENALTY_DELAY_MAX", 1000);
        // Accepts 1..15000; anything else, such as 20000 or 0, yields 1000.
        return (value <= 0 || value > 15000) ? 1000 : value;
    }

    public static void setDownloadPenaltyDelayMax(int max) {
        BizPreferences.getPreferences().edit().putInt("K_DOWNLOAD_PENALTY_DELAY_MAX", max).commit();
    }

    /**
     * 消息通道前台重连策略
     *
     * @return
     */
    public static boolean isForegroundReconnectStrategyEnabled() {
        return BizPreferences.getPreferences().getBoolean("K_FOREGROUND_RECONNECT_STRATEGY_ENABLED", false);
    }

    /**
     * 设置消息通道前台重连策略开关
     *
     * @param enabled
     */
    public static void setForegroundReconnectStrategyEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_FOREGROUND_RECONNECT_STRATEGY_ENABLED", enabled).commit();
    }

    /**
     * 获取激进Ping开关：默认关闭
     *
     * @return
     */
    public static boolean isAggressivePingEnabled() {
        return BizPreferences.getPreferences().getBoolean("K_AGGRESSIVE_PING_ENABLED", false);
    }

    /**
     * 设置激进Ping开关
     *
     * @param enabled
     */
    public static void setAggressivePingEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_AGGRESSIVE_PING_ENABLED", enabled).commit();
    }

    /**
     * 获取Ping请求次数
     * <p>
     * NOTE: PING1/2/3
     *
     * @return
     */
    public static int getNetworkTracePingCount() {
        // Each network-trace getter passes the stored int through clampNetworkTraceValue with the
        // same bounds and default as its setter. Out-of-range values therefore read back as the
        // default, not as the nearest bound.
        return clampNetworkTraceValue(
                BizPreferences.getPreferences().getInt(
                        "K_NETWORK_TRACE_PING_COUNT",
                        1),
                1,
                3,
                1
        );
    }

    /**
     * 设置Ping请求次数
     *
     * @param pingCount
     */
    public static void setNetworkTracePingCount(int pingCount) {
        // Out-of-range input is replaced by the default before storing: 5 becomes 1, while 2 stays
        // 2.
        int clampedValue = clampNetworkTraceValue(
                pingCount,
                1,
                3,
                1
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_PING_COUNT", clampedValue).commit();
    }

    /**
     * 获取Ping超时时间
     *
     * @return
     */
    public static int getNetworkTracePingTimeout() {
        return clampNetworkTraceValue(
                BizPreferences.getPreferences().getInt(
                        "K_NETWORK_TRACE_PING_TIMEOUT",
                        5),
                1,
                30,
                5
        );
    }

    /**
     * 设置Ping超时时间
     *
     * @param pingTimeout
     */
    public static void setNetworkTracePingTimeout(int pingTimeout) {
        // The range is 1..30 with default 5, so an input of 0 is stored as 5.
        int clampedPingTimeout = clampNetworkTraceValue(
                pingTimeout,
                1,
                30,
                5
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_PING_TIMEOUT", clampedPingTimeout).commit();
    }

    /**
     * 获取traceroute最大跳数
     *
     * @return
     */
    public static int getNetworkTraceMaxHop() {
        return clampNetworkTraceValue(
                BizPreferences.getPreferences().getInt(
                        "K_NETWORK_TRACE_MAX_HOP",
                        30),
                1,
                255,
                30
        );
    }

    /**
     * 设置traceroute最大跳数
     *
     * @param maxHop
     */
    public static void setNetworkTraceMaxHop(int maxHop) {
        // The range is 1..255 with default 30, so 300 is stored as 30, not 255.
        int clampedMaxHop = clampNetworkTraceValue(
                maxHop,
                1,
                255,
                30
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_MAX_HOP", clampedMaxHop).commit();
    }

    /**
     * 获取每跳发送的报文数
     *
     * @return
     */
    public static int getNetworkTraceChancePerHop() {
        return clampNetworkTraceValue(
                BizPreferences.getPreferences().getInt(
                        "K_NETWORK_TRACE_CHANCE_PER_HOP",
                        1),
                1,
                10,
                1
        );
    }

    /**
     * 设置每跳发送的报文数
     *
     * @param chancePerHop
     */
    public static void setNetworkTraceChancePerHop(int chancePerHop) {
        // The range is 1..10 with default 1, so 12 is stored as 1.
        int clampedChancePerHop = clampNetworkTraceValue(
                chancePerHop,
                1,
                10,
                1
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_CHANCE_PER_HOP", clampedChancePerHop).commit();
    }

    /**
     * 获取Ping IP
     *
     * @return
     */
    public static String getNetworkTracePingIp() {
        // Both an absent key and a stored empty string resolve to the timezone-dependent default
        // address.
        String pingIp = BizPreferences.getPreferences().getString("K_NETWORK_TRACE_PING_IP", getDefaultPingIp());
        return TextUtils.isEmpty(pingIp) ? getDefaultPingIp() : pingIp;
    }

    /**
     * 设置Ping IP
     *
     * @param pingIp
     */
    public static void setNetworkTracePingIp(String pingIp) {
        // Null or empty input stores the default address as computed now, so a later timezone
        // change does not alter the saved value. Non-empty input is stored without any format
        // check.
        BizPreferences.getPreferences().edit().putString("K_NETWORK_TRACE_PING_IP", resolveIpOrDefault(pingIp)).commit();
    }

    public static String getDefaultPingIp() {
        // Chooses between two fixed addresses based on isMainlandChinaTimezone(), checking the
        // timezone again on every call.
        return isMainlandChinaTimezone() ? "223.5.5.5" : "8.8.8.8";
    }

    /**
     * 获取traceroute每跳的超时时间
     *
     * @return
     */
    public static int getNetworkTraceTracerouteTimeout() {
        return clampNetworkTraceValue(
                BizPreferences.getPreferences().getInt(
                        "K_NETWORK_TRACE_TRACEROUTE_TIMEOUT",
                        1),
                1,
                5,
                1
        );
    }

    /**
     * 设置traceroute每跳的超时时间
     *
     * @param tracerouteTimeout
     */
    public static void setNetworkTraceTracerouteTimeout(int tracerouteTimeout) {
        // The range is 1..5 with default 1, so 6 is stored as 1.
        int clampedTracerouteTimeout = clampNetworkTraceValue(
                tracerouteTimeout,
                1,
                5,
                1
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_TRACEROUTE_TIMEOUT", clampedTracerouteTimeout).commit();
    }

    /**
     * 设置数据包大小
     *
     * @param packetSize
     */
    public static void setNetworkTracePacketSize(int packetSize) {
        // The range is 1..1024 with default 64, so 1500 is stored as 64.
        int clampedPacketSize = clampNetworkTraceValue(
                packetSize,
                1,
                1024,
                64
        );
        BizPreferences.getPreferences().edit().putInt("K_NETWORK_TRACE_PACKET_SIZE", clampedPacketSize).commit();
    }

    /**
     * 获取远程代理`sleep`规避开关
     *
     * @return
     */
    public static boolean isRemoteAgentSleepEnabled() {
        // Defaults to true when never written.
        return BizPreferences.getPreferences().getBoolean("K_REMOTE_AGENT_SLEEP_ENABLED", true);
    }

    /**
     * 设置远程代理`sleep`规避开关
     *
     * @param enabled
     */
    public static void setRemoteAgentSleepEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_REMOTE_AGENT_SLEEP_ENABLED", enabled).commit();
    }

    /**
     * 获取远程代理`sleep`长时长（ms）
     *
     * @return
     */
    public static long getRemoteAgentSleepLongMs() {
        long value = BizPreferences.getPreferences().getLong("K_REMOTE_AGENT_SLEEP_LONG_MS", 1000L);
        // An unset or non-positive value resolves to 1000 ms.
        return value > 0 ? value : 1000L;
    }

    /**
     * 设置远程代理`sleep`长时长（ms）
     *
     * @param interval
     */
    public static void setRemoteAgentSleepLongMs(long interval) {
        BizPreferences.getPreferences().edit().putLong("K_REMOTE_AGENT_SLEEP_LONG_MS", interval).commit();
    }

    /**
     * 获取远程代理`sleep`短时长（ms）
     *
     * @return
     */
    public static long getRemoteAgentSleepShortMs() {
        long value = BizPreferences.getPreferences().getLong("K_REMOTE_AGENT_SLEEP_SHORT_MS", 200L);
        // An unset or non-positive value resolves to 200 ms.
        return value > 0 ? value : 200L;

    }

    /**
     * 设置远程代理`sleep`短时长（ms）
     *
     * @param interval
     */
    public static void setRemoteAgentSleepShortMs(long interval) {
        BizPreferences.getPreferences().edit().putLong("K_REMOTE_AGENT_SLEEP_SHORT_MS", interval).commit();
    }

    /**
     * Resolves in this order: an SDKOptions override, then the value stored in
     * "NIMSDK_GLOBAL_CONFIG", then 0 when nothing is stored or no Context can be found.
     */
    public static int getUiConfigMode(Context context, SDKOptions sdkOptions) {
        // A non-null singleProcessUiConfigMode from the resolved options wins over anything
        // stored, so setUiConfigMode has no visible effect here while that override is set.
        Integer override = getSingleProcessUiConfigMode(sdkOptions);
        if (override != null) {
            return override;
        }

        if (context == null) {
            // Falls back to the application context so callers without a Context still work; if
            // that is null too, the method returns 0 without touching storage.
            context = NimCore.getAppContext();
        }

        if (context == null) {
            return 0;
        }
        // MODE_MULTI_PROCESS asks the platform to reload the file on this call, since other
        // processes may write it.
        return context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .getInt("K_UI_CONFIG_MODE", 0);
    }

    public static void setUiConfigMode(int value) {
        // Passing null makes setUiConfigModeFor use the application context.
        setUiConfigModeFor(null, value);
    }

    public static void setUiConfigModeFor(Context context, int value) {
        if (context == null) {
            context = NimCore.getAppContext();
        }
        if (context == null) {
            // With no Context available, the write is skipped silently.
            return;
        }
        context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .edit()
                .putInt("K_UI_CONFIG_MODE", value)
                .commit();
    }

    public static void resetUiConfigMode() {
        // Removes the key rather than writing 0, so getUiConfigMode falls back to its default.
        removeUiConfigMode(null);
    }

    public static void removeUiConfigMode(Context context) {
        if (context == null) {
            context = NimCore.getAppContext();
        }
        if (context == null) {
            return;
        }
        context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .edit()
                .remove("K_UI_CONFIG_MODE")
                .commit();
    }

    /**
     * Follows the same order as getUiConfigMode, but the default when nothing is stored or no
     * Context exists is 1, not 0.
     */
    public static int getPushConfigMode(Context context, SDKOptions sdkOptions) {
        Integer override = getSingleProcessPushConfigMode(sdkOptions);
        if (override != null) {
            return override;
        }

        if (context == null) {
            context = NimCore.getAppContext();
        }

        if (context == null) {
            return 1;
        }
        return context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .getInt("K_PUSH_CONFIG_MODE", 1);
    }

    public static void setPushConfigMode(int value) {
        // Delegates with a null Context, so the application context is used.
        setPushConfigModeFor(null, value);
    }

    public static void setPushConfigModeFor(Context context, int value) {
        if (context == null) {
            context = NimCore.getAppContext();
        }
        if (context == null) {
            return;
        }
        context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .edit()
                .putInt("K_PUSH_CONFIG_MODE", value)
                .commit();
    }

    public static void resetPushConfigMode() {
        // Removing the key restores the read-side default of 1.
        removePushConfigMode(null);
    }

    public static void removePushConfigMode(Context context) {
        if (context == null) {
            context = NimCore.getAppContext();
        }
        if (context == null) {
            return;
        }
        context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .edit()
                .remove("K_PUSH_CONFIG_MODE")
                .commit();
    }

    /**
     * Returns null when no options resolve or when the option field itself is null; the caller
     * then reads storage instead.
     */
    private static Integer getSingleProcessUiConfigMode(SDKOptions sdkOptions) {
        SDKOptions resolvedSdkOptions = resolveSdkOptions(sdkOptions);
        return resolvedSdkOptions == null ? null : resolvedSdkOptions.singleProcessUiConfigMode;
    }

    private static Integer getSingleProcessPushConfigMode(SDKOptions sdkOptions) {
        SDKOptions resolvedSdkOptions = resolveSdkOptions(sdkOptions);
        return resolvedSdkOptions == null ? null : resolvedSdkOptions.singleProcessPushConfigMode;
    }

    /**
     * An options object passed in explicitly is used as is; otherwise NimCore's current options
     * are taken.
     */
    private static SDKOptions resolveSdkOptions(SDKOptions sdkOptions) {
        if (sdkOptions != null) {
            return sdkOptions;
        }

        SDKOptions resolvedSdkOptions = NimCore.getSdkOptions();
        // The identity check against SDKOptions.DEFAULT treats the built-in default instance like
        // having no options, and prefers NimCore.fallbackOptions when present. For example, null
        // current options with a non-null fallback return the fallback, while both null return
        // null.
        if ((resolvedSdkOptions == null || resolvedSdkOptions == SDKOptions.DEFAULT)
                && NimCore.fallbackOptions != null) {
            return NimCore.fallbackOptions;
        }
        return resolvedSdkOptions;
    }

    /**
     * 获取远程代理响应兼容模式
     *
     * @return
     */
    public static boolean isRemoteAgentResponseCompat() {
        return BizPreferences.getPreferences().getBoolean("K_REMOTE_AGENT_RESPONSE_COMPAT", false);
    }

    /**
     * 设置远程代理响应兼容模式
     *
     * @param enabled
     */
    public static void setRemoteAgentResponseCompat(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_REMOTE_AGENT_RESPONSE_COMPAT", enabled).commit();
    }

    /**
     * 获取是否禁用v1单进程
     *
     * @return
     */
    public static boolean isDisableV1SingleProcess() {
        return BizPreferences.getPreferences().getBoolean("K_DISABLE_V1_SINGLE_PROCESS", false);
    }

    /**
     * Reads "NIMSDK_GLOBAL_CONFIG" from the given Context rather than BizPreferences. A null
     * Context gives false instead of a lookup of the application context.
     */
    public static boolean isDisableV1SingleProcessIn(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences("NIMSDK_GLOBAL_CONFIG", Context.MODE_MULTI_PROCESS)
                .getBoolean("K_DISABLE_V1_SINGLE_PROCESS", false);
    }

    /**
     * 设置是否禁用v1单进程
     *
     * @param enabled
     */
    public static void setDisableV1SingleProcess(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_DISABLE_V1_SINGLE_PROCESS", enabled).commit();
    }

    /**
     * 设置双端链接逻辑降级开关
     *
     * @param fallback true 降级
     */
    public static void setDualStackRacingFallback(Boolean fallback) {
        // isDualStackRacingEnabled derives its result from this key alone and returns its
        // negation.
        BizPreferences.getPreferences().edit().putBoolean("K_DUAL_STACK_RACING_FALLBACK", fallback).commit();
    }

    /**
     * 设置双端链接逻辑开关
     *
     * @param enabled true 启用
     */
    public static void setDualStackRacingEnabled(boolean enabled) {
        NimLogger.d("ABTestConfigHelper", "setDualStackRacingEnabled: " + enabled);
        BizPreferences.getPreferences().edit().putBoolean("K_DUAL_STACK_RACING_ENABLED", enabled).commit();
    }

    /**
     * 是否启用双端链接逻辑开关（未降级即启用）
     *
     * @return true 启用
     */
    public static boolean isDualStackRacingEnabled() {
        // "Enabled" means not fallen back: an absent key reads as false, so racing is on by
        // default.
        boolean fallback = BizPreferences.getPreferences().getBoolean("K_DUAL_STACK_RACING_FALLBACK", false);
        NimLogger.d("ABTestConfigHelper", "isDualStackRacingEnabled fallback: " + fallback);
        return !fallback;
    }

    /**
     * 设置双栈链接最大延迟时间， 单位 ms
     *
     * @param value 单位 ms
     */
    public static void setDualStackRacingDelay(long value) {
        // Stored without checks; getDualStackRacingDelay replaces values below 100 with 120 on
        // read.
        BizPreferences.getPreferences().edit().putLong("K_DUAL_STACK_RACING_DELAY", value).commit();
    }

    /**
     * 获取双端接口最大延迟时间时间， 单位 ms
     *
     * @return value 单位 ms
     */
    public static long getDualStackRacingDelay() {
        long value = BizPreferences.getPreferences().getLong("K_DUAL_STACK_RACING_DELAY", 120L);
        // Delays of 100 ms or more are used as stored. Anything lower, such as 50 or 0, is logged
        // as an error and replaced by 120.
        if (value >= 100L) {
            return value;
        }

        NimLogger.e("ABTestConfigHelper", "getDualStackRacingDelay: " + value + " -> 120");
        return 120L;
    }

    /**
     * 设置双端链接逻辑缓存时间TTL
     *
     * @param value 单位：秒
     */
    public static void setDualStackRacingTtl(long value) {
        // Stored without checks; the getter replaces non-positive values with 600.
        BizPreferences.getPreferences().edit().putLong("K_DUAL_STACK_RACING_TTL", value).commit();
    }

    /**
     * 获取双端链接逻辑缓存时间TTL
     *
     * @return 单位：秒
     */
    public static long getDualStackRacingTtl() {
        long value = BizPreferences.getPreferences().getLong("K_DUAL_STACK_RACING_TTL", 600L);
        // Positive TTLs are kept; 0 or a negative value becomes 600 s.
        if (value > 0) {
            return value;
        }

        NimLogger.e("ABTestConfigHelper", "getDualStackRacingTtl: " + value + " -> 600");
        return 600L;
    }

    /**
     * 设置双端链接逻辑是否等待所有连接请求全部返回最终结果
     *
     * @param enabled true 等待全部返回
     */
    public static void setDualStackRacingWaitAllConnections(boolean enabled) {
        NimLogger.d("ABTestConfigHelper", "setDualStackRacingWaitAllConnections: " + enabled);
        BizPreferences.getPreferences().edit().putBoolean("K_DUAL_STACK_RACING_WAIT_ALL_CONNECTIONS", enabled).commit();
    }

    /**
     * 是否等待双端链接逻辑所有连接请求全部返回最终结果
     *
     * @return true 等待全部返回
     */
    public static boolean isDualStackRacingWaitAllConnections() {
        // Defaults to true, meaning wait for all connections.
        boolean enabled = BizPreferences.getPreferences().getBoolean("K_DUAL_STACK_RACING_WAIT_ALL_CONNECTIONS",
                true);
        NimLogger.d("ABTestConfigHelper", "isDualStackRacingEnabled: " + enabled);
        return enabled;
    }

    /**
     * 设置偏好网络类型（IPv4/IPv6）
     *
     * @param ipFamily IPv4/IPv6
     */
    public static void setDualStackRacingPreferredFamily(String ipFamily) {
        BizPreferences.getPreferences().edit().putString("K_DUAL_STACK_RACING_PREFERRED_FAMILY", ipFamily).commit();
    }

    /**
     * 获取偏好网络类型（IPv4/IPv6）
     *
     * @return IPv4/IPv6
     */
    public static String getDualStackRacingPreferredFamily() {
        // Returns an empty string when unset; stored values get no IPv4/IPv6 validation.
        return BizPreferences.getPreferences().getString("K_DUAL_STACK_RACING_PREFERRED_FAMILY", "");
    }

    /**
     * 获取聊天室(场景化多链接)多链接配置
     *
     * @return 聊天室链接配置
     */
    public static String getChatRoomLinkConfig() {
        // An empty string means no multi-link config is stored.
        return BizPreferences.getPreferences().getString("K_CR_MULTI_LINK_CONFIG", "");
    }

    /**
     * 设置聊天室(场景化多链接) 多链接配置
     *
     * @param config 聊天室多链接配置
     */
    public static void setChatRoomLinkConfig(String config) {
        BizPreferences.getPreferences().edit().putString("K_CR_MULTI_LINK_CONFIG", config).commit();
    }

    /**
     * 清除聊天室(场景化多链接) 多链接配置及 lbs 超时时间
     */
    public static void clearChatRoomLinkConfig() {

        NimLogger.d("ABTestConfigHelper", "clearChatRoomLinkConfig, clear lbsTimeout");
        // Both keys are removed in a single commit, so the LBS timeout returns to its 10000 ms
        // default together with the config.
        BizPreferences.getPreferences().edit()
                .remove("K_CR_MULTI_LINK_CONFIG")
                .remove("K_CR_MULTI_LINK_LBS_TIMEOUT")
                .commit();
    }

    /**
     * 获取聊天室(场景化多链接) lbs超时时间
     *
     * @return lbs超时时间，该值若大于0则使用，否则走默认值10秒
     */
    public static int getChatRoomLinkLbsTimeout() {
        int value = BizPreferences.getPreferences().getInt("K_CR_MULTI_LINK_LBS_TIMEOUT", 10 * 1000);
        // An unset or non-positive value gives 10000 ms; both the raw and the resolved value are
        // logged.
        int resolvedValue = value > 0 ? value : 10000;
        NimLogger.d("ABTestConfigHelper", "getChatRoomLinkLbsTimeout raw:" + value + ", resolved:" + resolvedValue);
        return resolvedValue;
    }

    /**
     * 设置聊天室(场景化多链接) lbs超时时间
     *
     * @param lbsTimeout lbs超时时间
     */
    public static void setChatRoomLinkLbsTimeout(int lbsTimeout) {
        NimLogger.d("ABTestConfigHelper", "setChatRoomLinkLbsTimeout raw:" + lbsTimeout);
        // Stored raw; getChatRoomLinkLbsTimeout corrects non-positive values on read.
        BizPreferences.getPreferences().edit().putInt("K_CR_MULTI_LINK_LBS_TIMEOUT", lbsTimeout).commit();

    }

    /**
     * 设置聊天室1-n优化LBS复用模式。
     * <p>
     * 传入 null 或非法值会清除本地开关，恢复默认逻辑。
     *
     * @param mode 目标模式
     */
    public static void setV2RoomLinkLbsReuseMode(Integer mode) {
        // Any mode that V2RoomLinkLbsReuseMode.isValidValue rejects clears the override instead of
        // being stored. getV2RoomLinkLbsReuseMode then falls through to SDKOptions.
        if (mode == null || !V2RoomLinkLbsReuseMode.isValidValue(mode)) {
            clearV2RoomLinkLbsReuseMode();
            return;
        }

        BizPreferences.getPreferences().edit()
                .putInt("K_V2_ROOM_LINK_LBS_REUSE_MODE", mode)
                .commit();
    }

    /**
     * 清除聊天室1-n LBS 复用模式设置。
     */
    public static void clearV2RoomLinkLbsReuseMode() {
        BizPreferences.getPreferences().edit()
                .remove("K_V2_ROOM_LINK_LBS_REUSE_MODE")
                .commit();
    }

    /**
     * 获取聊天室1-n LBS 复用模式。
     * <p>
     * 本地覆盖 -> SDK 参数兜底 -> 默认值。
     *
     * @return 当前生效的 LBS 复用模式
     */
    public static V2RoomLinkLbsReuseMode getV2RoomLinkLbsReuseMode(SDKOptions sdkOptions) {
        // The contains() check, not the getInt default, decides whether the local override
        // applies; only an absent key falls through to the options.
        if (BizPreferences.getPreferences().contains("K_V2_ROOM_LINK_LBS_REUSE_MODE")) {
            int value = BizPreferences.getPreferences().getInt(
                    "K_V2_ROOM_LINK_LBS_REUSE_MODE",
                    V2RoomLinkLbsReuseMode.DEFAULT.getValue());
            // The stored int is mapped back to an enum value through
            // V2RoomLinkLbsReuseMode.fromValue.
            return V2RoomLinkLbsReuseMode.fromValue(value);
        }

        // Next comes a non-null mode from the resolved SDKOptions; otherwise the result is
        // DEFAULT.
        SDKOptions resolvedSdkOptions = resolveSdkOptions(sdkOptions);
        if (resolvedSdkOptions != null && resolvedSdkOptions.v2RoomLinkLbsReuseMode != null) {
            return resolvedSdkOptions.v2RoomLinkLbsReuseMode;
        }
        return V2RoomLinkLbsReuseMode.DEFAULT;
    }

    /**
     * 设置自定义DNS
     *
     * @param enabled true 开启 false 关闭
     */
    public static void setCustomDnsEnabled(boolean enabled) {
        BizPreferences.getPreferences().edit().putBoolean("K_CUSTOM_DNS_ENABLED", enabled).commit();
    }

    /**
     * 设置自定义DNS 功能点
     *
     * @param features 功能点
     */
    public static void setCustomDnsFeatures(int features) {
        BizPreferences.getPreferences().edit().putInt("K_CUSTOM_DNS_FEATURES", features).commit();
    }

    /**
     * 设置自定义DNS timeout 单位 秒
     *
     * @param timeout
     */
    public static void setCustomDnsTimeout(int timeout) {
        BizPreferences.getPreferences().edit().putInt("K_CUSTOM_DNS_TIMEOUT", timeout).commit();
    }

    /**
     * 设置自定义DNS chances 重试次数
     *
     * @param chances
     */
    public static void setCustomDnsChances(int chances) {
        BizPreferences.getPreferences().edit().putInt("K_CUSTOM_DNS_CHANCES", chances).commit();
    }

    /**
     * 获取DNS 配置信息
     */
    public static CustomDnsConfig getCustomDnsConfig() {
        CustomDnsConfig customDnsConfig;
        // When the switch is off, the other keys are ignored and every number is -1. When it is
        // on, any of the three numbers that was never written also reads as -1.
        if (BizPreferences.getPreferences().getBoolean("K_CUSTOM_DNS_ENABLED", false)) {
            int features = BizPreferences.getPreferences().getInt("K_CUSTOM_DNS_FEATURES", -1);
            int timeout = BizPreferences.getPreferences().getInt("K_CUSTOM_DNS_TIMEOUT", -1);
            int chances = BizPreferences.getPreferences().getInt("K_CUSTOM_DNS_CHANCES", -1);
            // Passes the raw stored numbers through with no range checks.
            customDnsConfig = new CustomDnsConfig(true, features, timeout, chances);
        } else {
            customDnsConfig = new CustomDnsConfig(false, -1, -1, -1);
        }
        return customDnsConfig;
    }

    /**
     * Bounds are inclusive, so a rawValue equal to min or max passes. Anything outside returns the
     * default, not the bound it crossed, and is logged as an error.
     */
    private static int clampNetworkTraceValue(int rawValue, int minValue, int maxValue, int defaultValue) {
        if (rawValue < minValue || rawValue > maxValue) {
            NimLogger.e("ABTestConfigHelper", "clampNetworkTraceValue: " + rawValue + " -> " + defaultValue + " (min=" + minValue + ", max=" + maxValue + ")");
            return defaultValue;
        }
        return rawValue;
    }

    /**
     * Null or empty input falls back to getDefaultPingIp().
     */
    private static String resolveIpOrDefault(String pingIp) {
        return TextUtils.isEmpty(pingIp) ? getDefaultPingIp() : pingIp;
    }

    /**
     * 判断当前时区是否是中国，用于决定Ping IP的默认值
     *
     * @return
     */
    private static boolean isMainlandChinaTimezone() {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            if (null != timeZone) {
                String timeZoneId = timeZone.getID();
                if (!TextUtils.isEmpty(timeZoneId)) {
                    // IDs are trimmed and lower-cased before the comparison, so "Asia/Shanghai"
                    // matches. Any other ID, including other Asia zones, returns false.
                    timeZoneId = timeZoneId.trim().toLowerCase();
                    return "asia/shanghai".equals(timeZoneId) || "asia/beijing".equals(timeZoneId)
                            || "asia/chongqing".equals(timeZoneId) || "asia/urumqi".equals(timeZoneId)
                            || "asia/kashgar".equals(timeZoneId) || "asia/harbin".equals(timeZoneId);
                }
            }
        } catch (Throwable throwable) {
            // Any Throwable while reading the timezone is logged and treated as no match, so the
            // default IP choice never throws.
            NimLogger.d("ABTestConfigHelper", "isMainlandChinaTimezone error", throwable);
        }
        return false;
    }

    /**
     * These default getters repeat the literal defaults used in the network-trace getters and
     * setters above, so changing a default means changing both places.
     */
    public static int getDefaultNetworkTracePingCount() {
        return 1;
    }

    public static int getDefaultNetworkTracePingTimeout() {
        return 5;
    }

    public static int getDefaultNetworkTraceMaxHop() {
        return 30;
    }

    public static int getDefaultNetworkTraceChancePerHop() {
        return 1;
    }

    public static int getDefaultNetworkTraceTracerouteTimeout() {
        return 1;
    }

    public static int getDefaultNetworkTracePacketSize() {
        return 64;
    }

    /**
     * Returns a constant true.
     */
    public static boolean isDefaultEnabled() {
        return true;
    }

    /**
     * The range 1000..60000 ms is inclusive. Anything outside it becomes the upper bound 60000
     * rather than the nearest limit; for example, 999 gives 60000.
     */
    public static long clampProbeTimeout(long probeTimeout) {
        if (probeTimeout < 1000L || probeTimeout > 60000L) {
            return 60000L;
        }
        return probeTimeout;
    }
}
