/*
 * A snapshot of OBS status whose defaults mean unconfigured, disconnected and idle.
 */
package com.ralvovan.controlpad.model

data class ObsState(
    val isConfigured: Boolean = false,
    val isConnected: Boolean = false,
    val currentScene: String? = null,
    val isRecording: Boolean = false,
    val isStreaming: Boolean = false
)
