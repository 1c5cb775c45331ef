/*
 * Shows, at 13 sp, the text StringResources gives for key "stopEqualization", the same size as the
 * start label; it can only be called within a RowScope.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.StopEqualizationLabel(language: String) {
    Text(
        text = StringResources.getString("stopEqualization", language),
        fontSize = 13.sp
    )
}
