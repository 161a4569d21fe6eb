/*
 * Holds one process-wide list of TLS link candidates, parsed from the "common.tlslink" array of a
 * response. Responses arrive through an LbsManager listener when the HTTP code is 200, or are
 * restored from preferences on first read. A probe task calls reserveCurrentLink to take the head
 * of the list, then passes the same reservation to onTlsLinkProbeFinished to release its host and
 * port. A version counter, bumped on each successful parse, lets finish calls from an older list
 * be ignored. One successful probe on the current version hides all remaining links until the next
 * update. Every public instance method locks on the instance.
 */
package com.netease.nimlib.push.tls;

import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.NimCore;
import com.netease.nimlib.biz.BizPreferences;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.util.CollectionUtil2;
import com.netease.nimlib.push.net.lbs.LbsManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TlsLinkCache {

    private static TlsLinkCache instance;

    /**
     * When false, nothing is read from or written to preferences, so the list lives only in
     * memory.
     */
    private final boolean cacheEnabled;

    private final List<TlsLink> links = new ArrayList<>();
    /**
     * Holds the host and port pairs that are currently being probed. Pair compares both parts, so
     * two distinct TlsLink entries with equal host and port map to the same key.
     */
    private final Set<Pair<String, Integer>> reservedLinks = new HashSet<>();
    private boolean probeSucceeded = false;
    // 是否已加载过 tlslink 配置
    private boolean lbsLoaded = false;
    /**
     * Incremented only after a response is parsed without an exception, including a response whose
     * tlslink array is missing or empty.
     */
    private long version = 0;

    public static synchronized TlsLinkCache getInstance() {
        if (instance == null) instance = new TlsLinkCache();
        return instance;
    }

    private TlsLinkCache() {
        this(true, true);
    }

    /**
     * This package-private constructor lets the listener registration and the preference cache be
     * turned off separately. A failure while registering is logged, and the cache still works from
     * stored data or from responses passed to updateFromLbsResponse.
     */
    TlsLinkCache(boolean registerLbsCallback, boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        if (registerLbsCallback) try {
            LbsManager.getInstance().addResponseListener((code, response) -> {
                NimLogger.d("TlsLinkCache", "onGetLbsResponse: " + code + " " + response);
                // A response with any code other than 200 leaves the current list, version and
                // flags untouched.
                if (code != HttpURLConnection.HTTP_OK) return;
                updateFromLbsResponse(response);
            });
        } catch (Throwable e) {
            NimLogger.e("TlsLinkCache", "register lbs response failed", e);
        }
    }

    /**
     * Returns the head of the list without removing it, and on an empty list first tries the
     * one-time load from preferences. Each call resets the link's used flag to false and attaches
     * the current network config, so a link handed out again gets the latest config.
     */
    public synchronized TlsLink getCurrentLink() {
        if (probeSucceeded) {
            NimLogger.d("TlsLinkCache", "getCurrentLink null as current tlslink config already probe succeed");
            return null;
        }
        if (CollectionUtil2.isEmpty(links)) loadCachedConfig();
        if (!CollectionUtil2.isEmpty(links)) {
            TlsLink link = links.get(0);
            link.setUsed(false);
            link.setNetworkConfig(NimCore.getOptions().getNetworkConfig());
            NimLogger.d("TlsLinkCache", "getCurrentLink: " + link.getAddress() + ", version=" + version);
            return link;
        }
        NimLogger.d("TlsLinkCache", "getCurrentLink null");
        return null;
    }

    public synchronized boolean hasAvailableLink() {
        if (probeSucceeded) return false;
        // Before any config has been loaded this answers true, so a probe can be submitted and the
        // load then happens lazily inside getCurrentLink. After loading, an empty list makes it
        // false.
        return !lbsLoaded || !CollectionUtil2.isEmpty(links);
    }

    /**
     * The nested synchronized call to getCurrentLink works because the monitor is reentrant. A
     * fresh reservation removes the head from the list, so each entry is handed out fresh at most
     * once per list version. A duplicate is returned when the head's host and port are still
     * reserved, for example from a repeated array entry or from the same address in a newer list
     * while an older probe runs. That duplicate stays at the head until its key is released.
     */
    public synchronized ProbeReservation reserveCurrentLink() {
        TlsLink link = getCurrentLink();
        // An empty reservation carries no link, and finishing it does nothing.
        if (link == null) return ProbeReservation.newEmpty(version);
        Pair<String, Integer> key = createLinkKey(link.host, link.port);
        if (reservedLinks.contains(key)) {
            NimLogger.d("TlsLinkCache", "reserveCurrentLink skip duplicate probing link: " + link.getAddress());
            return ProbeReservation.newDuplicate(link, version);
        }
        reservedLinks.add(key);
        links.remove(0);
        NimLogger.d("TlsLinkCache", "remove reserved tlslink: " + link.getAddress());
        NimLogger.d("TlsLinkCache", "reserveCurrentLink success: " + link.getAddress() + ", version=" + version);
        return ProbeReservation.newFresh(link, version);
    }

    /**
     * Runs at most once per instance because lbsLoaded is set before any reading. Stored
     * preference data wins over LbsManager's last response. If neither exists, hasAvailableLink
     * reports false until a response arrives. With caching disabled the method returns before
     * setting lbsLoaded, so hasAvailableLink keeps answering true.
     */
    private void loadCachedConfig() {
        if (!cacheEnabled) return;
        if (lbsLoaded) return;
        lbsLoaded = true;
        String cacheLbs = BizPreferences.getPreferences().getString(cacheKey(), "");
        NimLogger.d("TlsLinkCache", "onGetLbsResponse from tls cache:" + cacheLbs);
        if (TextUtils.isEmpty(cacheLbs)) {
            cacheLbs = LbsManager.getInstance().getLastResponse();
            NimLogger.d("TlsLinkCache", "onGetLbsResponse from last lbs response:" + cacheLbs);
        }
        if (!TextUtils.isEmpty(cacheLbs)) updateFromLbsResponse(cacheLbs);
    }

    /**
     * Keeps only entries that TlsLink reports valid and that have a positive port, in array order,
     * so the first array entry is probed first. The old list is replaced only after the whole
     * array parses. An exception anywhere in parsing is caught before the swap, leaving the old
     * list, the version and both flags unchanged. The raw response, not the filtered list, is what
     * gets saved.
     */
    public synchronized void updateFromLbsResponse(String lbsResponse) {
        NimLogger.d("TlsLinkCache", "onGetLbsResponse:" + lbsResponse);
        NimLogger.d("TlsLinkCache", "onGetLbsResponse before update:" + CollectionUtil2.toLogString(links));
        try {
            JSONObject common = new JSONObject(lbsResponse).optJSONObject("common");
            JSONArray tlslink = common == null ? null : common.optJSONArray("tlslink");
            if (tlslink == null) {
                NimLogger.e("TlsLinkCache", "onGetLbsResponse tlslink is null, update as empty config");
                // A missing array counts as an empty config rather than an error, so it still
                // clears the old links and bumps the version.
                tlslink = new JSONArray();
            }
            NimLogger.d("TlsLinkCache", "onGetLbsResponse tlslink count:" + tlslink.length());
            List<TlsLink> next = new ArrayList<>();
            for (int i = 0; i < tlslink.length(); i++) {
                TlsLink link = new TlsLink(tlslink.getString(i));
                if (link.isValid() && link.port > 0) {
                    NimLogger.d("TlsLinkCache", "parse tlslink success: " + link.getAddress());
                    next.add(link);
                } else {
                    NimLogger.e("TlsLinkCache", "skip invalid tlslink: " + tlslink.optString(i));
                }
            }
            links.clear();
            links.addAll(next);
            lbsLoaded = true;
            // New data cancels any earlier probe success, so the new links become available to
            // probe.
            probeSucceeded = false;
            version++;
            if (cacheEnabled)
                BizPreferences.getPreferences().edit().putString(cacheKey(), lbsResponse).commit();
        } catch (Throwable e) {
            NimLogger.e("TlsLinkCache", "onGetLbsResponse:" + lbsResponse, e);
        }
        NimLogger.d("TlsLinkCache", "onGetLbsResponse after update:" + CollectionUtil2.toLogString(links) + ", version=" + version);
    }

    /**
     * Releases the host and port key before the version check, so even a stale finish frees its
     * address for later reservations. Only a success on the current version sets probeSucceeded. A
     * failure changes nothing else, because the link already left the list when it was reserved.
     */
    public synchronized void onTlsLinkProbeFinished(ProbeReservation reservation, boolean success) {
        if (reservation == null || reservation.link == null) return;
        Pair<String, Integer> key = createLinkKey(reservation.link.host, reservation.link.port);
        reservedLinks.remove(key);
        if (reservation.version != version) {
            NimLogger.d("TlsLinkCache", "ignore old tls probe finish, reservationVersion=" + reservation.version + ", currentVersion=" + version);
            return;
        }
        if (success) probeSucceeded = true;
        NimLogger.d("TlsLinkCache", "onTlsLinkProbeFinished: success=" + success + ", address=" + reservation.link.getAddress() + ", remain=" + CollectionUtil2.toLogString(links) + ", version=" + version);
    }

    private static String cacheKey() {
        // The key includes the app key, so each app key keeps its own cached response.
        return "TLS_CachedLbsResponse" + '_' + NimCore.getAppKey();
    }

    private static Pair<String, Integer> createLinkKey(String host, int port) {
        return new Pair<>(host, port);
    }

    /**
     * A reservation is one of three kinds. Fresh means the link was removed from the list and its
     * key is held; duplicate means a link is returned but no key is held; empty means there is no
     * link. The version records the list version at the moment of reservation.
     */
    public static class ProbeReservation {
        private final TlsLink link;
        private final long version;
        private final boolean fresh;
        private final boolean duplicate;

        private ProbeReservation(TlsLink link, long version, boolean fresh, boolean duplicate) {
            this.link = link;
            this.version = version;
            this.fresh = fresh;
            this.duplicate = duplicate;
        }

        static ProbeReservation newFresh(TlsLink link, long version) {
            return new ProbeReservation(link, version, true, false);
        }

        static ProbeReservation newDuplicate(TlsLink link, long version) {
            return new ProbeReservation(link, version, false, true);
        }

        static ProbeReservation newEmpty(long version) {
            return new ProbeReservation(null, version, false, false);
        }

        public TlsLink getLink() {
            return link;
        }

        public boolean isFresh() {
            return fresh;
        }
    }
}
