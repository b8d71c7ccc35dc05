package host

import android.app.Activity

/** The activity that holds the view whose content sensitivity TextEmitter reads and sets. */
open class HostActivity : Activity()
