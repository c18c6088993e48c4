/*
 * Callback that implementers use to dispatch an event given as a JSON string.
 */
package org.welneno.queenslibaryapp.d2

interface D2ModuleDelegate {
    fun dispatchJsEvent(json: String)
}
