/*
 * Pairs a helper class name with a listener class name, both plain strings.
 */
package com.draderen.draderen_flutter_app

internal data class CarrierSdkBinding(
    val helperClass: String,
    val listenerClass: String
)
