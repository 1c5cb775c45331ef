/*
 * Shows, at 13 sp, the text StringResources gives for key "startEqualization" in the given
 * language; it can only be called within a RowScope.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.StartEqualizationLabel(language: String) {
    Text(
        text = StringResources.getString("startEqualization", language),
        fontSize = 13.sp
    )
}
