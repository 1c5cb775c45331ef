/*
 * Builds fixed demo readings that need no connected device: a nested SolarControllerData, and a
 * flat BluetoothSolarData that carries the same battery, PV and load figures. Each call constructs
 * a new top-level object with identical values.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.model.UsbVoltage
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * 示例数据
 */
object SampleData {
    /**
     * Returns a connected 12 V lithium system in bulk charge whose figures agree with each other.
     * PV power 96.2 W is 18.5 V × 5.2 A. Load power 26.7 W ≈ 12.7 V × 2.1 A = 26.67 W. Load
     * voltage sits 0.1 V under the 12.8 V battery. The four load timer segments are all
     * TimerSegment(false, 0, 0, 0).
     */
    fun sampleControllerData(): SolarControllerData {
        // Battery thresholds come from the lithium/V12 preset instead of being written inline, so
        // editing that preset also changes this sample. The type and systemVoltage fields below
        // repeat the same two values and must be kept in step with it.
        val batteryConfig = BatteryConfigPresets.getPresetConfig(
            BatteryType.LITHIUM,
            SystemVoltage.V12
        )

        // Threshold pairs keep a gap between the trip point and the return point. Load auto-on at
        // 13.0 V sits above auto-off at 11.5 V. Low-voltage protection trips at 11.2 V and returns
        // at 12.6 V, with ultra-low standby lower still at 10.5 V. Overheat trips at 85 and
        // recovers at 80. USB disconnects at 10.5 V and returns at 12.0 V. USB reads 5.0 V × 1.5
        // A, under its 3.0 A limit.
        return SolarControllerData(
            isConnected = true,
            battery = BatteryData(
                voltage = 12.8f,
                current = 4.8f,
                capacity = 85,
                status = BatteryStatus.NORMAL,
                isCharging = true,
                chargeState = ChargingStage.BULK,
                type = BatteryType.LITHIUM,
                systemVoltage = SystemVoltage.V12,
                config = batteryConfig
            ),
            solarPanel = SolarPanelData(
                voltage = 18.5f,
                current = 5.2f,
                power = 96.2f,
                todayGeneration = 1256.8f
            ),
            load = LoadData(
                voltage = 12.7f,
                current = 2.1f,
                power = 26.7f,
                isOn = true,
                mode = LoadMode.AUTO,
                autoOnVoltage = 13.0f,
                autoOffVoltage = 11.5f,
                autoVoltageDelay = 300,
                timerSegments = listOf(
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0)
                ),
                protectionEnabled = true,
                protectionLowVoltage = 11.2f,
                protectionLowReturn = 12.6f,
                protectionUltraLowStandby = 10.5f,
                protectionOvercurrent = 30.0f,
                protectionOverheat = 85,
                protectionOverheatRecovery = 80
            ),
            usb = UsbData(
                voltage = 5.0f,
                current = 1.5f,
                isOn = true,
                outputVoltage = UsbVoltage.V5_0,
                currentLimit = 3.0f,
                lowVoltageDisconnect = 10.5f,
                lowVoltageReturn = 12.0f
            ),
            temperature = TemperatureData(
                internal = 25.5f,
                external = 28.2f,
                status = TemperatureStatus.NORMAL
            ),
            deviceInfo = DeviceInfo(
                productName = "太阳能控制器",
                hardwareVersion = "1.0",
                softwareVersion = "1.0",
                protocolVersion = "2.2.10",
                manufacturer = "NOVA",
                productModel = "NOVA_SOLAR_001"
            )
        )
    }
    
    /**
     * Flat Bluetooth-shaped counterpart of sampleControllerData, with matching battery, PV and
     * load readings. chargePower 61.4 W ≈ 12.8 V × 4.8 A = 61.44 W.
     */
    fun sampleBluetoothData(): BluetoothSolarData {
        // States here are plain strings such as "BULK" and "ON", and batteryType is an Int
        // rather than the BatteryType enum.
        return BluetoothSolarData(
            batteryVoltage = 12.8f,
            chargeCurrent = 4.8f,
            chargePower = 61.4f,
            batterySoc = 85,
            chargeState = "BULK",
            batteryStatus = "NORMAL",
            batteryType = 2,
            solarVoltage = 18.5f,
            solarCurrent = 5.2f,
            solarPower = 96.2f,
            loadVoltage = 12.7f,
            loadCurrent = 2.1f,
            loadPower = 26.7f,
            loadStatus = "ON",
            temperature = 25.5f,
            mpptEfficiency = 92.5f,
            protectionStatus = "NONE",
            usbStatus = "ON"
        )
    }
    
}
