/*
 * Battery settings pieces of the settings tab. BatteryParamsItem ties the page to device data: it
 * refreshes once on entry, fires the done callbacks when a config answer arrives, and hands
 * controllerData.battery to BatterySettingsContent, whose edits go back through
 * onBatteryDataChange so the parent owns the battery data. BatteryParametersSection shows a
 * preset's charge parameters, or for CUSTOM an editable list in which every field reads and writes
 * the config through one shared ForwardingState. BatterySettings is a self-contained variant
 * holding its own copy, and BatteryTypeInfoCard shows the type's text.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * The battery page of the settings tab. Equalization is started and stopped with onStartEqualization /
 * onStopEqualization. requestToken > 0 opens the battery type menu, then onRequestConsumed runs. onRefresh
 * runs once each time the page is shown; onBatteryConfigDone / onLoadConfigDone when bluetoothData
 * carries a fresh $CFG_BAT / $CFG_LOAD answer.
 */
@Composable
fun BatteryParamsItem(
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    systemVoltages: List<SystemVoltage>,
    language: String,
    requestToken: Int = 0,
    onRequestConsumed: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onBatteryDataChange: (BatteryData) -> Unit,
    onSendCommand: (String) -> Unit,
    onBatteryConfigDone: () -> Unit = {},
    onLoadConfigDone: () -> Unit = {},
    onStartEqualization: () -> Unit = {},
    onStopEqualization: () -> Unit = {}
) {
    // Keyed on Unit, so the refresh runs each time this item enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { onRefresh() }
    // The effect restarts only when the flag flips: false to true calls onBatteryConfigDone, a new
    // bluetoothData with the flag still true calls nothing, and true to false restarts the effect
    // but the check skips it.
    LaunchedEffect(bluetoothData.batteryConfigReceived) {
        if (bluetoothData.batteryConfigReceived) onBatteryConfigDone()
    }
    // Same flip-driven rule for the load config flag.
    LaunchedEffect(bluetoothData.loadConfigReceived) {
        if (bluetoothData.loadConfigReceived) onLoadConfigDone()
    }
    SettingsCard {
        // The expand token and its consumed callback pass straight through, so the menu opens from
        // outside only while requestToken is above zero.
        BatterySettingsContent(
            batteryData = controllerData.battery,
            batteryTypeDropdownExpandRequestToken = requestToken,
            onBatteryTypeDropdownExpandConsumed = onRequestConsumed,
            language = language,
            onBatteryDataChange = onBatteryDataChange,
            bluetoothData = bluetoothData,
            onStartEqualization = onStartEqualization,
            onStopEqualization = onStopEqualization,
            supportedVoltagesForUi = systemVoltages
        )
    }
}

/**
 * The battery settings section on its own (previews): keeps its own copy of the battery data;
 * a change of type or system voltage is also reported through onSetBatteryType / onSetChargeVoltage.
 * regType and onSetControlMode are not used by this section.
 */
@Composable
fun BatterySettings(
    battery: BatteryData,
    btData: BluetoothSolarData,
    allowedVoltages: List<SystemVoltage>,
    regType: Int = 0,
    onSetControlMode: (Int) -> Unit = {},
    onSetBatteryType: (BatteryType) -> Unit = {},
    onSetChargeVoltage: (SystemVoltage) -> Unit = {},
    languageCode: String = "zh"
) {
    // remember has no key, so a later battery argument is ignored; this copy changes only through
    // the callback below.
    var data by remember { mutableStateOf(battery) }
    SettingsCard {
        BatterySettingsContent(
            batteryData = data,
            batteryTypeDropdownExpandRequestToken = 0,
            onBatteryTypeDropdownExpandConsumed = {},
            language = languageCode,
            onBatteryDataChange = { new ->
                if (new.type != data.type) onSetBatteryType(new.type)
                if (new.systemVoltage != data.systemVoltage) onSetChargeVoltage(new.systemVoltage)
                data = new
            },
            bluetoothData = btData,
            onStartEqualization = {},
            onStopEqualization = {},
            supportedVoltagesForUi = allowedVoltages
        )
    }
}

/** A MutableState that reads [read] and hands every write to [write]. */
private class ForwardingState<T>(
    private val read: State<T>,
    private val write: State<(T) -> Unit>
) : MutableState<T> {
    /**
     * Nothing is stored here: reads come from the current config and writes go to the current
     * callback, so the field shows a change only once the parent passes a new config back.
     */
    override var value: T
        get() = read.value
        set(v) = write.value(v)

    /**
     * Destructuring gives the same read and write path as value; the setter in component2 also
     * goes through write.
     */
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * The charge parameters of the config. Preset types show them read-only (the two charge currents
 * stay editable); CUSTOM edits every parameter. Each edit goes out as a new config through
 * onConfigChange. onNameChange is not used (battery types have no user name).
 */
@Composable
fun BatteryParametersSection(
    type: BatteryType,
    config: BatteryConfig,
    onConfigChange: (BatteryConfig) -> Unit,
    onNameChange: (String) -> Unit = {},
    language: String
) {
    // Presets render in a plain Column and return early, so the remembered state and the
    // LazyColumn below exist only for CUSTOM and are created fresh when the type switches to
    // CUSTOM.
    if (type != BatteryType.CUSTOM) {
        Column {
            // The builder returns a block that is run in this Column's scope.
            BatteryParametersCardContent(language, config, onConfigChange)(this)
        }
        return
    }
    // rememberUpdatedState lets the single remembered ForwardingState always see the latest config
    // and callback without being rebuilt, so the list items keep one stable state object.
    val latestConfig = rememberUpdatedState(config)
    val latestOnChange = rememberUpdatedState(onConfigChange)
    val configState = remember { ForwardingState(latestConfig, latestOnChange) }
    // A LazyColumn cannot be measured with an unbounded height, so the cap also makes the list
    // scroll on its own past 520 dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                text = StringResources.getString("chargingParams", language),
                color = Color(0xFF2196F3),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Items come in two forms, a builder whose block is invoked with the item scope and an
        // object whose Content() is called with it in scope; all of them share configState, so
        // every edit sends a whole new config.
        item { FastChargeVoltageItem(language, configState)(this) }
        item { AbsorptionDurationItem(language, configState)(this) }
        item { with(FloatChargeVoltageField(language, configState)) { Content() } }
        item { with(FastReturnVoltageField(language, configState)) { Content() } }
        item { with(BulkChargeStartVoltageField(language, configState)) { Content() } }
        item { with(FullChargeVoltageField(language, configState)) { Content() } }
        item { EqualizationDurationItem(language, configState)(this) }
        item { EqualizationPeriodItem(language, configState)(this) }
        item { TemperatureCompensationItem(language, configState)(this) }
        item { StateSwitchDelayItem(language, configState)(this) }
        item { with(PrechargeThresholdCurrentField(language, configState)) { Content() } }
        item { with(MaxChargeCurrentField(language, configState)) { Content() } }
    }
}

/** Description and typical uses of the battery type (these texts exist in Chinese only). */
@Composable
fun BatteryTypeInfoCard(batteryType: BatteryType, language: String) {
    // The card does not depend on the connection; it only reads the type and the language.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Only the type name is localized; the two texts below are requested from the presets
            // with the type alone.
            Text(
                text = getBatteryTypeDisplayName(batteryType, language),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1976D2)
            )
            Text(
                text = BatteryConfigPresets.getBatteryTypeDescription(batteryType),
                fontSize = 12.sp,
                color = Color(0xFF555555)
            )
            Text(
                text = BatteryConfigPresets.getBatteryApplicationAdvice(batteryType),
                fontSize = 12.sp,
                color = Color(0xFF555555)
            )
        }
    }
}
