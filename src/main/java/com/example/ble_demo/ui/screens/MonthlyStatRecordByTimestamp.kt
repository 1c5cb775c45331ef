/*
 * Orders monthly records by ascending timestamp; ties return zero, so stable sorts keep their
 * order.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.model.MonthlyStatRecord

class MonthlyStatRecordByTimestamp : Comparator<MonthlyStatRecord> {
    override fun compare(o1: MonthlyStatRecord, o2: MonthlyStatRecord): Int = compareValues(o1.timestamp, o2.timestamp)
}
