/*
 * Lets the user drag a 0–1000 SeekBar to seek a VideoView, pausing the progress poller during the
 * drag and restarting it afterwards if the video is still playing.
 */
package cn.evnevel.aitake.ui.local

import android.widget.SeekBar
import android.widget.VideoView

class VideoSeekBarListener(
    private val videoView: VideoView,
    private val seekBar: SeekBar,
    private val progressRunnable: VideoProgressRunnable,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser || videoView.duration <= 0) return
        // For example, progress 250 on a 60000 ms video seeks to 15000 ms.
        videoView.seekTo((progress / 1000.0 * videoView.duration).toInt())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        this.seekBar.removeCallbacks(progressRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (videoView.isPlaying) this.seekBar.post(progressRunnable)
    }
}
