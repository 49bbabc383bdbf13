/*
 * Records where a thumbnail drag starts and ends, moving the item on screen at each step, and on
 * release turns the net move into a single page "move" operation.
 */
package de.sydaro.pdfstift

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/// Reiter ziehen: von/nach merken und beim Loslassen als Seitenverschiebung ausführen.
class DragHelperCallback(val viewer: ViewerActivity) : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
) {
    /**
     * -1 means no drag is in progress; only the first onMove of a drag sets it.
     */
    var from = -1
    var to = -1
    override fun onMove(rv: RecyclerView, a: RecyclerView.ViewHolder, b: RecyclerView.ViewHolder): Boolean {
        if (from < 0) from = a.bindingAdapterPosition
        // Overwritten at each step, so only the final position counts: steps 2→3 then 3→4 give a
        // move from 2 to 4.
        to = b.bindingAdapterPosition
        viewer.thumbAdapter.notifyItemMoved(a.bindingAdapterPosition, b.bindingAdapterPosition)
        return true
    }
    override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        super.clearView(rv, vh)
        // Copies, then resets, so the next drag starts again at -1.
        val f = from; val t = to
        from = -1; to = -1
        if (f >= 0 && t >= 0 && f != t) {
            // Positions are 0-based and the message is 1-based: f=0, t=2 gives "Seite 1 ist jetzt
            // Seite 3."
            viewer.pageOp(PageOps.Op("move", f, t), "Seite ${f + 1} ist jetzt Seite ${t + 1}.")
        } else {
            // No net move, so every thumbnail is rebound from the adapter's data.
            viewer.thumbAdapter.notifyDataSetChanged()
        }
    }
}
