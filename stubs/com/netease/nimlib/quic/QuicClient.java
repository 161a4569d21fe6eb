// Stand-in for the IM SDK class com.netease.nimlib.quic.QuicClient: whether the QUIC native library is loaded.
package com.netease.nimlib.quic;

public class QuicClient {

    private static volatile boolean libraryLoaded;

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * Set by whoever loads the native library.
     */
    public static void setLibraryLoaded(boolean loaded) {
        libraryLoaded = loaded;
    }
}
