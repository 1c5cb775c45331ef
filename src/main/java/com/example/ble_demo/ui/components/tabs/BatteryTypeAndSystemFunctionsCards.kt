/*
 * Builds two cards in one Column spaced 16 dp apart. The battery-type card has four buttons, each
 * sending a fixed configuration command. The system-functions card has one button that asks for
 * the version. Commands leave only through onSendCommand as plain strings, and every button
 * follows isConnected, so the caller must recognise these exact strings. Only the card titles and
 * the version label change with language.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item.
 */
@Composable
fun LazyItemScope.BatteryTypeAndSystemFunctionsCards(
    language: String,
    onSendCommand: (String) -> Unit,
    isConnected: Boolean
) {
    // Card with one button per battery type; each sends its configuration command.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Card {
        Column(modifier = Modifier.padding(16.dp)) {
            // The title text comes from StringResources under the batteryTypeConfig key. The 12 dp
            // bottom padding separates it from the button row.
            Text(
                text = StringResources.getString("batteryTypeConfig", language),
                modifier = Modifier.padding(bottom = 12.dp),
                fontWeight = FontWeight.Bold
            )
            // weight(1f) on all four buttons splits the row width equally after the three 6 dp
            // gaps. Top alignment lines the buttons up if their heights differ.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each button is enabled only while isConnected is true, so no command is sent
                // from here without a connection. The command strings are passed unchanged.
                Button(
                    onClick = { onSendCommand("CFG_BAT_SEALED") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    // Button labels are fixed English text. Only the card title is looked up
                    // through StringResources for language.
                    Text("Sealed")
                }
                // All four handlers differ only in the command string. Adding a fifth weighted
                // button narrows every button. In a 300 dp row, four buttons get (300 − 3 × 6) / 4
                // = 70.5 dp each; five would get (300 − 4 × 6) / 5 = 55.2 dp.
                Button(
                    onClick = { onSendCommand("CFG_BAT_GEL") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    Text("Gel")
                }
                Button(
                    onClick = { onSendCommand("CFG_BAT_LITHIUM") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    Text("Lithium")
                }
                Button(
                    onClick = { onSendCommand("CFG_BAT_FLOODED") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    Text("Flooded")
                }
            }
        }
    }
    // This card is the second child of the outer Column, so the 16 dp gap from spacedBy separates
    // it from the battery-type card without a Spacer.
    Card {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // The title key is systemFunctions, with the same 12 dp gap below it as the
            // battery-type card.
            Text(
                text = StringResources.getString("systemFunctions", language),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp)
            )

            // With a single button the 8 dp spacing has no effect. It only applies if more
            // function buttons are added to this row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping sends the raw "GET_VERSION" command. The button stays disabled while
                // isConnected is false, so nothing can be sent without a link. weight(1f) lets
                // this single button fill the row's width.
                Button(
                    onClick = { onSendCommand("GET_VERSION") },
                    modifier = Modifier.weight(1f),
                    enabled = isConnected
                ) {
                    // Centering keeps a wrapped translated label balanced inside the button.
                    Text(
                        text = StringResources.getString("getVersion", language),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge
                    )
                }

            }
        }
    }
    }
}
