package styleable

import com.torlanex.trusttunnel.vpn_plugin.R

object Styleables {
    // Index 0 android:src, 1 srcCompat (a drawable resource), 2 tint, 3 tintMode; sorted by id, as
    // obtainStyledAttributes needs.
    @JvmField
    val IMAGE_VIEW = intArrayOf(android.R.attr.src, R.attr.srcCompat, R.attr.tint, R.attr.tintMode)
}
