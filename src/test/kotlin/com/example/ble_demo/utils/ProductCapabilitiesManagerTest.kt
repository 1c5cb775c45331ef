/*
 * Checks how ProductCapabilitiesManager resolves a model string into capabilities: a listed model,
 * unlisted names decided by suffix and digits, lowercase input, null and unmatched names, and the
 * order of voltages offered to the UI.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductCapabilitiesManagerTest {
    @Test fun capabilitiesByModel() {
        val known = ProductCapabilitiesManager.getCapabilities("BSC301M")
        assertTrue(known.isMppt)
        assertEquals(30f, known.maxCurrentA)
        assertEquals("BSC301M (MPPT 30A)", known.displayName)
        // not in the table: the suffix decides, the series digits the current
        val pwm40 = ProductCapabilitiesManager.getCapabilities("BSC401p")
        assertFalse(pwm40.isMppt)
        assertEquals(40f, pwm40.maxCurrentA)
        // The model is kept exactly as given, lowercase included, while its trailing m still marks
        // it as MPPT.
        assertEquals("bsc201m", ProductCapabilitiesManager.getCapabilities("bsc201m").model)
        assertTrue(ProductCapabilitiesManager.getCapabilities("bsc201m").isMppt)
        assertEquals("UNKNOWN", ProductCapabilitiesManager.getCapabilities(null).model)
        assertEquals("UNKNOWN", ProductCapabilitiesManager.getCapabilities("XYZ").model)
        // The supported set is passed out of order, and the UI list must come back with AUTO first
        // and then rising voltages.
        assertEquals(
            listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24, SystemVoltage.V48),
            ProductCapabilitiesManager.getSupportedVoltagesForUi(known.copy(supportedVoltages = setOf(SystemVoltage.V48, SystemVoltage.V12, SystemVoltage.V24)))
        )
    }
}
