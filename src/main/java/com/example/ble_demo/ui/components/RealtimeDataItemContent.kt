/*
 * Renders one lazy-list row: Content takes items[index] and hands it to RealtimeDataCard, along
 * with the language and the current showDetails value.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.data.RealtimeDataPoint

/**
 * 实时数据项内容类
 * 职责：实现LazyColumn项的内容渲染逻辑
 */
class RealtimeDataItemContent(
    private val items: List<RealtimeDataPoint>,
    private val language: String,
    private val showDetails: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws.
        val item = items[index]
        RealtimeDataCard(item, showDetails.value, language)
    }
}
