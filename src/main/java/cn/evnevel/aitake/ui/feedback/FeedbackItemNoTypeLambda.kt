package cn.evnevel.aitake.ui.feedback

/**
 * Every item gets the content type null, whatever the item is.
 */
internal object FeedbackItemNoTypeLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
