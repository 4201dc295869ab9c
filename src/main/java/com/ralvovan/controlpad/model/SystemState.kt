/*
 * Holds one immutable snapshot of system readings (CPU, memory, network rates, temperatures,
 * battery, power source), defaulting to zero or null.
 */
package com.ralvovan.controlpad.model

/**
 * As a data class, equality compares all twelve fields, and copy replaces only the named ones.
 */
data class SystemState(
    val cpuPercent: Float = 0f,
    val memoryUsedBytes: Long = 0L,
    val memoryTotalBytes: Long = 0L,
    val memoryPercent: Float = 0f,
    val networkRxBytesPerSec: Long = 0L,
    val networkTxBytesPerSec: Long = 0L,
    val cpuTemperatureCelsius: Float? = null,
    val gpuTemperatureCelsius: Float? = null,
    val batteryPercent: Float? = null,
    val batteryIsCharging: Boolean? = null,
    val powerSource: String? = null,
    val updatedAt: String? = null
)
