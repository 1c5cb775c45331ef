/*
 * Renders a debug card with a button that asks the view model for an ADC5 reading and then shows
 * the text it returns. Two remembered states drive the whole item: a result string and a loading
 * flag. A click sets the flag and calls readAdc5. The callback stores the result and clears the
 * flag. Recomposition then swaps the button label, toggles the spinner and reveals the result
 * card.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

/**
 * Language and view model are fixed at construction, so callers build the item once and then
 * invoke it like a composable function.
 */
class Adc5Item(private val language: String, private val bluetoothViewModel: BluetoothViewModel) {
    
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Remembered so the text survives recomposition; the empty string means "no reading yet",
        // so an empty result from readAdc5 also keeps the card hidden.
        val adc5Result = remember { mutableStateOf("") }
        // While true the button is disabled, so a second read cannot be started before the first
        // callback arrives.
        val adc5Loading = remember { mutableStateOf(false) }
        
        DebugCard(
            title = StringResources.getString("readAdc5Title", language),
            icon = Icons.Default.Analytics,
            iconColor = Color(0xFF9C27B0)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The flag is set before the request so the button disables at once; the callback
                // writes the result before clearing the flag, so the card and the re-enabled
                // button appear in the same update.
                Button(
                    onClick = {
                        adc5Loading.value = true
                        bluetoothViewModel.readAdc5 { result ->
                            adc5Result.value = result
                            // Only this callback clears the flag, so the button stays disabled
                            // until readAdc5 invokes it.
                            adc5Loading.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !adc5Loading.value
                ) {
                    // The spinner and its 8dp gap appear only while loading, ahead of the label
                    // text.
                    if (adc5Loading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(text = StringResources.getString(if (adc5Loading.value) "reading" else "readAdc5Btn", language))
                }
                
                // The result card is shown only once a reading has arrived
                if (adc5Result.value.isNotEmpty()) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                    ) {
                        Text(
                            text = formatAdc5Result(adc5Result.value, language),
                            modifier = Modifier.padding(12.dp),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
