// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the IM SDK's MsgDBHelper: each account's message store, kept in memory. Store ids
 * are allocated in increasing order and never handed out twice, even after deletes.
 */
public class MsgDBHelper {
    private static final Map<String, TreeMap<Long, IMMessageImpl>> MESSAGES = new HashMap<>();
    private static final Map<String, Long> LAST_ALLOCATED = new HashMap<>();

    private static TreeMap<Long, IMMessageImpl> store(String account) {
        TreeMap<Long, IMMessageImpl> store = MESSAGES.get(account);
        if (store == null) {
            store = new TreeMap<>();
            MESSAGES.put(account, store);
        }
        return store;
    }

    /**
     * Saves a message for the account. A message with a store id above 0 replaces the row with
     * that id; otherwise it gets the next store id, which is written back into the message.
     */
    public static synchronized void saveMessage(String account, IMMessageImpl message) {
        long last = queryLastAllocatedMessageId(account);
        long id = message.getMessageId() > 0 ? message.getMessageId() : last + 1;
        LAST_ALLOCATED.put(account, Math.max(last, id));
        message.setMessageId(id);
        store(account).put(id, message);
    }

    public static synchronized void deleteMessage(String account, long messageId) {
        store(account).remove(messageId);
    }

    /**
     * Drops the account's whole store, as when its database is created anew; ids start again at 1.
     */
    public static synchronized void clearMessages(String account) {
        MESSAGES.remove(account);
        LAST_ALLOCATED.remove(account);
    }

    /**
     * Messages with these store ids, in the order of the ids; ids not stored are skipped.
     */
    public static synchronized List<IMMessageImpl> queryMsgListBySeqId(List<Long> ids, String account) {
        List<IMMessageImpl> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        TreeMap<Long, IMMessageImpl> store = store(account);
        for (Long id : ids) {
            IMMessageImpl message = id == null ? null : store.get(id);
            if (message != null) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Messages with these client ids, in store order; an empty list for null ids.
     */
    public static synchronized List<IMMessageImpl> queryMsgListByUuidSafe(List<String> uuids, String account) {
        List<IMMessageImpl> list = new ArrayList<>();
        if (uuids == null) {
            return list;
        }
        Set<String> wanted = new HashSet<>(uuids);
        for (IMMessageImpl message : store(account).values()) {
            if (wanted.contains(message.getUuid())) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Highest store id now stored, 0 when the store is empty.
     */
    public static synchronized long queryLastMessageIdSafe(String account) {
        TreeMap<Long, IMMessageImpl> store = store(account);
        return store.isEmpty() ? 0 : store.lastKey();
    }

    /**
     * Highest store id ever handed out, including deleted messages; 0 when none was.
     */
    public static synchronized long queryLastAllocatedMessageId(String account) {
        Long last = LAST_ALLOCATED.get(account);
        return last == null ? 0 : last;
    }

    /**
     * Messages with from < store id <= to, in store order.
     */
    public static synchronized List<IMMessageImpl> queryMsgListInRange(long from, long to, String account) {
        return new ArrayList<>(store(account).subMap(from, false, to, true).values());
    }
}
