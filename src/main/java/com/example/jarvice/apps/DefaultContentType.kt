package com.example.jarvice.apps

// Every item shares the same (null) content type.
object DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every list can share this one instance.
     */
    override fun invoke(item: Any?): Any? = null
}
