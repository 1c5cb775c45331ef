/*
 * Renders one card body: a header row with the data type on the left and a time plus character
 * count on the right, then the payload text below in monospace. The timestamp string is read as
 * epoch milliseconds and formatted as local clock time. The character-count suffix comes from
 * StringResources for the language given at construction. Content extends ColumnScope, so it can
 * only be called from inside a Column.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All inputs are fixed private values, so the same arguments always produce the same layout.
 */
internal class ProtocolDataCardContent(
    private val displayText: String,
    private val textColor: Color,
    private val dataType: String,
    private val timestamp: String,
    private val language: String
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {

                // 左侧内容
                Text(
                    text = dataType,
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )

                // 右侧时间和字符数
                Text(
                    text = try {
                        // A non-numeric timestamp such as "abc" falls back to the current time, so
                        // the header shows render time rather than the raw string; the catch
                        // branch uses the raw string only when something in this block throws.
                        val timestampValue = timestamp.toLongOrNull() ?: System.currentTimeMillis()
                        // The formatter is built locally on each composition, so no instance is
                        // shared; it uses the default locale and time zone.
                        val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                        "${dateFormat.format(Date(timestampValue))} | ${displayText.length}${
                            StringResources.getString(
                                "charCountSuffix",
                                language
                            )
                        }"
                    } catch (e: Exception) {
                        "$timestamp | ${displayText.length}${
                            StringResources.getString(
                                "charCountSuffix",
                                language
                            )
                        }"
                    },
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // The payload is cut at 8 lines with an ellipsis, while the header count uses the full
            // length, so a 500-character payload still shows 500.
            Text(
                text = displayText,
                color = textColor,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8
            )
        }
    }
}
