/*
 * Compose pieces of the load settings page and the load parameter dialog. LoadParamsItem reads
 * controllerData.load and hands it, with shared UI state for the chosen mode and the timer dialog
 * flag, to LoadControlSettingsContent. The sections below keep their input as text and report each
 * parsed edit through onLoadDataChange as a copy of the whole LoadData, so the parent owns the
 * data and unparseable text sends nothing. LoadParamSyncDialog compares current and recommended
 * load data after a battery change, and the LazyListScope helpers each add one row to a caller's
 * list.
 */
package com.example.ble_demo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.utils.LoadParamPresets
import com.example.ble_demo.utils.VoltageUtils
import java.util.Locale

/**
 * The load page of the settings tab: load status and switch, protection, work mode and its
 * settings. The timer segments are edited in a dialog; its confirm hands the segments to
 * onLoadDataChange (the device gets them with the next load write).
 */
@Composable
fun LoadParamsItem(
    bluetoothData: BluetoothSolarData,
    controllerData: SolarControllerData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String
) {
    // Every edit below starts from this snapshot and goes out as loadData.copy(...).
    val loadData = controllerData.load
    // Keyed on the device's mode, so a new mode from the device resets the local selection, while
    // a local pick stays until then.
    val selectedMode = remember(loadData.mode) { mutableStateOf(loadData.mode) }
    // Shared by reference with the content, which can raise it to open the dialog below.
    val showTimingDialog = remember { mutableStateOf(false) }
    // Fed with the configured system voltage, the device's active system voltage and the measured
    // battery voltage; the result is passed on only as effectiveVoltageForDefaults.
    val effectiveVoltage = resolveEffectiveVoltage(
        controllerData.battery.systemVoltage,
        bluetoothData.batteryActiveSystemVoltage,
        controllerData.battery.voltage
    )
    SettingsCard {
        // LoadMode.entries lists every mode in declaration order: MANUAL, AUTO, SEGMENT_TIMER.
        LoadControlSettingsContent(
            data = bluetoothData,
            onSendCommand = onSendCommand,
            batteryData = controllerData.battery,
            loadData = loadData,
            onLoadDataChange = onLoadDataChange,
            language = language,
            effectiveVoltageForDefaults = effectiveVoltage,
            availableLoadModes = LoadMode.entries.toList(),
            selectedMode = selectedMode,
            showTimingDialog = showTimingDialog
        ).Content()
    }
    // Everything remembered inside this block is dropped when the dialog closes, so each opening
    // starts from the current loadData.timerSegments and a cancel discards all edits.
    if (showTimingDialog.value) {
        // The editable copy lives only for the dialog; loadData itself is not changed until
        // confirm.
        val segments = remember {
            mutableStateOf<MutableList<TimerSegment>>(loadData.timerSegments.toMutableStateList())
        }
        // Confirm sends the edited segments as a plain List inside a copy of loadData, then
        // closes; dismiss and cancel only close.
        AlertDialog(
            onDismissRequest = { showTimingDialog.value = false },
            title = { Text(if (language == "en") "Timer Segments" else "定时时段") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Always four rows, matching the four entries of the LoadData default, all
                    // sharing the one segments state.
                    items(4) { index -> TimerSegmentItem(index, segments, language) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onLoadDataChange(loadData.copy(timerSegments = segments.value.toList()))
                    showTimingDialog.value = false
                }) { ConfirmLabel(language) }
            },
            dismissButton = {
                TextButton(onClick = { showTimingDialog.value = false }) { CancelLabel(language) }
            }
        )
    }
}

/** Collapsible battery/system protection settings of the load, with defaults for the battery type. */
@Composable
fun ProtectionParametersSection(
    batteryData: BatteryData,
    loadData: LoadData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    nominalSystemVoltage: SystemVoltage
) {
    // Starts expanded; plain remember, so it resets when the section leaves composition.
    var expanded by remember { mutableStateOf(true) }
    // Recomputed on every recomposition from the battery type, nominal voltage and lithium series,
    // so a change of any of them shows at once.
    val defaults = LoadParamPresets.getAutoDefaults(
        batteryData.type,
        nominalSystemVoltage,
        batteryData.config.lithium24VSeries
    )
    // Fields start from Float or Int toString(): 10.5f shows as "10.5", 11f as "11.0", a delay of
    // 500 as "500".
    val lowVoltage = rememberSyncedText(loadData.protectionLowVoltage.toString())
    val lowReturn = rememberSyncedText(loadData.protectionLowReturn.toString())
    val lowDelay = rememberSyncedText(loadData.protectionLowDelayMs.toString())
    val ultraLow = rememberSyncedText(loadData.protectionUltraLowStandby.toString())
    val overcurrent = rememberSyncedText(loadData.protectionOvercurrent.toString())
    val overcurrentDelay = rememberSyncedText(loadData.protectionOvercurrentDelayMs.toString())
    val overheat = rememberSyncedText(loadData.protectionOverheat.toString())
    val overheatRecovery = rememberSyncedText(loadData.protectionOverheatRecovery.toString())
    // The text states sit above AnimatedVisibility, so typed text survives collapsing and
    // expanding.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The whole header row is the click target for collapsing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (language == "en") "Load Protection" else "负载保护参数",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                tint = Color(0xFF666666)
            )
        }
        AnimatedVisibility(visible = expanded) {
            // The returned block is run inside the animated container with the text states and
            // defaults built above.
            ProtectionParametersSectionContent(
                language = language,
                onLoadDataChange = onLoadDataChange,
                loadData = loadData,
                defaults = defaults,
                batteryTypeName = getBatteryTypeDisplayName(batteryData.type, language),
                voltageText = VoltageUtils.voltageToString(nominalSystemVoltage),
                protectionLowVoltage = lowVoltage,
                protectionLowReturn = lowReturn,
                protectionLowDelay = lowDelay,
                protectionUltraLowStandby = ultraLow,
                protectionOvercurrent = overcurrent,
                protectionOvercurrentDelay = overcurrentDelay,
                protectionOverheat = overheat,
                protectionOverheatRecovery = overheatRecovery
            ).invoke(this)
        }
    }
}

/** Auto mode settings (on/off voltage, delay) with a button that fills in the battery type's values. */
@Composable
fun AutoModeParametersSection(
    batteryData: BatteryData,
    loadData: LoadData,
    onLoadDataChange: (LoadData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    nominalSystemVoltage: SystemVoltage
) {
    // Each field keeps what was typed; only text that parses is written into loadData.
    val onVoltage = rememberSyncedText(loadData.autoOnVoltage.toString())
    val offVoltage = rememberSyncedText(loadData.autoOffVoltage.toString())
    val delay = rememberSyncedText(loadData.autoVoltageDelay.toString())
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (language == "en") "Auto Mode" else "自动模式参数",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )
            // The defaults are looked up only on click, and the three values go out in one copy,
            // so a single onLoadDataChange covers them.
            OutlinedButton(
                onClick = {
                    val defaults = LoadParamPresets.getAutoDefaults(
                        batteryData.type,
                        nominalSystemVoltage,
                        batteryData.config.lithium24VSeries
                    )
                    onLoadDataChange(
                        loadData.copy(
                            autoOnVoltage = defaults.autoOnVoltage,
                            autoOffVoltage = defaults.autoOffVoltage,
                            autoVoltageDelay = defaults.autoVoltageDelay
                        )
                    )
                },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF1976D2)),
                border = BorderStroke(1.dp, Color(0xFF1976D2)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // English gets the compact label content, other languages the full one.
                if (language == "en") {
                    with(RecommendedValueCompactContent(language)) { invoke() }
                } else {
                    with(RecommendedValueContent(language)) { invoke() }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Text that does not parse as a Float, such as "" or "1a", updates the field only, so
            // the previous autoOnVoltage stays in loadData.
            ModernLoadInputField(
                label = StringResources.getString("autoOnVoltageLabel", language),
                helperText = ParameterHelp.AUTO_ON_VOLTAGE,
                value = onVoltage.value,
                unit = "V",
                onValueChange = {
                    onVoltage.value = it
                    it.toFloatOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoOnVoltage = v)) }
                },
                modifier = Modifier.weight(1f),
                language = language
            )
            // Same rule for the off voltage.
            ModernLoadInputField(
                label = StringResources.getString("autoOffVoltageLabel", language),
                helperText = ParameterHelp.AUTO_OFF_VOLTAGE,
                value = offVoltage.value,
                unit = "V",
                onValueChange = {
                    offVoltage.value = it
                    it.toFloatOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoOffVoltage = v)) }
                },
                modifier = Modifier.weight(1f),
                language = language
            )
        }
        // The delay must parse as an Int: "1.5" is kept in the field but sends nothing, "200"
        // sends 200.
        ModernLoadInputField(
            label = StringResources.getString("autoVoltageDelayLabel", language),
            helperText = ParameterHelp.AUTO_VOLTAGE_DELAY,
            value = delay.value,
            unit = "MS",
            onValueChange = {
                delay.value = it
                it.toIntOrNull()?.let { v -> onLoadDataChange(loadData.copy(autoVoltageDelay = v)) }
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Number,
            language = language
        )
    }
}

/**
 * index is zero-based and shown one-based: 0 gives "Segment 1" or "时段1".
 */
private fun segmentTitle(index: Int, language: String): String =
    if (language == "en") "Segment ${index + 1}" else "时段${index + 1}"

/** The timer segments, one line each, with an edit button. */
@Composable
fun TimerConfigurationDisplay(
    timerSegments: List<TimerSegment>,
    onTimingClick: () -> Unit,
    language: String
) {
    // A read-only summary; editing happens only through onTimingClick.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (language == "en") "Timer Segments" else "定时时段",
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )
            OutlinedButton(
                onClick = onTimingClick,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                with(TimerEditButtonContent(language)) { invoke() }
            }
        }
        // Iterates the real list, so it shows as many lines as timerSegments holds.
        timerSegments.forEachIndexed { index, segment ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(segmentTitle(index, language), fontSize = 13.sp, color = Color(0xFF666666))
                Text(
                    text = if (segment.enabled) {
                        // Locale.US keeps ASCII digits with zero padding: 7:05 for 30 minutes
                        // shows as "07:05  30 min".
                        String.format(Locale.US, "%02d:%02d", segment.startHour, segment.startMinute) +
                            "  ${segment.durationMinutes}" + if (language == "en") " min" else "分钟"
                    } else {
                        if (language == "en") "Off" else "未启用"
                    },
                    fontSize = 13.sp,
                    color = if (segment.enabled) Color(0xFF333333) else Color(0xFF999999)
                )
            }
        }
    }
}

/**
 * Integer field for a segment value; only parseable input is clamped to range and passed on.
 */
@Composable
private fun SegmentNumberField(
    label: String,
    value: Int,
    range: IntRange,
    modifier: Modifier,
    onValue: (Int) -> Unit
) {
    // The field holds its own text, so partial or out-of-range input stays visible while the
    // clamped value goes out.
    val text = rememberSyncedText(value.toString())
    // With 0..59, typing "75" sends 59, "-5" sends 0, and "" or "-" sends nothing.
    OutlinedTextField(
        value = text.value,
        onValueChange = {
            text.value = it
            it.toIntOrNull()?.let { v -> onValue(v.coerceIn(range)) }
        },
        modifier = modifier,
        label = { Text(label, fontSize = 11.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/** Editor of one timer segment: on/off, start hour and minute, duration in minutes (at most a day). */
@Composable
fun TimerSegmentEditor(
    index: Int,
    timer: TimerSegment,
    language: String,
    onUpdateTimer: (TimerSegment) -> Unit
) {
    // Every change goes out as a copy of timer with one field replaced; the caller holds the
    // segment.
    val en = language == "en"
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F7FA))
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(segmentTitle(index, language), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Switching only flips enabled; the times are kept while a segment is off.
                Switch(
                    checked = timer.enabled,
                    onCheckedChange = { onUpdateTimer(timer.copy(enabled = it)) }
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Hours 0 to 23 and minutes 0 to 59 are clamped before they reach onUpdateTimer.
                SegmentNumberField(if (en) "Hour" else "时", timer.startHour, 0..23, Modifier.weight(1f)) {
                    onUpdateTimer(timer.copy(startHour = it))
                }
                SegmentNumberField(if (en) "Minute" else "分", timer.startMinute, 0..59, Modifier.weight(1f)) {
                    onUpdateTimer(timer.copy(startMinute = it))
                }
                // Duration is clamped to 0..1440, at most one day; its wider weight gives the
                // longer label more room.
                SegmentNumberField(if (en) "Minutes on" else "时长(分钟)", timer.durationMinutes, 0..1440, Modifier.weight(1.3f)) {
                    onUpdateTimer(timer.copy(durationMinutes = it))
                }
            }
        }
    }
}

/** One line of the sync comparison: label, current value -> recommended value. */
@Composable
fun ParameterComparisonRow(label: String, currentValue: String, recommendedValue: String) {
    // The label takes the leftover width, so the values stay together at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only the recommended value is bold and highlighted.
        Text(label, modifier = Modifier.weight(1f), fontSize = 12.sp, color = Color(0xFF666666))
        Text(currentValue, fontSize = 12.sp, color = Color(0xFF333333))
        Text("→", fontSize = 12.sp, color = Color(0xFF999999))
        Text(recommendedValue, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFFE65100))
    }
}

/**
 * Offers the recommended load settings after a battery change (pendingBatteryType is the type
 * written before, currentBatteryType the new one). Confirm applies them; dismiss keeps the current ones.
 */
@Composable
fun LoadParamSyncDialog(
    pendingBatteryType: BatteryType,
    currentBatteryType: BatteryType,
    systemVoltage: SystemVoltage,
    batteryVoltage: Float,
    language: String,
    currentLoadData: LoadData,
    recommendedLoadData: LoadData,
    onConfirmSyncLoadParam: () -> Unit,
    onDismiss: () -> Unit = {}
) {
    // onDismissRequest is onDismiss, so tapping outside or pressing back counts as Keep Current.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (language == "en") "Sync Load Parameters?" else "同步负载参数？") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = if (language == "en") {
                        "The battery settings have changed. Use the load parameters recommended for the new battery?"
                    } else {
                        "电池参数已更改，是否使用新电池推荐的负载参数？"
                    },
                    fontSize = 13.sp
                )
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1))) {
                    // The auto mode lines are compared only when the current load mode is AUTO;
                    // the voltage text comes from the system voltage and the measured battery
                    // voltage.
                    LoadParamSyncComparisonContent(
                        language = language,
                        oldBatteryType = pendingBatteryType,
                        newBatteryType = currentBatteryType,
                        voltageDisplay = getActualVoltageText(systemVoltage, batteryVoltage),
                        currentLoadData = currentLoadData,
                        recommendedLoadData = recommendedLoadData,
                        showAutoModeComparison = currentLoadData.mode == LoadMode.AUTO
                    ).invoke(this)
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirmSyncLoadParam) {
                // Confirm calls onConfirmSyncLoadParam only; applying the recommended data is up
                // to that callback.
                LoadParamSyncUseRecommendedContent(language).invoke(this)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(if (language == "en") "Keep Current" else "保持当前")
            }
        }
    )
}

/** Heading of the load parameter dialog. */
fun LazyListScope.loadProtectionHeadingItem(language: String) {
    // Each helper adds exactly one item to the caller's LazyColumn, so the order of calls sets the
    // order of the rows.
    item {
        Text(
            text = if (language == "en") "Load Protection" else "负载保护参数",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF333333)
        )
    }
}

/** Protection on/off switch of the load parameter dialog. */
fun LazyListScope.protectionEnabledSwitchItem(language: String, protectionEnabled: MutableState<Boolean>) {
    // The switch writes only to the caller's state; nothing is sent from here.
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (language == "en") "Enable Protection" else "启用保护", fontSize = 14.sp)
            Switch(
                checked = protectionEnabled.value,
                onCheckedChange = { protectionEnabled.value = it }
            )
        }
    }
}

/** Divider and heading of the low-voltage group of the load parameter dialog. */
fun LazyListScope.lowVoltageProtectionHeadingItem(language: String) {
    // Divider and heading share one item, so they scroll and recycle together.
    item {
        HorizontalDivider(color = Color(0xFFE0E0E0))
        Text(
            text = if (language == "en") "Low Voltage Protection" else "低压保护",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF333333)
        )
    }
}

/** Low-voltage disconnect field of the load parameter dialog, kept as typed. */
fun LazyListScope.protectionLowVoltageFieldItem(protectionLowVoltage: MutableState<String>) {
    // The raw string is stored unparsed, with a decimal keyboard; parsing is left to whoever reads
    // the state.
    item {
        OutlinedTextField(
            value = protectionLowVoltage.value,
            onValueChange = { protectionLowVoltage.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("低压断开电压 (V)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
    }
}

/** Overheat recovery field of the load parameter dialog, kept as typed. */
fun LazyListScope.protectionOverheatRecoveryFieldItem(protectionOverheatRecovery: MutableState<String>) {
    // A number keyboard, since the overheat values are whole degrees like
    // LoadData.protectionOverheatRecovery.
    item {
        OutlinedTextField(
            value = protectionOverheatRecovery.value,
            onValueChange = { protectionOverheatRecovery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("过热恢复温度 (°C)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
}
