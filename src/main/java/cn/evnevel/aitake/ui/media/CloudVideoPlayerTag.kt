/*
 * Groups a video view with its seek bar and progress runnable.
 */
package cn.evnevel.aitake.ui.media

import android.widget.SeekBar
import android.widget.VideoView

data class CloudVideoPlayerTag(
    val videoView: VideoView,
    val seekBar: SeekBar,
    val progressRunnable: Runnable
)
