/*
 * Groups a video view, its seek bar and its progress runnable together.
 */
package cn.evnevel.aitake.ui.local

import android.widget.SeekBar
import android.widget.VideoView

internal data class VideoPlayerTag(
    val videoView: VideoView,
    val seekBar: SeekBar,
    val progressRunnable: Runnable,
)
