/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package com.example.ble_demo.ui.components

class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
