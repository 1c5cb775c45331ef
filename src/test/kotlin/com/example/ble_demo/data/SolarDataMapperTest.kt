/*
 * Calls SolarDataMapper's conversions directly: mapping a Bluetooth packet onto the previously
 * stored controller state, and the text and number parsers it uses for status, system voltage,
 * timer segments and times. The main rule checked is merge, not replace. Live readings always come
 * from the packet. Battery and load settings are rebuilt only when the packet's
 * batteryConfigReceived or loadConfigReceived flag is set; otherwise they are carried over from
 * the stored state.
 */
package com.example.ble_demo.data

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TimerSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric: the mapper logs through android.util.Log. */
@RunWith(RobolectricTestRunner::class)
class SolarDataMapperTest {
    /**
     * The stored state holds non-default settings (GEL, 14.1 V fast charge, AUTO load at 12.9 V,
     * overheat 70), so a test can tell whether they were kept or overwritten.
     */
    private val stored = SolarControllerData().let {
        it.copy(
            battery = it.battery.copy(type = BatteryType.GEL, config = BatteryConfig(fastChargeVoltage = 14.1f)),
            load = LoadData(mode = LoadMode.AUTO, autoOnVoltage = 12.9f, protectionOverheat = 70)
        )
    }

    @Test fun statusOnlyPacketKeepsStoredConfigAndLoadSettings() {
        val status = BluetoothSolarData(batteryVoltage = 12.6f, batterySoc = 80, loadVoltage = 12.5f, loadStatus = "on")
        val mapped = SolarDataMapper.mapToControllerData(status, stored)
        assertTrue(mapped.isConnected)
        assertEquals(12.6f, mapped.battery.voltage)
        assertEquals(80, mapped.battery.capacity)
        assertEquals(BatteryType.GEL, mapped.battery.type)
        assertEquals(14.1f, mapped.battery.config.fastChargeVoltage)
        assertEquals(LoadMode.AUTO, mapped.load.mode)
        assertEquals(12.9f, mapped.load.autoOnVoltage)
        assertEquals(70, mapped.load.protectionOverheat)
        // Load status text is matched without regard to case: "on" here and "OFF" in the config
        // test.
        assertTrue(mapped.load.isOn)
        assertEquals(12.5f, mapped.load.voltage)
    }

    @Test fun configPacketsRebuildBatteryAndLoadSettings() {
        val cfg = BluetoothSolarData(
            batteryConfigReceived = true, batteryType = 4, batteryConfiguredSystemVoltage = "24",
            batteryFastChargeVoltage = 28.8f, batteryNominalVoltage = 25.6f,
            loadConfigReceived = true, loadControlMode = 3, loadAutoOnVoltage = 26f,
            loadOverTemperatureThreshold = 75.6f, loadStatus = "OFF"
        )
        val mapped = SolarDataMapper.mapToControllerData(cfg, stored)
        // Type code 4 maps to LIFEPO4, and a nominal 25.6 V on a 24 V system yields S8.
        assertEquals(BatteryType.LIFEPO4, mapped.battery.type)
        assertEquals(SystemVoltage.V24, mapped.battery.systemVoltage)
        assertEquals(28.8f, mapped.battery.config.fastChargeVoltage)
        assertEquals(Lithium24VSeries.S8, mapped.battery.config.lithium24VSeries)
        assertEquals(LoadMode.SEGMENT_TIMER, mapped.load.mode)
        assertEquals(26f, mapped.load.autoOnVoltage)
        // The 75.6 threshold becomes 75: the fraction is dropped, not rounded.
        assertEquals(75, mapped.load.protectionOverheat)
        assertFalse(mapped.load.isOn)
        // unknown control codes are manual, unknown type codes sealed
        val odd = SolarDataMapper.mapToControllerData(cfg.copy(loadControlMode = 9, batteryType = 42), stored)
        assertEquals(LoadMode.MANUAL, odd.load.mode)
        assertEquals(BatteryType.SEALED, odd.battery.type)
    }

    @Test fun lithium24VSeriesIsInferredFromTypeNominalAndVoltage() {
        // Maps a packet that carries only the battery configuration and returns the inferred
        // series count; dv is the detected system voltage, which is consulted when the configured
        // one is AUTO.
        fun series(type: Int, nominal: Float, sv: String, dv: String = "") = SolarDataMapper.mapToControllerData(
            BluetoothSolarData(batteryConfigReceived = true, batteryType = type, batteryNominalVoltage = nominal,
                batteryConfiguredSystemVoltage = sv, batteryDetectedVoltage = dv), stored
        ).battery.config.lithium24VSeries
        // The expected counts match the nominal voltage divided by 3.7 for type 2 (22.2 / 3.7 = 6,
        // 25.9 / 3.7 = 7) and by 3.2 for type 4 (22.4 / 3.2 = 7).
        assertEquals(Lithium24VSeries.S6, series(2, 22.2f, "24"))
        assertEquals(Lithium24VSeries.S7, series(2, 25.9f, "24"))
        assertEquals(Lithium24VSeries.S7, series(4, 22.4f, "24"))
        assertEquals(Lithium24VSeries.S7, series(4, 22.4f, "AUTO", dv = "24"))
        // When neither the configured voltage nor, under AUTO, the detected one is 24, the test
        // expects S8 whatever the nominal voltage.
        assertEquals(Lithium24VSeries.S8, series(4, 22.4f, "AUTO", dv = "12"))
        assertEquals(Lithium24VSeries.S8, series(4, 11.0f, "12"))
    }

    @Test fun batteryStatusAliasesAndUnknownText() {
        // Status text is matched without regard to case and through short aliases; unrecognised
        // text falls back to NORMAL rather than failing.
        assertEquals(BatteryStatus.OVERVOLTAGE, SolarDataMapper.convertBatteryStatus("ovp"))
        assertEquals(BatteryStatus.OVERVOLTAGE, SolarDataMapper.convertBatteryStatus("OVERVOLT"))
        assertEquals(BatteryStatus.UNDERVOLTAGE, SolarDataMapper.convertBatteryStatus("UVP"))
        assertEquals(BatteryStatus.DISCONNECT, SolarDataMapper.convertBatteryStatus("Disconnected"))
        assertEquals(BatteryStatus.NORMAL, SolarDataMapper.convertBatteryStatus("weird"))
    }

    @Test fun configuredActiveAndDetectedVoltages() {
        // The configured voltage is trimmed and may carry a V suffix in either case; a value with
        // no matching SystemVoltage, such as 60, becomes AUTO.
        assertEquals(SystemVoltage.V48, SolarDataMapper.convertConfiguredSystemVoltage(" 48v "))
        assertEquals(SystemVoltage.AUTO, SolarDataMapper.convertConfiguredSystemVoltage("60"))
        // For the active voltage, a bare A means AUTO, and an A or AUTO prefix before a number
        // yields that number's voltage. Unreadable text keeps the current value passed in.
        assertEquals(SystemVoltage.AUTO, SolarDataMapper.convertActiveSystemVoltage("A", SystemVoltage.V12))
        assertEquals(SystemVoltage.V24, SolarDataMapper.convertActiveSystemVoltage("a24", SystemVoltage.V12))
        assertEquals(SystemVoltage.V12, SolarDataMapper.convertActiveSystemVoltage("AUTO12V", SystemVoltage.V24))
        assertEquals(SystemVoltage.V36, SolarDataMapper.convertActiveSystemVoltage("??", SystemVoltage.V36))
        // The detected voltage accepts surrounding spaces but no unit, so "24V" becomes AUTO here,
        // unlike in the configured parser.
        assertEquals(SystemVoltage.V24, SolarDataMapper.convertDetectedVoltage(" 24 "))
        assertEquals(SystemVoltage.AUTO, SolarDataMapper.convertDetectedVoltage("24V"))
    }

    @Test fun timerSegmentsFromSegmentFieldsOrLegacyTimer() {
        val current = List(4) { TimerSegment(true, 1, 2, 3) }
        val segs = BluetoothSolarData(loadTimerSeg1Enabled = true, loadTimerSeg1Start = "18:30", loadTimerSeg1Duration = 240,
            loadTimerSeg2Start = "07:00", loadTimerSeg2Duration = 60, loadTimerEnabled = true, loadTimerOnTime = "01:00")
        // Once any per-segment field is present, segments are built from those fields alone.
        // loadTimerSeg1 lands at index 1. Index 0 and the disabled segment 2 are all zeros,
        // despite segment 2's start and duration. Nothing of current survives, and the legacy
        // timer fields are ignored.
        assertEquals(
            listOf(TimerSegment(false, 0, 0, 0), TimerSegment(true, 18, 30, 240), TimerSegment(false, 0, 0, 0), TimerSegment(false, 0, 0, 0)),
            SolarDataMapper.convertTimerSegments(segs, current)
        )
        val legacy = BluetoothSolarData(loadTimerEnabled = true, loadTimerOnTime = "22:00", loadTimerOffTime = "06:00")
        // The legacy on/off pair fills segment 0: 22:00 to 06:00 wraps past midnight, so 2 + 6
        // hours gives 480 minutes.
        assertEquals(TimerSegment(true, 22, 0, 480), SolarDataMapper.convertTimerSegments(legacy, current)[0])
        // With no timer fields at all, the current segments come back unchanged.
        assertEquals(current, SolarDataMapper.convertTimerSegments(BluetoothSolarData(), current))
        // Out-of-range parts are clamped to 23 and 59, text with three parts is rejected as 0 to
        // 0, and equal start and end times give a zero duration, not a full day.
        assertEquals(23 to 59, SolarDataMapper.parseTimeString("25:70"))
        assertEquals(0 to 0, SolarDataMapper.parseTimeString("08:30:00"))
        assertEquals(0, SolarDataMapper.calculateDurationMinutes(7, 0, 7, 0))
    }

    @Test fun chargingNeedsEnabledOutputAndAStateOrCurrent() {
        // Maps a packet onto the stored state and reads only whether the battery counts as
        // charging.
        fun charging(d: BluetoothSolarData) = SolarDataMapper.mapToControllerData(d, stored).battery.isCharging
        // In the IDLE state the current decides: 0.05 A lies below the threshold and 0.3 A above
        // it. A charging state such as lowercase float counts on its own. A charge protection
        // status or disabled charging overrides a BULK state.
        assertFalse(charging(BluetoothSolarData(chargeState = "IDLE", chargeCurrent = 0.05f)))
        assertTrue(charging(BluetoothSolarData(chargeState = "IDLE", chargeCurrent = 0.3f)))
        assertTrue(charging(BluetoothSolarData(chargeState = "float")))
        assertFalse(charging(BluetoothSolarData(chargeState = "BULK", protectionStatus = "chg_ovp")))
        assertFalse(charging(BluetoothSolarData(chargeState = "BULK", chargeEnabled = false)))
    }

    @Test fun deviceInfoIsKeptUntilAnIdentityFieldIsKnown() {
        // An empty packet keeps the stored device info. Any identity field, such as the product
        // model, rebuilds it, with 未知 for the versions that weren't received.
        assertEquals(stored.deviceInfo, SolarDataMapper.mapToControllerData(BluetoothSolarData(), stored).deviceInfo)
        val info = SolarDataMapper.mapToControllerData(BluetoothSolarData(productModel = "BSC201P"), stored).deviceInfo
        assertEquals("BSC201P", info.productModel)
        assertEquals("未知", info.softwareVersion)
    }
}
