/*
 * Pairing result: a token string plus a device that may be null.
 */
package com.ralvovan.controlpad.model

data class PairResponse(val token: String, val device: Device?)
