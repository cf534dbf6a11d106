package cn.evnevel.aitake.ui.feedback

/**
 * Every item gets the content type null, whatever the item is.
 */
internal object FeedbackItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
