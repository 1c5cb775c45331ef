package com.example.ble_demo.ui.screens

import com.example.ble_demo.model.MonthlyStatRecord
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.data.columnSeries

suspend fun updateMonthly12Model(producer: CartesianChartModelProducer, sortedRecords: List<MonthlyStatRecord>) {
    producer.runTransaction {
        columnSeries {
            // Generation stays series 0 and consumption series 1, both in record order, so their
            // columns line up per month.
            series(sortedRecords.map { it.generationWh })
            series(sortedRecords.map { it.consumptionWh })
        }
    }
}
