/*
 * Builds the content of a clear button as a RowScope lambda, which fits slots of that type such as
 * a Material3 Button's content. It shows a delete icon, a 3.dp gap and a one-line label, with both
 * texts looked up in StringResources for the given language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

/**
 * Clear button content composable
 */
@Composable
internal fun clearButtonContent(language: String): @Composable RowScope.() -> Unit {
    return {
        // Screen readers get the "clear" string here, while the visible label below uses the
        // separate "clearCompact" key.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = StringResources.getString("clear", language),
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = StringResources.getString("clearCompact", language),
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
