/*
 * Being an object, one shared instance serves every caller that passes it.
 */
package com.example.ble_demo.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
internal object FilteredTargetNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
