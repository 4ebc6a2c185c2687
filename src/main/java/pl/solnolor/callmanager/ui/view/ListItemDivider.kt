/*
 * Draws the theme's list divider below each row but the last of a vertical RecyclerView and
 * reserves room for it under every row. The drawable is read once, when the decoration is built,
 * from the theme's listDivider attribute. If the theme has none, or the orientation is not
 * vertical, both drawing and offsets do nothing.
 */
package pl.solnolor.callmanager.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the theme's list divider between the rows of a vertical list
 */
class ListItemDivider(context: Context, private val orientation: Int) : RecyclerView.ItemDecoration() {
    companion object {
        const val VERTICAL_LIST = LinearLayoutManager.VERTICAL
    }

    /**
     * The drawable is taken out before the typed array is recycled, because the array must not be
     * read after recycle().
     */
    private val divider = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation != VERTICAL_LIST || divider == null) return
        // Every row but the last has the divider drawn below it
        for (i in 0 until parent.childCount - 1) {
            val top = parent.getChildAt(i).bottom
            // The divider spans the list width minus its horizontal padding and starts at the
            // row's bottom edge; for example, a row ending at 120 with a divider 2 high gets
            // bounds from 120 to 122.
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The bottom offset equals the drawn height, so the divider fills space the row leaves
        // free instead of covering the next row.
        if (orientation == VERTICAL_LIST && divider != null) outRect.set(0, 0, 0, divider.intrinsicHeight)
    }
}
