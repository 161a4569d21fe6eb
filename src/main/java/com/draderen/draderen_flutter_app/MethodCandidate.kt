/*
 * Pairs a method name with its arguments, which default to empty.
 */
package com.draderen.draderen_flutter_app

internal data class MethodCandidate(
    val name: String,
    val arguments: List<Any> = emptyList()
)
