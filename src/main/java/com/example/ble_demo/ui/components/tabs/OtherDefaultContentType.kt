/*
 * Returns null for any item, so every item gets no content type.
 */
package com.example.ble_demo.ui.components.tabs

internal object OtherDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
