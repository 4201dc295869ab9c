/*
 * Describes a pairing offer in which only id and desktopName are required, and
 * transportProtocolVersion defaults to 1 when not given.
 */
package com.ralvovan.controlpad.model

data class PairingSession(
    val id: String,
    val pin: String?,
    val desktopId: String?,
    val desktopName: String,
    val pairUrl: String?,
    val expiresAt: String?,
    val secureUrl: String? = null,
    val secureWsUrl: String? = null,
    val certificateSha256: String? = null,
    val transportProtocolVersion: Int = 1
)
