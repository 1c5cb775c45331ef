package com.example.ble_demo.data

import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.UsbData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * REALTIME数据点
 */
data class RealtimeDataPoint(
    val timestamp: Long = System.currentTimeMillis(),
    val timeString: String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
    val solarPanel: SolarPanelData,
    val battery: BatteryData,
    val load: LoadData,
    val usb: UsbData,
    val temperature: TemperatureData,
    val isConnected: Boolean
)
