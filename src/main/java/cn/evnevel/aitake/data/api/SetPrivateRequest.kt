/*
 * Request body pairing a list of media file ids with one integer isPrivate flag.
 */
package cn.evnevel.aitake.data.api

data class SetPrivateRequest(val mediaFileIds: List<Int>, val isPrivate: Int)
