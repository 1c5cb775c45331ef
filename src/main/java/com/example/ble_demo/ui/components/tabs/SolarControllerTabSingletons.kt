/*
 * Each button label is a composable lambda stored once in an object, so callers that pass it as a
 * RowScope content slot get the same instance every time. Nothing here reads state, so the labels
 * never change.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared button label contents for the solar controller tab: battery types and time actions.
internal object SolarControllerTabSingletons {
    /**
     * The four battery-type labels use 10 sp text, smaller than the time-action labels, likely so
     * their longer names fit narrower buttons.
     */
    internal val sealedLeadAcidLabel: @Composable (RowScope.() -> Unit) = { Text("密封铅酸", fontSize = 10.sp) }
    internal val gelBatteryLabel: @Composable (RowScope.() -> Unit) = { Text("胶体电池", fontSize = 10.sp) }
    internal val lithiumBatteryLabel: @Composable (RowScope.() -> Unit) = { Text("锂电池", fontSize = 10.sp) }
    internal val floodedLeadAcidLabel: @Composable (RowScope.() -> Unit) = { Text("开口铅酸", fontSize = 10.sp) }
    /**
     * The time-action labels from here down use 12 sp.
     */
    internal val readTimeLabel: @Composable (RowScope.() -> Unit) = { Text("读取时间", fontSize = 12.sp) }
    internal val syncTimeLabel: @Composable (RowScope.() -> Unit) = { Text("同步时间", fontSize = 12.sp) }
    internal val setCurrentTimeLabel: @Composable (RowScope.() -> Unit) = { Text("设置当前时间", fontSize = 12.sp) }
    internal val timeStatusLabel: @Composable (RowScope.() -> Unit) = { Text("时间状态", fontSize = 12.sp) }
    internal val testTimeSyncLabel: @Composable (RowScope.() -> Unit) = { Text("测试时间同步", fontSize = 12.sp) }
}
