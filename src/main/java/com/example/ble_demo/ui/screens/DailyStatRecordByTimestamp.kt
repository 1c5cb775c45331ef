/*
 * Orders daily records by ascending timestamp using compareValues, so equal timestamps compare as
 * zero.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.model.DailyStatRecord

class DailyStatRecordByTimestamp : Comparator<DailyStatRecord> {
    override fun compare(o1: DailyStatRecord, o2: DailyStatRecord): Int = compareValues(o1.timestamp, o2.timestamp)
}
