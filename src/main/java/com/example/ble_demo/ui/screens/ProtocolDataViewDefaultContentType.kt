/*
 * Returns null for every item, so all items share one content type.
 */
package com.example.ble_demo.ui.screens

internal object ProtocolDataViewDefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
