package com.example.ble_demo.ui.screens

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object FilteredOtherNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
