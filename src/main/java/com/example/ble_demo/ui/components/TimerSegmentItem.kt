/*
 * Binds one lazy-list row to the segment at its index in a shared list and passes it to
 * TimerSegmentEditor. Edits from the editor are written back into that same list.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ble_demo.model.TimerSegment

/**
 * Individual timer list item
 */
@Composable
fun LazyItemScope.TimerSegmentItem(
    index: Int,
    timerSegments: MutableState<MutableList<TimerSegment>>,
    language: String
) {
    // An index past the end gives a fresh default TimerSegment instead of throwing, so the editor
    // still has a segment to show.
    val timer = timerSegments.value.getOrElse(index) { TimerSegment() }
    TimerSegmentEditor(
        index = index,
        timer = timer,
        language = language,
        onUpdateTimer = remember(timerSegments, index) {
            { updatedTimer: TimerSegment ->
                // Pad the list with default segments so the index is valid, then update in place
                while (timerSegments.value.size <= index) {
                    // For a list of size 2 and index 4, this runs three times and adds entries at
                    // indices 2, 3 and 4, so the assignment below has a slot to replace.
                    timerSegments.value.add(TimerSegment())
                }
                timerSegments.value[index] = updatedTimer
            }
        }
    )
}
