/*
 * Shows an orange notice card about device time on the statistics screen. Its two parts depend on
 * separate flags of StatsValidityUiState, so either one, both or neither may appear inside the
 * same card.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.ui.components.StringResources

/**
 * Notice above the statistics: a warning while the device time is not valid for statistics, and
 * the energy recorded under invalid timestamps when there is any.
 */
@Composable
fun StatsTimeNoticeCard(statsValidityUiState: StatsValidityUiState, language: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0))
    ) {
        Column {
            // The warning row shows while isTimeValidForStats is false and uses the same
            // deviceTimeNotReady text the chart cards show when history is blocked.
            if (!statsValidityUiState.isTimeValidForStats) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        tint = Color(0xFFE65100),
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = StringResources.getString("deviceTimeNotReady", language),
                        fontSize = 13.sp,
                        color = Color(0xFFE65100)
                    )
                }
            }
            // hasInvalidTimeData is checked separately from time validity, so energy counted under
            // bad timestamps is still listed after the device clock becomes valid.
            if (statsValidityUiState.hasInvalidTimeData) {
                // InvalidTimeDataContent returns a function that is called with this ColumnScope,
                // so its rows stack under the warning inside the same Column.
                InvalidTimeDataContent(language, statsValidityUiState)(this)
            }
        }
    }
}
