/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package cn.evnevel.aitake.ui.home

import cn.evnevel.aitake.data.model.HomeMediaItem

object RecommendedNoContentType : (HomeMediaItem) -> Any? {
    override fun invoke(ignored: HomeMediaItem): Any? = null
}
