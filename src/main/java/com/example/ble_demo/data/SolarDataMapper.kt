/*
 * Turns one parsed Bluetooth frame plus the previous SolarControllerData into a new
 * SolarControllerData, and separately updates time state in mapTimeData. Live readings such as
 * voltages, currents and load on/off are overwritten on every call. Battery config, load config,
 * device identity and MPPT blocks are replaced only when the frame carries them; otherwise they
 * are copied from the previous state, so callers must always pass in the latest state. The
 * conversion helpers turn protocol strings and integer codes into enums and fall back to a default
 * for unrecognised input. The timer helpers parse "HH:MM" text and derive segment durations for
 * the load schedule.
 */
package com.example.ble_demo.data

import android.util.Log
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData

/**
 * 蓝牙数据映射工具
 * 职责：将底层蓝牙协议解析出的 BluetoothSolarData 映射为应用层业务对象 SolarControllerData
 */
object SolarDataMapper {

    /**
     * 映射蓝牙实时状态数据
     */
    fun mapToControllerData(
        bluetoothData: BluetoothSolarData,
        currentData: SolarControllerData
    ): SolarControllerData {
        
        // A full BatteryConfig is built only when the frame flags that battery config arrived.
        // Otherwise the previous config is kept, so a frame with live values only cannot reset
        // configured thresholds to the frame's defaults.
        val batteryConfig = if (bluetoothData.batteryConfigReceived) {
            Log.d("SolarDataMapper", "接收到电池配置数据，更新配置参数")
            // The series value passed as lithium24VSeries comes from the same converted type,
            // configured voltage and detected voltage used elsewhere in this call, so it stays
            // consistent with the battery fields set below.
            BatteryConfig(
                batteryType = convertBatteryType(bluetoothData.batteryType),
                systemVoltage = convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage),
                nominalVoltage = bluetoothData.batteryNominalVoltage,
                fastChargeVoltage = bluetoothData.batteryFastChargeVoltage,
                absorptionDuration = bluetoothData.batteryAbsorptionDuration,
                floatChargeVoltage = bluetoothData.batteryFloatChargeVoltage,
                fastReturnVoltage = bluetoothData.batteryFastReturnVoltage,
                bulkChargeStartVoltage = bluetoothData.batteryBulkChargeStartVoltage,
                fullChargeVoltage = bluetoothData.batteryFullChargeVoltage,
                overVoltageProtection = bluetoothData.batteryOverVoltageProtection,
                lowVoltageDisconnect = bluetoothData.batteryLowVoltageDisconnect,
                lowVoltageReturn = bluetoothData.batteryLowVoltageReturn,
                overVoltageReturn = bluetoothData.batteryOverVoltageReturn,
                equalizationVoltage = bluetoothData.batteryEqualizationVoltage,
                equalizationDuration = bluetoothData.batteryEqualizationDuration,
                equalizationPeriod = bluetoothData.batteryEqualizationPeriod,
                temperatureCompensation = bluetoothData.batteryTemperatureCompensation,
                stateSwitchDelay = bluetoothData.batteryStateSwitchDelay,
                prechargeThresholdCurrent = bluetoothData.batteryPrechargeThresholdCurrent,
                maxChargeCurrent = bluetoothData.batteryMaxChargeCurrent,
                lithium24VSeries = inferLithium24VSeries(
                    type = convertBatteryType(bluetoothData.batteryType),
                    nominalVoltage = bluetoothData.batteryNominalVoltage,
                    systemVoltage = convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage),
                    detectedVoltage = convertDetectedVoltage(bluetoothData.batteryDetectedVoltage)
                )
            )
        } else {
            // Without a config frame, the last known config carries over unchanged, including
            // lithium24VSeries.
            currentData.battery.config
        }
        
        // The charge output counts as off while any protection status text contains "CHG", in any
        // letter case, even if chargeEnabled is true.
        val isChargeOutputEnabled = bluetoothData.chargeEnabled &&
            !bluetoothData.protectionStatus.contains("CHG", ignoreCase = true)
        // The state is upper-cased before the lookup, so "float" and "Float" both count as active.
        val chargeStateActive = bluetoothData.chargeState.uppercase() in setOf(
            "BULK",
            "ABSORPTION",
            "FLOAT",
            "EQUALIZATION",
            "PRECHARGE",
            "PROTECTION"
        )
        // Worked example: enabled, no CHG protection, state "IDLE" and 0.05 A gives false, while
        // the same frame at 0.2 A gives true. A listed state makes it true even at 0 A.
        val isCharging = isChargeOutputEnabled && (chargeStateActive || bluetoothData.chargeCurrent > 0.1f)

        // Every mapped frame marks the controller as connected. Solar today/total generation is
        // copied from the previous state because the frame does not carry it here.
        return currentData.copy(
            isConnected = true,
            battery = BatteryData(
                voltage = bluetoothData.batteryVoltage,
                current = bluetoothData.chargeCurrent,
                capacity = bluetoothData.batterySoc,
                status = convertBatteryStatus(bluetoothData.batteryStatus),
                isCharging = isCharging,
                chargeState = BleConstants.convertChargeStateToEnum(bluetoothData.chargeState),
                type = if (bluetoothData.batteryConfigReceived) convertBatteryType(bluetoothData.batteryType) else currentData.battery.type,
                systemVoltage = if (bluetoothData.batteryConfigReceived) convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage) else currentData.battery.systemVoltage,
                activeSystemVoltage = if (bluetoothData.batteryConfigReceived) convertActiveSystemVoltage(bluetoothData.batteryActiveSystemVoltage, convertConfiguredSystemVoltage(bluetoothData.batteryConfiguredSystemVoltage)) else currentData.battery.activeSystemVoltage,
                detectedVoltage = if (bluetoothData.batteryConfigReceived) convertDetectedVoltage(bluetoothData.batteryDetectedVoltage) else currentData.battery.detectedVoltage,
                config = batteryConfig
            ),
            solarPanel = SolarPanelData(
                voltage = bluetoothData.solarVoltage,
                current = bluetoothData.solarCurrent,
                power = bluetoothData.solarPower,
                todayGeneration = currentData.solarPanel.todayGeneration,
                totalGeneration = currentData.solarPanel.totalGeneration
            ),
            load = if (bluetoothData.loadConfigReceived) {
                Log.d("SolarDataMapper", "接收到负载配置数据，更新配置参数")
                // When load config arrives, the whole LoadData is rebuilt, including mode,
                // automatic voltages, timer segments and protection thresholds. The overheat
                // values are truncated to Int by toInt().
                LoadData(
                    voltage = bluetoothData.loadVoltage,
                    current = bluetoothData.loadCurrent,
                    power = bluetoothData.loadPower,
                    isOn = bluetoothData.loadStatus.equals("ON", ignoreCase = true),
                    // 控制模式：2 自动，3 分段定时，其余均为手动
                    mode = when (bluetoothData.loadControlMode) {
                        // Any mode code other than 2 or 3, including unknown values, falls to
                        // MANUAL.
                        2 -> LoadMode.AUTO
                        3 -> LoadMode.SEGMENT_TIMER
                        else -> LoadMode.MANUAL
                    },
                    autoOnVoltage = bluetoothData.loadAutoOnVoltage,
                    autoOffVoltage = bluetoothData.loadAutoOffVoltage,
                    autoVoltageDelay = bluetoothData.loadAutoDelay,
                    timerSegments = convertTimerSegments(bluetoothData, currentData.load.timerSegments),
                    protectionEnabled = bluetoothData.loadProtection,
                    protectionLowVoltage = bluetoothData.loadLowVoltageDisconnect,
                    protectionLowReturn = bluetoothData.loadLowVoltageReturn,
                    protectionLowDelayMs = bluetoothData.loadLowVoltageDelay,
                    protectionUltraLowStandby = bluetoothData.loadUltraLowVoltageStandby,
                    protectionOvercurrent = bluetoothData.loadOverCurrentThreshold,
                    protectionOvercurrentDelayMs = bluetoothData.loadOverCurrentDelay,
                    protectionOverheat = bluetoothData.loadOverTemperatureThreshold.toInt(),
                    protectionOverheatRecovery = bluetoothData.loadOverTemperatureRecovery.toInt()
                )
            } else {
                // Without load config, only the live voltage, current, power and on/off state are
                // refreshed. Mode, timers and protection settings stay as last received.
                currentData.load.copy(
                    voltage = bluetoothData.loadVoltage,
                    current = bluetoothData.loadCurrent,
                    power = bluetoothData.loadPower,
                    isOn = bluetoothData.loadStatus.equals("ON", ignoreCase = true)
                )
            },
            usb = UsbData(
                voltage = if (bluetoothData.usbStatus.equals("ON", ignoreCase = true)) 5.0f else 0.0f,
                current = 0f,
                isOn = bluetoothData.usbStatus.equals("ON", ignoreCase = true),
                // 保持用户其他设置，但可以从蓝牙数据更新一些状态
                outputVoltage = currentData.usb.outputVoltage,
                currentLimit = currentData.usb.currentLimit,
                lowVoltageDisconnect = currentData.usb.lowVoltageDisconnect,
                lowVoltageReturn = currentData.usb.lowVoltageReturn
            ),
            temperature = TemperatureData(
                internal = bluetoothData.temperature,
                external = bluetoothData.temperature,
                status = convertTemperatureStatus(bluetoothData.temperature)
            ),
            deviceInfo = if (bluetoothData.productModel == "未知" && bluetoothData.productId == "未知" && bluetoothData.hardwareVersion == "未知" && bluetoothData.softwareVersion == "未知" && bluetoothData.adcChipVersion == "未知") {
                // The identity block is kept when all five identity fields still equal the same
                // placeholder text. If even one field holds real data, all five are copied,
                // including any that are still placeholders.
                currentData.deviceInfo
            } else {
                currentData.deviceInfo.copy(
                    productModel = bluetoothData.productModel,
                    productId = bluetoothData.productId,
                    hardwareVersion = bluetoothData.hardwareVersion,
                    softwareVersion = bluetoothData.softwareVersion,
                    adcChipVersion = bluetoothData.adcChipVersion
                )
            },
        // MPPT数据映射
        mppt = if (bluetoothData.mpptAlgorithm != "UNKNOWN") {
            // MPPT data is taken from the frame only when the algorithm is known. An "UNKNOWN"
            // algorithm means the frame has no MPPT block.
            MpptData(
                algorithm = bluetoothData.mpptAlgorithm,
                state = bluetoothData.mpptStatus,
                direction = bluetoothData.mpptDirection,
                oscillationCount = bluetoothData.mpptOscillation,
                stableCount = bluetoothData.mpptStability,
                efficiency = bluetoothData.mpptEfficiency,
                powerGain = bluetoothData.mpptPowerGain,
                pwmValue = bluetoothData.mpptPwmValue
            )
        } else {
            // Any string other than exactly "UNKNOWN" counts as new data, so the check is
            // case-sensitive.
            currentData.mppt // 保持原值如果没有新数据
        }
        )
    }

    // 仅映射时间相关数据
    fun mapTimeData(bluetoothData: BluetoothSolarData, currentSystemTime: SystemTimeData): SystemTimeData {
        // syncDateTime records the phone's own clock at mapping time, not a time reported by the
        // device.
        val now = System.currentTimeMillis()
        // mobileDevice is true only for the exact, case-sensitive status "SYNCED". Other time
        // fields in currentSystemTime are kept by copy.
        return currentSystemTime.copy(
            currentTime = bluetoothData.deviceTime,
            rawDeviceTime = bluetoothData.rawDeviceTime,
            syncDateTime = now,
            mobileDevice = bluetoothData.timeSyncStatus == "SYNCED",
            timeZone = bluetoothData.timeZone
        )
    }
    
    /**
     * 电池状态映射
     */
    fun convertBatteryStatus(status: String): BatteryStatus {
        // The input is upper-cased, and several spellings map to one status ("OVP", "OVERVOLT" and
        // "OVERVOLTAGE" all give OVERVOLTAGE). Any unrecognised text, including an empty string,
        // reports NORMAL.
        return when (status.uppercase()) {
            "NORMAL" -> BatteryStatus.NORMAL
            "LOW" -> BatteryStatus.LOW
            "CRITICAL" -> BatteryStatus.CRITICAL
            "OVERVOLTAGE", "OVP" -> BatteryStatus.OVERVOLTAGE
            "UNDERVOLTAGE", "UVP" -> BatteryStatus.UNDERVOLTAGE
            "DISCONNECT", "DISCONNECTED" -> BatteryStatus.DISCONNECT
            "MISMATCH" -> BatteryStatus.MISMATCH
            "OVERVOLT" -> BatteryStatus.OVERVOLTAGE
            "UNDERVOLT" -> BatteryStatus.UNDERVOLTAGE
            else -> BatteryStatus.NORMAL
        }
    }
    
    /**
     * 配置系统电压映射
     */
    fun convertConfiguredSystemVoltage(voltageStr: String): SystemVoltage {
        // Trimming and upper-casing make " 24v " map to V24.
        val normalized = voltageStr.trim().uppercase()
        return when (normalized) {
            "12V", "12" -> SystemVoltage.V12
            "24V", "24" -> SystemVoltage.V24
            "36V", "36" -> SystemVoltage.V36
            "48V", "48" -> SystemVoltage.V48
            else -> {
                // Every unmatched value ends up as AUTO, whether or not it starts with "AUTO".
                when {
                    normalized.startsWith("AUTO") -> SystemVoltage.AUTO
                    else -> SystemVoltage.AUTO
                }
            }
        }
    }

    /**
     * Maps the voltage the controller is actually running at. Codes such as "A12" mean automatic
     * mode resolved to 12 V. Unrecognised text falls back to the configured mode, which
     * mapToControllerData passes in.
     */
    fun convertActiveSystemVoltage(activeVoltageStr: String, fallbackConfigMode: SystemVoltage): SystemVoltage {
        // Normalising first lets "auto24v" and " 24 " match the upper-case cases below.
        val normalized = activeVoltageStr.trim().uppercase()
        return when (normalized) {
            "A" -> SystemVoltage.AUTO
            "A12" -> SystemVoltage.V12
            "A24" -> SystemVoltage.V24
            "12", "12V" -> SystemVoltage.V12
            "24", "24V" -> SystemVoltage.V24
            "36", "36V" -> SystemVoltage.V36
            "48", "48V" -> SystemVoltage.V48
            "AUTO", "AUTO12V", "AUTO24V" -> {
                // Only the three listed AUTO spellings reach this branch: "AUTO12V" gives V12,
                // "AUTO24V" gives V24 and plain "AUTO" stays AUTO.
                when {
                    normalized.contains("12") -> SystemVoltage.V12
                    normalized.contains("24") -> SystemVoltage.V24
                    else -> SystemVoltage.AUTO
                }
            }
            else -> fallbackConfigMode
        }
    }

    /**
     * Only bare numbers are recognised here, since the input is trimmed but not upper-cased or
     * stripped of a suffix. So "24" gives V24, while "24V" gives AUTO.
     */
    fun convertDetectedVoltage(dvStr: String): SystemVoltage {
        return when (dvStr.trim()) {
            "12" -> SystemVoltage.V12
            "24" -> SystemVoltage.V24
            "36" -> SystemVoltage.V36
            "48" -> SystemVoltage.V48
            else -> SystemVoltage.AUTO
        }
    }


    /**
     * Maps the protocol's numeric battery type code.
     */
    fun convertBatteryType(type: Int): BatteryType {
        // Codes 0 to 8 each have a type. Negative or larger codes fall back to SEALED, so they
        // cannot be told apart from code 0.
        return when (type) {
            0 -> BatteryType.SEALED
            1 -> BatteryType.GEL
            2 -> BatteryType.LITHIUM
            3 -> BatteryType.FLOODED
            4 -> BatteryType.LIFEPO4
            5 -> BatteryType.CUSTOM
            6 -> BatteryType.AGM
            7 -> BatteryType.SODIUM_ION
            8 -> BatteryType.LMFP
            else -> BatteryType.SEALED
        }
    }

    /**
     * The bounds are strict, so exactly 60.0 and exactly 0.0 are both NORMAL.
     */
    fun convertTemperatureStatus(temperature: Float): TemperatureStatus {
        return when {
            temperature > 60.0f -> TemperatureStatus.HIGH
            temperature < 0.0f -> TemperatureStatus.LOW
            else -> TemperatureStatus.NORMAL
        }
    }

    /**
     * 解析时间字符串
     * @param timeStr 时间字符串 "HH:MM"
     * @return Pair<小时, 分钟> 如果解析失败返回 Pair<0, 0>
     */
    fun parseTimeString(timeStr: String): Pair<Int, Int> {
        // The result is always a valid clock time. Bad input gives (0, 0) instead of an error.
        return try {
            // Splitting "12:30:00" gives three parts, so values with seconds fall to the (0, 0)
            // branch.
            val parts = timeStr.split(":")
            if (parts.size == 2) {
                // A non-numeric part such as "ab" becomes 0 on its own, so "ab:15" parses as (0,
                // 15).
                val hour = parts[0].toIntOrNull() ?: 0
                val minute = parts[1].toIntOrNull() ?: 0
                // Out-of-range numbers are clamped rather than rejected: "25:70" gives (23, 59)
                // and "-1:30" gives (0, 30).
                Pair(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
            } else {
                Pair(0, 0) // Default to "00:00" in case of parsing error
            }
        } catch (e: Exception) {
            // The exception is logged together with the offending text before the default is
            // returned.
            Log.e("SolarDataMapper", "时间解析失败: $timeStr", e)
            Pair(0, 0) // Default to "00:00"
        }
    }

    /**
     * 转换定时器段数据
     */
    fun convertTimerSegments(
        bluetoothData: BluetoothSolarData,
        currentSegments: List<TimerSegment>
    ): List<TimerSegment> {
        // Three sources in priority order: the four-segment fields, then the legacy single on/off
        // timer, then the existing segments. Both new-data branches always return exactly four
        // segments.
        return try {
            // 检查新的4段定时器数据
            if (bluetoothData.loadTimerSeg0Enabled || bluetoothData.loadTimerSeg1Enabled || 
                bluetoothData.loadTimerSeg2Enabled || bluetoothData.loadTimerSeg3Enabled) {
                // If any one segment is enabled, all four are rebuilt, and disabled ones come back
                // zeroed.
                listOf(
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg0Enabled, bluetoothData.loadTimerSeg0Start, bluetoothData.loadTimerSeg0Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg1Enabled, bluetoothData.loadTimerSeg1Start, bluetoothData.loadTimerSeg1Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg2Enabled, bluetoothData.loadTimerSeg2Start, bluetoothData.loadTimerSeg2Duration),
                    convertSingleTimerSegment(bluetoothData.loadTimerSeg3Enabled, bluetoothData.loadTimerSeg3Start, bluetoothData.loadTimerSeg3Duration)
                )
            } else if (bluetoothData.loadTimerEnabled) {
                // 兼容旧的单一定时器数据
                val (startHour, startMinute) = parseTimeString(bluetoothData.loadTimerOnTime)
                // The end time is used only to derive a duration, because TimerSegment stores
                // start and length rather than an end time.
                val (endHour, endMinute) = parseTimeString(bluetoothData.loadTimerOffTime)
                // Example: on "22:00" and off "06:00" gives 480 minutes through the overnight
                // branch of calculateDurationMinutes.
                val durationMinutes = calculateDurationMinutes(startHour, startMinute, endHour, endMinute)
                
                // The legacy timer always fills the first slot, and the other three are disabled
                // placeholders.
                listOf(
                    TimerSegment(true, startHour, startMinute, durationMinutes),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0),
                    TimerSegment(false, 0, 0, 0)
                )
            } else {
                // With no timer enabled anywhere in the frame, the previous schedule is kept
                // rather than cleared.
                currentSegments
            }
        } catch (e: Exception) {
            // On failure the previous segments are returned, so a bad frame leaves the schedule
            // unchanged.
            Log.e("SolarDataMapper", "转换定时器段数据失败: ${e.message}")
            currentSegments
        }
    }
    
    /**
     * 转换单个定时器段
     */
    fun convertSingleTimerSegment(enabled: Boolean, startTime: String, durationMinutes: Int): TimerSegment {
        // Enabled segments keep the reported duration as given, with no clamping, while the start
        // time is clamped by parseTimeString.
        return if (enabled) {
            val (hour, minute) = parseTimeString(startTime)
            TimerSegment(true, hour, minute, durationMinutes)
        } else {
            // A disabled segment drops its reported start and duration, so those values are lost
            // here.
            TimerSegment(false, 0, 0, 0)
        }
    }
    
    /**
     * 计算持续时长（分钟）
     */
    fun calculateDurationMinutes(startHour: Int, startMinute: Int, endHour: Int, endMinute: Int): Int {
        // Times are converted to minutes since midnight, for example 07:30 becomes 450.
        val startTotal = startHour * 60 + startMinute
        val endTotal = endHour * 60 + endMinute
        // Equal start and end give 0 minutes, not a full day.
        return if (endTotal >= startTotal) {
            endTotal - startTotal
        } else {
            // 跨天情况
            (24 * 60) - startTotal + endTotal
        }
    }

    /**
     * Chooses the series value only for 24 V systems. Every other system voltage gets S8.
     */
    private fun inferLithium24VSeries(
        type: BatteryType,
        nominalVoltage: Float,
        systemVoltage: SystemVoltage,
        detectedVoltage: SystemVoltage
    ): Lithium24VSeries {
        // A 24 V system is either configured as V24, or set to AUTO with a detected voltage of
        // V24. AUTO with any other detection does not count.
        val is24V = systemVoltage == SystemVoltage.V24 ||
            (systemVoltage == SystemVoltage.AUTO && detectedVoltage == SystemVoltage.V24)
        if (!is24V) return Lithium24VSeries.S8
        // Only lithium-family types use the nominal-voltage thresholds. Types such as GEL, AGM or
        // CUSTOM always get S8.
        return when (type) {
            // Example: a LITHIUM pack on a 24 V system with nominal 25.2 V is not below 24.150, so
            // it gets S7, while 22.2 V gives S6. Iron-phosphate, LMFP and sodium-ion packs use a
            // 23.0 V cut-off instead.
            BatteryType.LITHIUM -> if (nominalVoltage < 24.150f) Lithium24VSeries.S6 else Lithium24VSeries.S7
            BatteryType.LIFEPO4, BatteryType.LMFP, BatteryType.SODIUM_ION ->
                if (nominalVoltage < 23.0f) Lithium24VSeries.S7 else Lithium24VSeries.S8
            else -> Lithium24VSeries.S8
        }
    }
}
