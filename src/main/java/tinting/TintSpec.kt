package tinting

import android.content.res.ColorStateList
import android.graphics.PorterDuff

/** A tint for a view's drawable: the colour list and the mode it is blended with. */
class TintSpec(@JvmField val tintList: ColorStateList, @JvmField val tintMode: PorterDuff.Mode)
