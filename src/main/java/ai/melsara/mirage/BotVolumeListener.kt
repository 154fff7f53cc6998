package ai.melsara.mirage

import android.widget.SeekBar
import android.widget.TextView

/** Shows the bot volume while dragging and stores it when the drag ends. */
class BotVolumeListener(private val volLabel: TextView, private val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(b: SeekBar, p: Int, fromUser: Boolean) {
        volLabel.text = activity.getString(R.string.bot_volume, p)
    }
    override fun onStartTrackingTouch(b: SeekBar) {}
    /**
     * Stores only on release, so dragging updates the label without saving every intermediate
     * value.
     */
    override fun onStopTrackingTouch(b: SeekBar) {
        activity.store.setBotVolume(b.progress)
    }
}
