/*
 * Formats energy values and draws the card of the device's energy meter. formatEnergy switches
 * units on magnitude: -1500 gives "-1.50 kWh" and 850 gives "850.0 Wh". The card receives a
 * CapacityMeterData snapshot and a StatsValidityUiState, and its only state of its own is whether
 * the confirm dialog is open. Refresh and clear are passed up as callbacks, and clear fires only
 * from the dialog's confirm button. EnergyRow lays each pair of values out in two equal columns.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.ui.components.StringResources
import kotlin.math.abs

/** Wh as "12.3 Wh", or from 1000 Wh on as "1.23 kWh". */
fun formatEnergy(wh: Float): String =
    if (abs(wh) >= 1000f) "%.2f kWh".format(wh / 1000f) else "%.1f Wh".format(wh)

/**
 * The device's energy meter: totals since the last clear and today's share. Today's values need a
 * valid device time, so they read "--" while the time is not valid for statistics. Clearing asks
 * for confirmation first.
 */
@Composable
fun EnergyStatisticsCard(
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    language: String,
    onRefreshEnergyData: () -> Unit,
    onClearStatistics: () -> Unit
) {
    // This is plain remember, not rememberSaveable, so an open dialog closes on a configuration
    // change.
    var showClearConfirm by remember { mutableStateOf(false) }
    val en = language == "en"
    // Only the two "today" cells depend on this flag; totals and Ah counts always show.
    val todayValid = statsValidityUiState.isTimeValidForStats

    // The confirm button closes the dialog before calling onClearStatistics. Tapping outside or
    // pressing cancel only closes it.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text(StringResources.getString("clearStatistics", language)) },
            text = {
                Text(
                    if (en) "All energy statistics on the device will be cleared. This cannot be undone."
                    else "设备上的所有电量统计将被清除，此操作不可撤销。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    onClearStatistics()
                }) { ConfirmButtonContent(language)(this) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) { CancelButtonContent(language)(this) }
            }
        )
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = if (en) "Energy Statistics" else "电量统计",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333)
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This button only opens the dialog; the clear itself waits for confirmation.
                    TextButton(onClick = { showClearConfirm = true }) { ClearStatisticsButtonContent(language)(this) }
                    // onRefreshEnergyData is passed straight through. Any new values appear only
                    // when the caller supplies a new capacityMeterData.
                    IconButton(onClick = onRefreshEnergyData) { RefreshIconContent(language)() }
                }
            }
            EnergyRow(
                if (en) "Total generation" else "累计发电量", formatEnergy(capacityMeterData.generationWh),
                if (en) "Total consumption" else "累计用电量", formatEnergy(capacityMeterData.consumptionWh)
            )
            // When the time is not valid, both "today" cells fall back to "--" together. The
            // stored today values are still in capacityMeterData but are not shown.
            EnergyRow(
                if (en) "Today's generation" else "今日发电量",
                if (todayValid) formatEnergy(capacityMeterData.todayGenerationWh) else "--",
                if (en) "Today's consumption" else "今日用电量",
                if (todayValid) formatEnergy(capacityMeterData.todayConsumptionWh) else "--"
            )
            HorizontalDivider(color = Color(0xFFEEEEEE))
            // Ah values always use two decimals with no unit switch, e.g. 3.5 becomes "3.50 Ah".
            EnergyRow(
                if (en) "Charge" else "累计充电", "%.2f Ah".format(capacityMeterData.chargeAh),
                if (en) "Discharge" else "累计放电", "%.2f Ah".format(capacityMeterData.dischargeAh)
            )
        }
    }
}

/**
 * Draws the two label/value pairs in order, left then right.
 */
@Composable
private fun EnergyRow(leftLabel: String, leftValue: String, rightLabel: String, rightValue: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Each column has weight 1f, so the two halves share the width equally whatever the text
        // length.
        listOf(leftLabel to leftValue, rightLabel to rightValue).forEach { (label, value) ->
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, fontSize = 12.sp, color = Color(0xFF999999))
                Text(text = value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
            }
        }
    }
}
