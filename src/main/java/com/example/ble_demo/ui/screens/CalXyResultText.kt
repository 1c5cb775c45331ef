/*
 * Shows the stored calibration result as monospace text, formatted for the chosen language. Its
 * content comes from the caller's MutableState, so the text updates whenever the caller writes a
 * new result.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

class CalXyResultText(private val language: String, private val calXyResult: MutableState<String>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The raw string is passed through formatCalXy10Result with the language before display.
        Text(
            text = formatCalXy10Result(calXyResult.value, language),
            modifier = Modifier.padding(12.dp),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
