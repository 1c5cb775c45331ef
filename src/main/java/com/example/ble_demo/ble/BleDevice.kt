package com.example.ble_demo.ble

/** A device seen in a scan. */
data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
