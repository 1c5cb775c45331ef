/*
 * Shows a warning block about energy labelled as invalid time data: a bold orange title, then one
 * grey line each for solar generation and for load consumption. Both amounts come from the
 * StatsValidityUiState given at construction and are turned into text by formatEnergy. All labels
 * are looked up in StringResources for the given language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.ui.components.StringResources

/**
 * The language and state are fixed for each instance, and invoke reads them again on every
 * composition.
 */
internal class InvalidTimeDataContent(
    private val language: String,
    private val state: StatsValidityUiState
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The nested Column supplies its own 12 dp padding and top-start placement inside whatever
        // column the caller's scope belongs to.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = StringResources.getString("invalidTimeDataTitle", language),
                color = Color(0xFFE65100),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // Each line joins the localized label, a colon and a space, then the formatEnergy text
            // for the matching Wh field.
            Text(
                text = "${StringResources.getString("invalidSolarGeneration", language)}: ${formatEnergy(state.invalidGenerationWh)}",
                color = Color(0xFF616161),
                fontSize = 12.sp
            )
            Text(
                text = "${StringResources.getString("invalidLoadConsumption", language)}: ${formatEnergy(state.invalidConsumptionWh)}",
                color = Color(0xFF616161),
                fontSize = 12.sp
            )
        }
    }
}
