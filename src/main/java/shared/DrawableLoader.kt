package shared

import android.content.Context
import android.graphics.drawable.Drawable

object DrawableLoader {
    // Loads a drawable resource with the context's theme.
    @JvmStatic
    fun load(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
