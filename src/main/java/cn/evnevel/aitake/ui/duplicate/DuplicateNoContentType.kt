package cn.evnevel.aitake.ui.duplicate

// Default per-item content type for the list: none.
internal object DuplicateNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
