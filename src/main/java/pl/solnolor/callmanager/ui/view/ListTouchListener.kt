/*
 * Feeds every touch event the RecyclerView offers for interception to a GestureDetector. It
 * reports a tap or a long press to the ClickListener, together with the row under the finger and
 * that row's layout position. The listener never claims events, so the list keeps scrolling and
 * dispatching touches as usual.
 */
package pl.solnolor.callmanager.ui.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Turns a tap on a row into [ClickListener.onClick] and a long press into [ClickListener.onLongClick]
 */
class ListTouchListener(context: Context, private val recyclerView: RecyclerView,
                        private val clickListener: ClickListener) : RecyclerView.OnItemTouchListener {

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector's onTouchEvent return true for the up event that ends
        // a single tap, which onInterceptTouchEvent treats as a click.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            // A long press fires later from the detector's timer, so the row is looked up again at
            // the press point; with no row there, nothing is reported.
            val row = recyclerView.findChildViewUnder(e.x, e.y) ?: return
            clickListener.onLongClick(row, recyclerView.getChildLayoutPosition(row))
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val row = rv.findChildViewUnder(e.x, e.y)
        // The row is checked first, so events over empty space never reach the detector.
        if (row != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(row, rv.getChildLayoutPosition(row))
        }
        // Returning false leaves every event to the list, so onTouchEvent below is never called.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
