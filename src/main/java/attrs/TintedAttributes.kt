/*
 * obtain reads a view's styled attributes against defStyleAttr with no fallback style resource
 * (the 0), and callers read colour lists through the wrapper before calling recycle.
 */
package attrs

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet

/** The styled attributes of a view, read through Android's TypedArray. */
class TintedAttributes(@JvmField val array: TypedArray) {
    fun getColorStateList(index: Int): ColorStateList? = array.getColorStateList(index)

    /**
     * Call once, after the last read from the array.
     */
    fun recycle() {
        array.recycle()
    }

    companion object {
        @JvmStatic
        fun obtain(context: Context, attrs: AttributeSet?, ids: IntArray, defStyleAttr: Int): TintedAttributes =
            TintedAttributes(context.obtainStyledAttributes(attrs, ids, defStyleAttr, 0))
    }
}
