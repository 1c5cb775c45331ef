/*
 * Draws one log entry as a single row with three weighted columns: the timestamp, the message and
 * an optional value. A warning icon sits next to the timestamp when the event's time is not valid.
 * The message and value come in already formatted from the caller, while the timestamp text and
 * its color come from the event itself. Every text in the row is limited to one line.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.LogEvent

/**
 * Content composable for individual log event card
 */
class LogEventCardContent(
    private val displayMessage: String,
    private val displayValue: String,
    private val event: LogEvent,
    private val language: String
) {
    /**
     * The weights 0.44, 0.34 and 0.18 add up to 0.96 and are shared out relative to each other.
     * After padding, the timestamp gets about 46% of the width, the message about 35% and the
     * value about 19%.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Log event content - horizontal layout
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side: Timestamp
            Row(
                modifier = Modifier.weight(0.44f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Valid times are blue and unsynced times are orange, the same color as the
                // warning icon. Long timestamps are cut off with an ellipsis instead of wrapping.
                Text(
                    text = if (event.timeValid) {
                        formatTimestamp(event.timestamp)
                    } else {
                        formatUnsyncedTime(event.timestamp)
                    },
                    color = if (event.timeValid) Color(0xFF1976D2) else Color(0xFFFF9800),
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                
                // The icon appears only for unsynced events and shares the timestamp column's
                // space, so the timestamp text has less room when the icon is shown. Its content
                // description is English only when language is "en" and Chinese for any other
                // value.
                if (!event.timeValid) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = if (language == "en") "Time not synced" else "时间未同步",
                        modifier = Modifier.size(11.dp),
                        tint = Color(0xFFFF9800)
                    )
                }
            }
            
            // Center: Message
            Text(
                text = displayMessage,
                color = Color.Unspecified,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(0.34f),
                style = MaterialTheme.typography.bodySmall
            )
            
            // Right side: Value
            if (displayValue.isNotEmpty()) {
                Text(
                    text = displayValue,
                    color = Color.Gray,
                    fontSize = 10.sp,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    modifier = Modifier.weight(0.18f),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // When there is no value, the Spacer takes the value column's 0.18 weight so the
                // message keeps its width. Without it, the message would get 0.34/0.78, about 44%,
                // instead of about 35%.
                Spacer(modifier = Modifier.weight(0.18f))
            }
        }
    }
}
