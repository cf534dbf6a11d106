/*
 * Request body with an image id and a similarity threshold, which defaults to 0.8.
 */
package cn.evnevel.aitake.data.api

data class SearchSimilarImagesRequest(
    val imageId: Int,
    val similarityThreshold: Double = 0.8
)
