package ai.melsara.mirage

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

/** Calls [onPick] only when the selected position differs from the last one. */
class SpinnerItemListener(private val last: Ref.IntRef, private val onPick: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
    /**
     * Callbacks for the position already selected are dropped, so onPick runs only on a real
     * change.
     */
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { if (pos != last.element) { last.element = pos; onPick(pos) } }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
