/*
 * Renders the battery settings panel without holding battery settings of its own. Every edit
 * builds a new BatteryData with copy and hands it up through onBatteryDataChange, so the screen
 * changes only when the caller passes the new data back. Choosing a voltage, a 24V lithium series
 * or a battery type rebuilds the config through buildPresetConfigForUi. That call gets the
 * Bluetooth data, the current config and the chosen values. Direct parameter edits instead replace
 * the config as given. The only local state is the dropdown's expanded flag, which the caller can
 * also open by changing a request token that this code then reports as consumed.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * Draws the settings in a fixed order: system voltage, an optional lithium series row for 24V, the
 * type dropdown with its info card, parameters, optional equalization controls, then the charge
 * curve. Language is passed to each string lookup, and is compared with "en" directly in one
 * place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BatterySettingsContent(
    batteryData: BatteryData,
    batteryTypeDropdownExpandRequestToken: Int,
    onBatteryTypeDropdownExpandConsumed: () -> Unit,
    language: String,
    onBatteryDataChange: (BatteryData) -> Unit,
    bluetoothData: BluetoothSolarData,
    onStartEqualization: () -> Unit,
    onStopEqualization: () -> Unit,
    supportedVoltagesForUi: List<SystemVoltage>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = StringResources.getString("systemVoltage", language),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333)
                )
                // Only the four fixed voltages get a label. Any other detected value, such as
                // AUTO, shows a detecting message: the English text when language is exactly "en",
                // and the hard-coded non-English text for every other language.
                val detectedVoltage = batteryData.detectedVoltage
                val detectedVoltageText = when (detectedVoltage) {
                    SystemVoltage.V12 -> "12V"
                    SystemVoltage.V24 -> "24V"
                    SystemVoltage.V36 -> "36V"
                    SystemVoltage.V48 -> "48V"
                    else -> if (language == "en") "Detecting..." else "检测中..."
                }
                Text(
                    text = "${StringResources.getString("detectedVoltage", language)}: $detectedVoltageText",
                    fontSize = 12.sp,
                    color = Color(0xFF666666),
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip is shown per entry in supportedVoltagesForUi, so the caller decides
                // which voltages are offered. A chip is highlighted only when it equals the stored
                // systemVoltage. A click sets the new voltage and rebuilds the config, passing the
                // stored lithium24VSeries so the series choice is carried into the new preset.
                supportedVoltagesForUi.forEach { voltage ->
                    FilterChip(
                        selected = batteryData.systemVoltage == voltage,
                        onClick = {
                            onBatteryDataChange(
                                batteryData.copy(
                                    systemVoltage = voltage,
                                    config = buildPresetConfigForUi(
                                        bluetoothData = bluetoothData,
                                        type = batteryData.type,
                                        systemVoltage = voltage,
                                        currentConfig = batteryData.config,
                                        lithium24VSeries = batteryData.config.lithium24VSeries
                                    )
                                )
                            )
                        },
                        label = { voltageChipLabel(voltage, language) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(0xFF1976D2).copy(alpha = 0.2f),
                            selectedLabelColor = Color(0xFF1976D2)
                        )
                    )
                }
            }
        }

        HorizontalDivider(color = Color(0xFFE0E0E0))
        // Both conditions must hold: the voltage must be 24V, whether chosen directly or chosen as
        // AUTO with 24V detected, and the preset helper must allow a series choice for this type.
        // For example, AUTO with detected V24 shows the row, while V12 hides it even if V24 was
        // detected.
        val shouldShowLithiumSeriesOption =
            (batteryData.systemVoltage == SystemVoltage.V24 ||
                (batteryData.systemVoltage == SystemVoltage.AUTO && batteryData.detectedVoltage == SystemVoltage.V24)) &&
                BatteryConfigPresets.isLithiumSeriesSelectableFor24V(batteryData.type)
        if (shouldShowLithiumSeriesOption) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("batterySeries", language),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF333333)
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val availableSeries =
                        BatteryConfigPresets.getAvailable24VSeries(batteryData.type)
                    // The highlight follows what resolve24VSeries returns for the type and the
                    // stored value, not the stored value itself, so the marked chip matches the
                    // series the presets would use.
                    val selectedSeries = BatteryConfigPresets.resolve24VSeries(
                        batteryData.type,
                        batteryData.config.lithium24VSeries
                    )
                    // A click keeps the stored systemVoltage, which may be AUTO, and rebuilds the
                    // config with the clicked series. Only config changes; type and voltage stay
                    // as they are.
                    availableSeries.forEach { series ->
                        FilterChip(
                            selected = selectedSeries == series,
                            onClick = {
                                onBatteryDataChange(
                                    batteryData.copy(
                                        config = buildPresetConfigForUi(
                                            bluetoothData = bluetoothData,
                                            type = batteryData.type,
                                            systemVoltage = batteryData.systemVoltage,
                                            currentConfig = batteryData.config,
                                            lithium24VSeries = series
                                        )
                                    )
                                )
                            },
                            label = { lithiumSeriesChipLabel(series) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF1976D2).copy(alpha = 0.2f),
                                selectedLabelColor = Color(0xFF1976D2)
                            )
                        )
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFE0E0E0))
        }

        // The open state is kept across recompositions by remember. It is not part of BatteryData,
        // so the caller cannot read it.
        var expanded by remember { mutableStateOf(false) }
        // Opens the battery type dropdown when a new expand request arrives
        LaunchedEffect(batteryTypeDropdownExpandRequestToken) {
            if (batteryTypeDropdownExpandRequestToken > 0) {
                expanded = true
                onBatteryTypeDropdownExpandConsumed()
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = StringResources.getString("batteryType", language),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )

            // Tapping the anchor flips the menu between open and closed. Dismissing the menu or
            // picking an item sets the flag to false explicitly.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp)
            ) {
                // The field only displays the current type's name, so typed input is ignored.
                // menuAnchor ties the dropdown's position to this field.
                OutlinedTextField(
                    value = getBatteryTypeDisplayName(batteryData.type, language),
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    textStyle = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1976D2)
                    )
                )

                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Lists every BatteryType in enum order, with the current type drawn bold and
                    // blue. A click closes the menu first, then sends the new type together with a
                    // config rebuilt for it, keeping the current voltage and stored series.
                    BatteryType.values().forEach { type ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = getBatteryTypeDisplayName(type, language),
                                    fontSize = 16.sp,
                                    fontWeight = if (type == batteryData.type) FontWeight.Bold else FontWeight.Normal,
                                    color = if (type == batteryData.type) Color(0xFF1976D2) else Color.Black
                                )
                            },
                            onClick = {
                                expanded = false
                                onBatteryDataChange(
                                    batteryData.copy(
                                        type = type,
                                        config = buildPresetConfigForUi(
                                            bluetoothData = bluetoothData,
                                            type = type,
                                            systemVoltage = batteryData.systemVoltage,
                                            currentConfig = batteryData.config,
                                            lithium24VSeries = batteryData.config.lithium24VSeries
                                        )
                                    )
                                )
                            }
                        )
                    }
                }
            }
        }

        BatteryTypeInfoCard(
            batteryType = batteryData.type,
            language = language
        )

        HorizontalDivider(color = Color(0xFFE0E0E0))
        // Edits made here replace the config exactly as the section returns it, with no preset
        // rebuild, so type and voltage are left unchanged.
        BatteryParametersSection(
            type = batteryData.type,
            config = batteryData.config,
            onConfigChange = { newConfig ->
                onBatteryDataChange(
                    batteryData.copy(config = newConfig)
                )
            },
            onNameChange = { },
            language = language
        )

        HorizontalDivider(color = Color(0xFFE0E0E0))
        // The divider sits inside the check, so types without equalization do not get two dividers
        // in a row. Start and stop are passed straight through to the caller.
        if (supportsEqualization(batteryData.type)) {
            EqualizationControlButton(
                bluetoothData = bluetoothData,
                language = language,
                onStart = onStartEqualization,
                onStop = onStopEqualization
            )
            HorizontalDivider(color = Color(0xFFE0E0E0))
        }

        // Gets the current config on every recomposition, so the curve reflects the latest preset
        // or manual edit once the caller passes the updated data back.
        TheoreticalChargeCurveCard(
            config = batteryData.config,
            language = language
        )
    }
}
