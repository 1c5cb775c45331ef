/*
 * Waits 500 ms, then passes the literal "$CAPTEST,STATUS" command to the callback.
 */
package com.example.ble_demo.ui.screens

import kotlinx.coroutines.delay

suspend fun sendStatusQuery(onSendCommand: (String) -> Unit) {
    delay(500)
    onSendCommand("\$CAPTEST,STATUS")
}
