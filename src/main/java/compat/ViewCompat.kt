package compat

import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.util.AttributeSet
import android.view.View

object ViewCompat {
    // View keeps the attribute data for its inspector from API 29; earlier there is nothing to save.
    @JvmStatic
    fun saveAttributeDataForStyleable(view: View, context: Context, styleable: IntArray, attrs: AttributeSet?, array: TypedArray, defStyleAttr: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, 0)
        }
    }
}
