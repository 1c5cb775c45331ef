/*
 * Connecting and Connected carry the chosen device's name and address, and Failed carries a reason
 * text; Idle and Scanning are singletons.
 */
package com.example.ble_demo

/** Progress of the one-tap connect to the last or the strongest supported controller. */
sealed class QuickConnectStatus {
    object Idle : QuickConnectStatus()
    object Scanning : QuickConnectStatus()
    data class Connecting(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    data class Connected(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    data class Failed(val reason: String) : QuickConnectStatus()
}
