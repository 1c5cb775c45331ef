/*
 * Gathers one snapshot of every controller reading into an immutable tree; updates must copy() the
 * changed branch, and the defaults describe a disconnected device.
 */
package com.example.ble_demo.model

data class SolarControllerData(
    val isConnected: Boolean = false,
    val battery: BatteryData = BatteryData(),
    val solarPanel: SolarPanelData = SolarPanelData(),
    val load: LoadData = LoadData(),
    val usb: UsbData = UsbData(),
    val temperature: TemperatureData = TemperatureData(),
    val deviceInfo: DeviceInfo = DeviceInfo(),
    val systemTime: SystemTimeData = SystemTimeData(),
    val mppt: MpptData = MpptData()
)
