/*
 * Holds one nullable pending string map beside a shared lock object.
 */
package com.draderen.draderen_flutter_app

internal object NimClickStore {
    var pending: Map<String, String>? = null
    val lock = Any()
}
