/*
 * USB output readings and settings: current limit and the low-voltage cut-off and return levels.
 */
package com.example.ble_demo.model

data class UsbData(
    val voltage: Float = 0f,
    val current: Float = 0f,
    val isOn: Boolean = false,
    val outputVoltage: UsbVoltage = UsbVoltage.V5_0,
    val currentLimit: Float = 0f,
    val lowVoltageDisconnect: Float = 0f,
    val lowVoltageReturn: Float = 0f
)
