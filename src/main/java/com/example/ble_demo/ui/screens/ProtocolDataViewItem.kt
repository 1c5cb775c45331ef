/*
 * Renders the row at a list position by passing that item's string and the language to
 * ProtocolDataCard.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProtocolDataViewItem(
    
    private val items: List<String>,
    
    private val language: String,
) {

    @Composable
    fun LazyItemScope.Content(
        index: Int,
    ) {
        // The index must be within items.
        val data = items[index]
        ProtocolDataCard(data, language)
    }
}
