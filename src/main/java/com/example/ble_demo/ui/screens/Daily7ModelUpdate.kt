/*
 * Replaces the producer's chart data with two column series built from the already sorted daily
 * records, inside a single transaction.
 */
package com.example.ble_demo.ui.screens

import com.example.ble_demo.model.DailyStatRecord
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries

suspend fun updateDaily7Model(producer: CartesianChartModelProducer, sortedRecords: List<DailyStatRecord>) {
    producer.runTransaction {
        columnSeries {
            // Generation is series 0 and consumption series 1, both in record order, so each day's
            // two columns line up.
            series(sortedRecords.map { it.generationWh })
            series(sortedRecords.map { it.consumptionWh })
        }
    }
}
