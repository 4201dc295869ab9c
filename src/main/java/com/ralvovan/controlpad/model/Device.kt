/*
 * Identifies a device by id, name and platform; both timestamps are nullable strings.
 */
package com.ralvovan.controlpad.model

data class Device(val id: String, val name: String, val platform: String, val pairedAt: String?, val lastSeenAt: String?)
