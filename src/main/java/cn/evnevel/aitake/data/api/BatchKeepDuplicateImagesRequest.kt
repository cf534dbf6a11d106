/*
 * Wraps several per-group keep choices into one request body.
 */
package cn.evnevel.aitake.data.api

data class BatchKeepDuplicateImagesRequest(
    val items: List<BatchKeepDuplicateImageItem>
)
