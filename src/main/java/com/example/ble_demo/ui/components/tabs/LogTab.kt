/*
 * Shows the operation log in a monospaced list, with two equal-width buttons above it that run
 * onCheckPermissions and onClearLogs. The tab holds no state, so the list empties only when the
 * caller passes a new, empty logMessages.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The manager's operation log, with buttons to check permissions (which logs them) and to clear it. */
@Composable
fun LogTab(
    logMessages: List<String>,
    onClearLogs: () -> Unit,
    onCheckPermissions: () -> Unit,
    language: String = "zh"
) {
    val en = language == "en"
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons take weight(1f), so after the 8 dp gap each gets half the row. A long
            // label wraps inside its button instead of pushing the other button away.
            OutlinedButton(onClick = onCheckPermissions, modifier = Modifier.weight(1f)) {
                Text(if (en) "Check Permissions" else "检查权限")
            }
            Button(onClick = onClearLogs, modifier = Modifier.weight(1f)) {
                Text(if (en) "Clear Logs" else "清空日志")
            }
        }
        // An empty list shows a grey placeholder in place of the LazyColumn.
        if (logMessages.isEmpty()) {
            Text(
                text = if (en) "No logs" else "暂无日志",
                modifier = Modifier.padding(top = 16.dp),
                color = Color.Gray
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Messages are drawn in the list's own order, unlike the ASCII tab, which reverses
                // its lines. The caller's ordering therefore decides whether the newest message is
                // at the top.
                items(logMessages) { message ->
                    Text(text = message, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                }
            }
        }
    }
}
