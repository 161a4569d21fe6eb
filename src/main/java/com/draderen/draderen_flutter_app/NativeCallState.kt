/*
 * Names three call phases: incoming, connecting and connected.
 */
package com.draderen.draderen_flutter_app

enum class NativeCallState {
    INCOMING,
    CONNECTING,
    CONNECTED,
}
