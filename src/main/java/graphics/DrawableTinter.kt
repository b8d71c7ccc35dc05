package graphics

import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import tinting.TintSpec

object DrawableTinter {
    // Tints with the list's colour for the view's drawable state, in the tint's mode.
    @JvmStatic
    fun tintDrawable(drawable: Drawable, tint: TintSpec, state: IntArray) {
        val color = tint.tintList.getColorForState(state, tint.tintList.defaultColor)
        drawable.colorFilter = PorterDuffColorFilter(color, tint.tintMode)
    }
}
