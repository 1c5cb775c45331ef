/*
 * Draws the time-command card: a titled column with two rows of paired buttons and one full-width
 * button, each sending a fixed command string through onSendCommand. Labels come from
 * StringResources in the given language, while the commands stay the same. All five buttons share
 * the isConnected flag captured at construction, which is why the controller tab builds a fresh
 * instance on each composition of its item and invokes it with its item scope.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.components.StringResources

/**
 * Callable as a composable through invoke. isConnected and language are fixed per instance, so a
 * new instance is needed to reflect a connection or language change.
 */
class TimeManagementCard(
    private val language: String,
    private val onSendCommand: (String) -> Unit,
    private val isConnected: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
        ) {
            // The 16dp inner padding matches the padding of the other cards in the controller tab.
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                Text(
                    text = StringResources.getString("timeManagement", language),
                    modifier = Modifier.padding(bottom = 12.dp),
                    fontWeight = FontWeight.Bold
                )

                // Each button in a row takes weight 1f, so the two split the width equally, with
                // 8dp between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The command string is fixed and never localized. Only the label follows
                    // language, so onSendCommand receives the same key in every language.
                    Button(onClick = { onSendCommand("读取设备时间") }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        // Button captions are resolved by key through StringResources, in the
                        // instance's language, on each composition.
                        Text(StringResources.getString("readDeviceTime", language))
                    }
                    Button(onClick = { onSendCommand("同步手机时间") }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text(StringResources.getString("syncPhoneTime", language))
                    }
                }

                // The 8dp spacers between the rows match the 8dp horizontal gap between paired
                // buttons, so the grid spacing stays even.
                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The second row uses the same layout as the first, so all four paired buttons
                    // end up the same width.
                    Button(onClick = { onSendCommand("设置具体时间") }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text(StringResources.getString("setSpecificTime", language))
                    }
                    Button(onClick = { onSendCommand("获取时间状态") }, modifier = Modifier.weight(1f), enabled = isConnected) {
                        Text(StringResources.getString("getTimeStatus", language))
                    }
                }

                // The same 8dp gap separates the paired rows from the full-width test button
                // below.
                Spacer(modifier = Modifier.height(8.dp))

                // Spans the full width and uses the secondary color, so it stands apart from the
                // paired buttons above. Like them, it is disabled while not connected.
                Button(
                    onClick = { onSendCommand("测试时间同步") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
                ) {
                    Text(StringResources.getString("testTimeSync", language))
                }
            }
        }
    }
}
