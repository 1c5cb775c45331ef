/*
 * Renders a titled card of four query buttons whose clicks pass fixed strings to onSendCommand.
 * Two Rows separated by a Spacer form the grid. Each button's label is drawn by its own label
 * composable, which receives language. The card keeps no state; every click simply forwards its
 * string.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

/**
 * Card of four query buttons in a two-by-two grid. Each sends a fixed command string through
 * onSendCommand, so the caller must handle these exact strings. Every button is disabled while
 * isConnected is false, so nothing is sent without a connection.
 */
@Composable
fun LazyItemScope.QueryCommandsCard(
    language: String,
    onSendCommand: (String) -> Unit,
    isConnected: Boolean
) {
    // The card uses the default colours and shape. The LazyItemScope receiver only restricts where
    // this can be called.
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title is looked up under queryCommands. It is the only text here read directly
            // from StringResources; the button labels come from their label composables.
            Text(
                StringResources.getString(
                    "queryCommands",
                    language
                ),
                modifier = Modifier.padding(bottom = 12.dp),
                fontWeight = FontWeight.Bold
            )
            // 第一行按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both buttons splits the row evenly after the 8dp gap. For example,
                // a 300dp row gives each button 146dp.
                Button(
                    onClick = { onSendCommand("QUERY_REALTIME") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    // Each label composable receives only language, so a change of wording or
                    // translation happens there, not in this card.
                    QueryRealtimeLabel(language)
                }
                Button(
                    onClick = { onSendCommand("QUERY_BATTERY") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    QueryBatteryLabel(language)
                }
            }

            // Same 8dp as the horizontal gap, so row and column spacing match.
            Spacer(modifier = Modifier.height(8.dp))
            // 第二行按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The second row copies the first row's spacing and weights, so all four buttons
                // share one width. Changing one row alone breaks the grid's column alignment.
                Button(
                    onClick = { onSendCommand("QUERY_POWER") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    QueryPowerLabel(language)
                }
                Button(
                    onClick = { onSendCommand("QUERY_STATUS") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    QueryStatusLabel(language)
                }
            }
        }

    }
}
