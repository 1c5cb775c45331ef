/*
 * Builds a RowScope slot lambda that holds only the localized "test" label at 11.sp. Unlike the
 * clear and pause labels, it sets no maxLines, so it may wrap.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

/**
 * Test button content composable
 */
@Composable
internal fun testButtonContent(language: String): @Composable RowScope.() -> Unit {
    return {
        Text(
            text = StringResources.getString("test", language),
            fontSize = 11.sp
        )
    }
}
