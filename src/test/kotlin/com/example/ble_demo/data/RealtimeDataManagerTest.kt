/*
 * Feeds RealtimeDataManager four readings and checks the latest point, the most recent slice, the
 * running statistics, the time-range filter and clearing. The statistics are read from the
 * manager's statistics flow right after the adds, so by then they must already reflect every
 * point. clearData must empty the point list and reset the statistics to a default
 * RealtimeStatistics.
 */
package com.example.ble_demo.data

import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.TemperatureData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeDataManagerTest {
    /**
     * Builds a reading that sets only the five fields the statistics read; everything else keeps
     * SolarControllerData's defaults.
     */
    private fun point(solar: Float, battery: Float, load: Float, temp: Float, connected: Boolean) = SolarControllerData(
        isConnected = connected, battery = BatteryData(voltage = battery), solarPanel = SolarPanelData(power = solar),
        load = LoadData(power = load), temperature = TemperatureData(internal = temp)
    )

    @Test fun pointsAndStatistics() {
        val manager = RealtimeDataManager()
        assertNull(manager.getLatestDataPoint())
        manager.addDataPoint(point(100f, 12f, 10f, 20f, true))
        manager.addDataPoint(point(50f, 13f, 30f, 30f, true))
        manager.addDataPoint(point(0f, 14f, 20f, 40f, true))
        manager.addDataPoint(point(10f, 11f, 0f, 10f, false))
        assertEquals(4, manager.getDataPointCount())
        assertEquals(11f, manager.getLatestDataPoint()!!.battery.voltage)
        // Oldest first: the last two voltages added are 14 and then 11.
        assertEquals(listOf(14f, 11f), manager.getRecentDataPoints(2).map { it.battery.voltage })
        val s = manager.statistics.value
        assertEquals(4, s.totalDataPoints)
        // Solar 100, 50, 0 and 10 give a max of 100, a min of 0 and a mean of 160 / 4 = 40.
        // Battery 12, 13, 14 and 11 average 12.5, and load peaks at 30. Temperatures average 100 /
        // 4 = 25, and three of four points connected gives 75 %.
        assertEquals(100f, s.maxSolarPower)
        assertEquals(0f, s.minSolarPower)
        assertEquals(40f, s.avgSolarPower)
        assertEquals(12.5f, s.avgBatteryVoltage)
        assertEquals(30f, s.maxLoadPower)
        assertEquals(25f, s.avgTemperature)
        assertEquals(75f, s.connectedTimePercentage)

        val now = System.currentTimeMillis()
        // The points were made moments before, so a window of a minute either side of now holds
        // all four; a range whose start lies after its end holds none.
        assertEquals(4, manager.getDataPointsInRange(now - 60_000, now + 60_000).size)
        assertEquals(0, manager.getDataPointsInRange(now + 60_000, now - 60_000).size)
        manager.clearData()
        assertEquals(0, manager.realtimeDataPoints.value.size)
        assertEquals(RealtimeStatistics(), manager.statistics.value)
    }
}
