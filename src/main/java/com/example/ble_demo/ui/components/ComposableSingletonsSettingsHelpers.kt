/*
 * Holds composable lambdas as vals of one object, so each lambda is created once and reused
 * wherever it is passed. Two of them draw settings section headers through SettingsSectionHeader.
 * Two build a full-size SettingsTab from SampleData with empty callbacks. The battery lambda takes
 * a LazyItemScope receiver so that batterySettingsSectionPreview can hand it straight to a
 * LazyColumn item.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

/** Shared composable content used by the settings helpers and their previews. */
object ComposableSingletonsSettingsHelpers {

    /**
     * Draws a section header with a fixed Chinese title and the icon name "brush".
     */
    internal val brandColorSectionHeader: @Composable () -> Unit = {
        SettingsSectionHeader(title = "品牌色定制", iconName = "brush")
    }

    /**
     * Same header pattern, with the icon name "globe".
     */
    internal val languageSectionHeader: @Composable () -> Unit = {
        SettingsSectionHeader(title = "语言", iconName = "globe")
    }

    /**
     * Same as settingsTabDarkPreview: sample data, languageCode "zh" and no-op callbacks, so
     * interacting with the tab does nothing.
     */
    internal val settingsTabPreview: @Composable () -> Unit = {
        val controllerData = SampleData.sampleControllerData()
        val btData = SampleData.sampleBluetoothData()
        SettingsTab(
            controllerData = controllerData,
            bluetoothData = btData,
            language = "zh",
            onBatteryDataChange = {},
            onLoadDataChange = {},
            onUsbDataChange = {},
            onSendCommand = {},
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * Passes the same arguments as settingsTabPreview. It sets no theme itself, so it looks
     * different only if the caller supplies a different theme.
     */
    internal val settingsTabDarkPreview: @Composable () -> Unit = {
        val controllerData = SampleData.sampleControllerData()
        val btData = SampleData.sampleBluetoothData()
        SettingsTab(
            controllerData = controllerData,
            bluetoothData = btData,
            language = "zh",
            onBatteryDataChange = {},
            onLoadDataChange = {},
            onUsbDataChange = {},
            onSendCommand = {},
            modifier = Modifier.fillMaxSize()
        )
    }

    /**
     * Draws BatterySettings from sample battery and Bluetooth data. It offers AUTO, V12 and V24 as
     * allowed voltages and uses regType 0. The three setters do nothing, so changing a control
     * leaves the preview unchanged.
     */
    internal val batterySettingsPreviewItem: @Composable LazyItemScope.() -> Unit = {
        BatterySettings(
            battery = SampleData.sampleControllerData().battery,
            btData = SampleData.sampleBluetoothData(),
            allowedVoltages = listOf<SystemVoltage>(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24),
            regType = 0,
            onSetControlMode = {},
            onSetBatteryType = {},
            onSetChargeVoltage = {},
            languageCode = "zh"
        )
    }

    /**
     * Because background comes before padding, the brush fills the whole area, including the 16 dp
     * inset around the item.
     */
    internal val batterySettingsSectionPreview: @Composable () -> Unit = {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(appPageBackgroundBrush).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Passed as the item content, which is why batterySettingsPreviewItem takes a
            // LazyItemScope receiver.
            item(content = batterySettingsPreviewItem)
        }
    }
}
