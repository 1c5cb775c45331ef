/*
 * Returns null for any item, so no content type is assigned.
 */
package com.example.ble_demo.ui.components.tabs

internal object TargetDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
