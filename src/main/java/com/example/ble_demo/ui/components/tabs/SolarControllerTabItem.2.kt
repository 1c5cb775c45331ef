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
fun LazyItemScope.SolarControllerTabItem(
    language: String,
    onSendCommand: (String) -> Unit,
    isConnected: Boolean
) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                text = StringResources.getString("systemFunctions", language),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp)
            )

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
