/*
 * Builds the text commands that write battery and load settings to the device, along with the
 * shared number formatting and battery-type helpers used by the settings screens. A battery config
 * usually comes from buildPresetConfigForUi, may be edited, and is then encoded field by field by
 * sendCustomBatteryParameters. Load settings go through generateLoadConfigCommand and are returned
 * as a string rather than sent. Every decimal is formatted with Locale.US, because ',' is the
 * field separator in both command lines.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.utils.BatteryConfigPresets
import java.util.Locale

/** Text of a number for an input field, with a fixed count of decimals and '.' as separator. */
fun formatDecimalInput(value: Float, decimals: Int): String =
    String.format(Locale.US, "%.${decimals}f", value)

/** A voltage for display, e.g. 14.4 -> "14.40V". */
fun formatVoltageDisplay(voltage: Float): String = String.format(Locale.US, "%.2fV", voltage)

/** Display name of a battery type in the settings ("en" English, anything else Chinese). */
fun getBatteryTypeDisplayName(type: BatteryType, language: String): String =
    localizedBatteryTypeName(type, language)

/** Same name as getBatteryTypeDisplayName, with the arguments the other way round. */
fun getBatteryTypeName(language: String, type: BatteryType): String =
    localizedBatteryTypeName(type, language)

/** Equalization charging is offered for the lead-acid types (sealed, gel, flooded, custom, AGM). */
fun supportsEqualization(type: BatteryType): Boolean = type.ordinal in LEAD_ACID_BATTERY_TYPES

/**
 * The preset settings of [type] for the chosen [systemVoltage]. With AUTO the preset is taken for the
 * voltage the device reports (or the measured battery voltage), while the config keeps AUTO. The charge
 * currents (precharge threshold, max charge current) are the user's and are kept from [currentConfig].
 */
fun buildPresetConfigForUi(
    bluetoothData: BluetoothSolarData,
    type: BatteryType,
    systemVoltage: SystemVoltage,
    currentConfig: BatteryConfig,
    lithium24VSeries: Lithium24VSeries
): BatteryConfig {
    // The preset is looked up for this resolved voltage, while the returned config still carries
    // the caller's systemVoltage.
    val effectiveVoltage = resolveEffectiveVoltage(
        systemVoltage,
        bluetoothData.batteryActiveSystemVoltage,
        bluetoothData.batteryVoltage
    )
    val preset = BatteryConfigPresets.getPresetConfig(type, effectiveVoltage, lithium24VSeries)
    return preset.copy(
        batteryType = type,
        systemVoltage = systemVoltage,
        lithium24VSeries = if (effectiveVoltage == SystemVoltage.V24) preset.lithium24VSeries else lithium24VSeries,
        prechargeThresholdCurrent = currentConfig.prechargeThresholdCurrent,
        maxChargeCurrent = currentConfig.maxChargeCurrent
    )
}

/**
 * Maps each system voltage to the code sent in SV=; the when is exhaustive, so a new SystemVoltage
 * value will not compile until it is mapped here.
 */
private fun systemVoltageCode(voltage: SystemVoltage): String = when (voltage) {
    SystemVoltage.AUTO -> "AUTO"
    SystemVoltage.V12 -> "12"
    SystemVoltage.V24 -> "24"
    SystemVoltage.V36 -> "36"
    SystemVoltage.V48 -> "48"
}

/**
 * Uses two decimals by default; for example f(14.4f) gives "14.40", and Locale.US keeps a locale
 * comma from splitting a field.
 */
private fun f(value: Float, decimals: Int = 2): String = formatDecimalInput(value, decimals)

/** Writes the whole battery config to the device in one "$CFG,SET_BAT,..." line. */
fun sendCustomBatteryParameters(config: BatteryConfig, onSendCommand: (String) -> Unit) {
    // TYPE is the enum ordinal, so reordering BatteryType changes the numbers sent. TC uses three
    // decimals, and the durations, period and delay fields are sent as plain integers.
    val command = "\$CFG,SET_BAT" +
        ",TYPE=${config.batteryType.ordinal}" +
        ",SV=${systemVoltageCode(config.systemVoltage)}" +
        ",NV=${f(config.nominalVoltage)}" +
        ",FCV=${f(config.fastChargeVoltage)}" +
        ",ABS=${config.absorptionDuration}" +
        ",FLV=${f(config.floatChargeVoltage)}" +
        ",FRV=${f(config.fastReturnVoltage)}" +
        ",BSV=${f(config.bulkChargeStartVoltage)}" +
        ",FULL=${f(config.fullChargeVoltage)}" +
        ",OVP=${f(config.overVoltageProtection)}" +
        ",OVR=${f(config.overVoltageReturn)}" +
        ",LVD=${f(config.lowVoltageDisconnect)}" +
        ",LVR=${f(config.lowVoltageReturn)}" +
        ",EQV=${f(config.equalizationVoltage)}" +
        ",EQD=${config.equalizationDuration}" +
        ",EQP=${config.equalizationPeriod}" +
        ",TC=${f(config.temperatureCompensation, 3)}" +
        ",SSD=${config.stateSwitchDelay}" +
        ",PTC=${f(config.prechargeThresholdCurrent)}" +
        ",MCC=${f(config.maxChargeCurrent)}"
    onSendCommand(command)
}

/** The "$CFG,SET_LOAD,..." line that writes [load]'s settings (4 timer segments, missing ones off). */
fun generateLoadConfigCommand(load: LoadData): String {
    // The device numbers the modes 1 to 3 in this order, which is independent of the LoadMode
    // declaration order.
    val mode = when (load.mode) {
        LoadMode.MANUAL -> 1
        LoadMode.AUTO -> 2
        LoadMode.SEGMENT_TIMER -> 3
    }
    // Appending four defaults and then taking four pads a short list and truncates a long one.
    // Each segment becomes enabled:HHMM:minutes, so a segment switched on at 6:05 for 90 minutes
    // gives "1:0605:90", and SEGS holds twelve colon-separated values.
    val segments = (load.timerSegments + List(4) { TimerSegment() }).take(4).joinToString(":") { s ->
        "${if (s.enabled) 1 else 0}:" + String.format(Locale.US, "%02d%02d", s.startHour, s.startMinute) + ":${s.durationMinutes}"
    }
    // Delays and temperatures are sent as plain integers, voltages and the overcurrent use two
    // decimals, and PROT is 1 or 0.
    return "\$CFG,SET_LOAD" +
        ",MODE=$mode" +
        ",ON=${f(load.autoOnVoltage)}" +
        ",OFF=${f(load.autoOffVoltage)}" +
        ",DLY=${load.autoVoltageDelay}" +
        ",PROT=${if (load.protectionEnabled) 1 else 0}" +
        ",LVD=${f(load.protectionLowVoltage)}" +
        ",LVR=${f(load.protectionLowReturn)}" +
        ",LVDLY=${load.protectionLowDelayMs}" +
        ",ULV=${f(load.protectionUltraLowStandby)}" +
        ",OC=${f(load.protectionOvercurrent)}" +
        ",OCDLY=${load.protectionOvercurrentDelayMs}" +
        ",OT=${load.protectionOverheat}" +
        ",OTR=${load.protectionOverheatRecovery}" +
        ",SEGS=$segments"
}
