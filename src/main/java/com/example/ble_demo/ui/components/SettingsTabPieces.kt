/*
 * Gathers small settings-tab composables: a bottom bar that forwards the tab's shared states to
 * SettingsTabButtons, a footer spacer, and preview bodies that render the tab or single pages on
 * SampleData. The surface holds no state of its own. It only passes the MutableState and
 * MutableIntState holders through, so writes made by the buttons land in SettingsTab's own states.
 * The page previews pass empty lambdas, so nothing they show can send a command or keep an edit.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

/**
 * The settings tab's bottom bar (read / write buttons of the selected page). The states are
 * SettingsTab's: the last written lithium series and battery type, the pending dialog data.
 */
@Composable
fun SettingsTabSurface(
    onSendCommand: (String) -> Unit,
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    selectedTab: MutableIntState,
    lastWrittenBatterySeries: MutableState<Lithium24VSeries>,
    lastWrittenBatteryType: MutableState<BatteryType>,
    pendingBatteryType: MutableState<BatteryType?>,
    pendingLoadData: MutableState<LoadData?>,
    showDialog: MutableState<Boolean>
) {
    // Three states are renamed on the way through: pendingBatteryType becomes
    // oldBatteryTypeForDialog, pendingLoadData becomes recommendedLoadParams and showDialog
    // becomes showLoadSyncDialog. Keep this mapping in mind when tracing dialog state between the
    // two functions.
    SettingsTabButtons(
        onSendCommand = onSendCommand,
        controllerData = controllerData,
        bluetoothData = bluetoothData,
        selectedTabIndex = selectedTab,
        lastWrittenBatterySeries = lastWrittenBatterySeries,
        lastWrittenBatteryType = lastWrittenBatteryType,
        oldBatteryTypeForDialog = pendingBatteryType,
        recommendedLoadParams = pendingLoadData,
        showLoadSyncDialog = showDialog
    )
}

/** Room at the end of the settings list. */
@Composable
fun SettingsTabFooter() {
    // A fixed 16 dp gap, the same as the previews' list padding, so the last settings item does
    // not end flush with the list's end.
    Spacer(modifier = Modifier.height(16.dp))
}

/** The settings tab on the sample data. */
@Composable
fun SettingsTabPreviewContent() {
    ComposableSingletonsSettingsHelpers.settingsTabPreview()
}

/** The settings tab on the sample data, opened on its battery page (its first page). */
@Composable
fun SettingsTabBatteryPreviewContent() {
    // Both sample objects are fetched anew on each recomposition, because nothing here remembers
    // them.
    val controllerData = SampleData.sampleControllerData()
    val bluetoothData = SampleData.sampleBluetoothData()
    // The modifier order is fillMaxSize, then background, then padding. This paints the page brush
    // under the 16 dp inset as well, so the inset is not left unpainted.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(appPageBackgroundBrush).padding(16.dp)
    ) {
        item {
            // Only AUTO, V12 and V24 are offered as system voltages, and language is fixed to zh,
            // so the preview shows the Chinese labels. The empty lambdas discard every edit and
            // command.
            BatteryParamsItem(
                controllerData = controllerData,
                bluetoothData = bluetoothData,
                systemVoltages = listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24),
                language = "zh",
                onBatteryDataChange = {},
                onSendCommand = {}
            )
        }
    }
}

/** The settings tab's load page on the sample data. */
@Composable
fun SettingsTabLoadPreviewContent() {
    val controllerData = SampleData.sampleControllerData()
    val bluetoothData = SampleData.sampleBluetoothData()
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(appPageBackgroundBrush).padding(16.dp)
    ) {
        item {
            // Same layout as the battery preview. Here too, edits and commands go to empty lambdas
            // and the language is fixed to zh.
            LoadParamsItem(
                bluetoothData = bluetoothData,
                controllerData = controllerData,
                onLoadDataChange = {},
                onSendCommand = {},
                language = "zh"
            )
        }
    }
}

/** The settings tab on the sample data with a dark color scheme. */
@Composable
fun SettingsTabDarkPreviewContent() {
    // MaterialTheme with darkColorScheme() replaces only the colour scheme. Children reading
    // MaterialTheme.colorScheme get the dark values, while typography and shapes stay as
    // inherited.
    MaterialTheme(colorScheme = darkColorScheme()) {
        ComposableSingletonsSettingsHelpers.settingsTabDarkPreview()
    }
}

/** The battery settings section alone on the sample data. */
@Composable
fun BatterySettingsSectionPreviewContent() {
    ComposableSingletonsSettingsHelpers.batterySettingsSectionPreview()
}
