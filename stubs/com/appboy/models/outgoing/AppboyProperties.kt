// Stand-in for Braze's event properties (com.appboy.models.outgoing.AppboyProperties): a plain map kept in memory.
package com.appboy.models.outgoing

class AppboyProperties {
    val properties = linkedMapOf<String, Any>()

    fun addProperty(key: String, value: String): AppboyProperties {
        properties[key] = value
        return this
    }
}
