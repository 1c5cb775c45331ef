/*
 * Lets the user type a raw text command and send it, and shows the exchanged lines below. The
 * field is fully controlled: it shows asciiInput and reports every edit through
 * onAsciiInputChanged. The caller must store the text and pass it back, or typing has no visible
 * effect. Sending hands the trimmed text to onSendAsciiCommand and then clears the field through
 * the same callback.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed ASCII commands: the input field and Send button above, the exchange (asciiData) below.
 * The input text is owned by the caller.
 */
@Composable
fun AsciiCommunicationTab(
    asciiData: List<String>,
    isConnected: Boolean,
    asciiInput: String,
    onAsciiInputChanged: (String) -> Unit,
    onSendAsciiCommand: (String) -> Unit,
    language: String = "zh"
) {
    // Only en gives English labels. Every other value, including an unknown code, falls back to
    // Chinese.
    val en = language == "en"
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = asciiInput,
                onValueChange = onAsciiInputChanged,
                modifier = Modifier.weight(1f),
                label = { Text(if (en) "Command" else "指令") },
                placeholder = { Text("\$QUERY,REALTIME") },
                singleLine = true
            )
            // Send works only with a connection and non-blank input, so whitespace alone is never
            // sent. An input of "  GET_VERSION " is sent as "GET_VERSION", and the field is then
            // emptied.
            Button(
                onClick = {
                    onSendAsciiCommand(asciiInput.trim())
                    onAsciiInputChanged("")
                },
                enabled = isConnected && asciiInput.isNotBlank()
            ) {
                Text(if (en) "Send" else "发送")
            }
        }
        if (asciiData.isEmpty()) {
            Text(
                text = if (en) "No data yet" else "暂无数据",
                modifier = Modifier.padding(top = 16.dp),
                color = Color.Gray
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // asReversed returns a reversed view rather than a copy, so the lines are not
                // copied on each recomposition.
                items(asciiData.asReversed()) { line ->   // newest first, under the input
                    Text(text = line, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                }
            }
        }
    }
}
