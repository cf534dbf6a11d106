/*
 * Shared handler that does nothing, for places where a callback is required.
 */
package cn.evnevel.aitake.ui.album

internal object NoOpAction : (() -> Unit) {
    override fun invoke() {
    }
}
