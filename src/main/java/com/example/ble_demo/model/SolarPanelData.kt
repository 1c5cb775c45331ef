/*
 * Solar input readings and generation totals, all zero until the device reports them.
 */
package com.example.ble_demo.model

data class SolarPanelData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val power: Float = 0f,
    val todayGeneration: Float = 0f,
    val totalGeneration: Float = 0f
)
