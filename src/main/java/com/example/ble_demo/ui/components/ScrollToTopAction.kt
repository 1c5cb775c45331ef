/*
 * Wraps a LazyListState so that invoking the action animates the list back to item 0, suspending
 * until the scroll animation finishes.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * 置顶操作类
 * 职责：提供滚动到列表顶部的功能
 */
internal class ScrollToTopAction(
    private val listState: LazyListState
) {
    /**
     * 滚动到顶部
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
