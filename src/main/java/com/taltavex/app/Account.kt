/*
 * Immutable value pairing a URL string with an adult flag that defaults to false.
 */
package com.taltavex.app

data class Account(
    val url: String,
    val isAdult: Boolean = false
)
