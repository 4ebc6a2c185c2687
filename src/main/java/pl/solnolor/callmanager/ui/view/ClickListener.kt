package pl.solnolor.callmanager.ui.view

import android.view.View

/**
 * Receives taps and long taps on list rows from [ListTouchListener]
 */
abstract class ClickListener {
    abstract fun onClick(view: View, position: Int)
    abstract fun onLongClick(view: View, position: Int)
}
