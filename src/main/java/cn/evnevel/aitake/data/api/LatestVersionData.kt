/*
 * Wraps a single nullable integer version, null when no version is present.
 */
package cn.evnevel.aitake.data.api

data class LatestVersionData(
    val version: Int?
)
