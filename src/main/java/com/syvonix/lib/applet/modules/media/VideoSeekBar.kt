/*
 * A compound view that inflates a seek bar layout and keeps two labels in step with the inner
 * SeekBar: one for the maximum and one for the current position. Values are treated as
 * milliseconds and shown through formatDuration. Call setMax before setProgress, because
 * setProgress clamps against the bar's current max. Listener calls are forwarded straight to the
 * inner SeekBar.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.lib.applet.R
import kotlin.math.min

class VideoSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this inflation
     * must stay above the findViewById fields or they would find nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_video_player_seek_bar, this)
    }

    private val seekBar: SeekBar = findViewById<SeekBar>(R.id.seekBar)!!
    private val tvMax: TextView = findViewById<TextView>(R.id.tvMax)!!
    private val tvProgress: TextView = findViewById<TextView>(R.id.tvProgress)!!

    fun setMax(max: Int) {
        seekBar.max = max
        tvMax.text = formatDuration(max.toLong())
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(listener)
    }

    fun setProgress(progress: Int) {
        // Clamps to the current max, so progress 5000 against max 3000 shows 3000.
        val p = min(progress, seekBar.max)
        seekBar.progress = p
        tvProgress.text = formatDuration(p.toLong())
    }

    companion object TimeFormatter {

        // Durations of an hour or more also show the hour part
        private fun formatDuration(duration: Long): String {
            // For example, 125000 gives 02:05 and 3725000 gives 01:02:05.
            return if (duration < 1000 * 60 * 60) {
                String.format("%02d:%02d", duration / 60000, duration / 1000 % 60)
            } else {
                String.format("%02d:%02d:%02d", duration / 3600000, duration / 60000 % 60, duration / 1000 % 60)
            }
        }
    }

}
