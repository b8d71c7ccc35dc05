package graphics

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

object DrawableFixes {
    // Android applies a drawable's state and tint itself on the levels this code runs on, so there
    // is nothing to fix.
    @JvmStatic
    fun fixDrawable(drawable: Drawable) {
    }

    // The values of Android's tintMode attribute; any other value gives defaultMode.
    @JvmStatic
    fun parseTintMode(value: Int, defaultMode: PorterDuff.Mode?): PorterDuff.Mode? = when (value) {
        3 -> PorterDuff.Mode.SRC_OVER
        5 -> PorterDuff.Mode.SRC_IN
        9 -> PorterDuff.Mode.SRC_ATOP
        14 -> PorterDuff.Mode.MULTIPLY
        15 -> PorterDuff.Mode.SCREEN
        16 -> PorterDuff.Mode.ADD
        else -> defaultMode
    }
}
