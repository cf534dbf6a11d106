/*
 * Holds one payment option's display title, channel code and key.
 */
package cn.evnevel.aitake.ui.subscribe

data class PayMethod(
    val title: String,
    val channelCode: String,
    val key: String,
)
