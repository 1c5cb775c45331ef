package com.example.ble_demo.model

/**
 * The device clock as last read: currentTime and syncDateTime in ms (0 = unknown), rawDeviceTime as the
 * device sent it, mobileDevice true once the device reports its time synced from the phone.
 */
data class SystemTimeData(
    val currentTime: Long = 0L,
    val lastUpdateTime: Long = 0L,
    val syncDateTime: Long = 0L,
    val mobileDevice: Boolean = false,
    val rawDeviceTime: Long = 0L,
    val timeZone: String = "",
    val timeZoneId: String = "",
    val timeZoneOffsetMinutes: Int = 0
)
