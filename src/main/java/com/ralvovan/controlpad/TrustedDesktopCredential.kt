/*
 * Desktop id, name, URL and token, with an optional certificate hash defaulting to null.
 */
package com.ralvovan.controlpad

data class TrustedDesktopCredential(
    val id: String,
    val name: String,
    val url: String,
    val token: String,
    val certificateSha256: String? = null
)
