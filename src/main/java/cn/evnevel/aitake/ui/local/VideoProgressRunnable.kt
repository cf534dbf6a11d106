/*
 * Polls a VideoView every 300 ms while it plays and maps its position onto a 0–1000 SeekBar,
 * stopping once playback halts.
 */
package cn.evnevel.aitake.ui.local

import android.widget.SeekBar
import android.widget.VideoView

class VideoProgressRunnable(
    private val videoView: VideoView,
    private val seekBar: SeekBar,
) : Runnable {
    override fun run() {
        val duration = videoView.duration
        if (videoView.isPlaying && duration > 0) {
            seekBar.progress =
                (videoView.currentPosition.toDouble() / duration * 1000).toInt()
                    .coerceIn(0, 1000)
        }
        if (videoView.isPlaying) seekBar.postDelayed(this, 300L)
    }
}
