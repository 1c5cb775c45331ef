/*
 * Checks the two preset tables against fixed numbers. The first test has
 * BatteryConfigPresets.getPresetConfig scale battery presets by system voltage and 24 V lithium
 * series. The second has LoadParamPresets.getAutoDefaults derive load thresholds from the battery
 * preset of the same type and voltage.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage
import org.junit.Assert.assertEquals
import org.junit.Test

class PresetsTest {
    @Test fun batteryPresetsScaleBySystemVoltageAndSeries() {
        val agm24 = BatteryConfigPresets.getPresetConfig(BatteryType.AGM, SystemVoltage.V24)
        assertEquals(29.4f, agm24.fastChargeVoltage, 0.001f)
        assertEquals(Lithium24VSeries.S8, agm24.lithium24VSeries)
        val lfp24 = BatteryConfigPresets.getPresetConfig(BatteryType.LIFEPO4, SystemVoltage.V24, Lithium24VSeries.S8)
        assertEquals(29.2f, lfp24.fastChargeVoltage, 0.001f)
        assertEquals(20.0f, lfp24.lowVoltageDisconnect, 0.001f)
        assertEquals(0f, lfp24.temperatureCompensation)
        // LITHIUM doesn't allow S8: falls back to its first series, S6
        assertEquals(Lithium24VSeries.S6, BatteryConfigPresets.getPresetConfig(BatteryType.LITHIUM, SystemVoltage.V24).lithium24VSeries)
        val flooded36 = BatteryConfigPresets.getPresetConfig(BatteryType.FLOODED, SystemVoltage.V36)
        val flooded12 = BatteryConfigPresets.getPresetConfig(BatteryType.FLOODED, SystemVoltage.V12)
        // At V36 the charge voltages come out at three times the V12 values, while durations such
        // as absorption stay the same.
        assertEquals(flooded12.fastChargeVoltage * 3, flooded36.fastChargeVoltage, 0.001f)
        assertEquals(flooded12.absorptionDuration, flooded36.absorptionDuration)
        val auto = BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.AUTO)
        // With AUTO, getPresetConfig must give the 12 V preset with only systemVoltage changed to
        // AUTO, because equality here spans every other field as well.
        assertEquals(BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.V12).copy(systemVoltage = SystemVoltage.AUTO), auto)
    }

    @Test fun loadAutoDefaultsFollowTheBatteryPreset() {
        val base = BatteryConfigPresets.getPresetConfig(BatteryType.SEALED, SystemVoltage.V12)
        val d = LoadParamPresets.getAutoDefaults(BatteryType.SEALED, SystemVoltage.V12)
        assertEquals(base.lowVoltageDisconnect, d.protectionLowVoltage, 0.001f)
        assertEquals(base.lowVoltageReturn, d.autoOnVoltage, 0.001f)
        // The auto-off voltage sits halfway between disconnect and return. For example, 10.5 and
        // 12.6 give 11.55, and the 0.051 tolerance still accepts that value rounded to one
        // decimal.
        assertEquals((base.lowVoltageDisconnect + base.lowVoltageReturn) / 2, d.autoOffVoltage, 0.051f)
        assertEquals(base.lowVoltageDisconnect - 2f, d.protectionUltraLowStandby, 0.051f)
        // Without maxCurrent the overcurrent limit comes out as 30, and passing maxCurrent = 20
        // sets it to 20.
        assertEquals(30f, d.protectionOvercurrent)
        assertEquals(20f, LoadParamPresets.getAutoDefaults(BatteryType.SEALED, SystemVoltage.V12, maxCurrent = 20f).protectionOvercurrent)
    }
}
