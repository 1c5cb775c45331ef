package com.example.ble_demo.model

/** Identity of the connected controller; "未知" until the device reports it. */
data class DeviceInfo(
    val productName: String = "未知",
    val productModel: String = "未知",
    val productId: String = "未知",
    val manufacturer: String = "未知",
    val hardwareVersion: String = "未知",
    val softwareVersion: String = "未知",
    val adcChipVersion: String = "未知",
    val protocolVersion: String = "未知",
    val bluetoothName: String = ""
)
