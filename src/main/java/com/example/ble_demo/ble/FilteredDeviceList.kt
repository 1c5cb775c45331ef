package com.example.ble_demo.ble

/** Scan results split into supported controllers (targets) and everything else. */
data class FilteredDeviceList(
    val targetDevices: List<BleDevice>,
    val otherDevices: List<BleDevice>,
    val showOtherDevices: Boolean,
    val totalCount: Int
)
