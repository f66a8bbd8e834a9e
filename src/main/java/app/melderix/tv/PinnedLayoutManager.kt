package app.melderix.tv

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scrolls so that the focused child is pinned to the list's leading edge.
 */
class PinnedLayoutManager(ctx: Context, orientation: Int) :
    LinearLayoutManager(ctx, orientation, false) {

    private val ease = DecelerateInterpolator(1.6f)

    // Always move the child to the leading padding edge instead of the minimal distance.
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
    ): Boolean {
        // The scroll distance is the child's decorated edge minus the padding, so a positive value
        // moves the list forward until the child sits at the padding edge.
        val dx = if (orientation == HORIZONTAL) getDecoratedLeft(child) - paddingLeft else 0
        val dy = if (orientation == VERTICAL) getDecoratedTop(child) - paddingTop else 0
        if (dx != 0 || dy != 0) {
            if (immediate) parent.scrollBy(dx, dy)
            else parent.smoothScrollBy(dx, dy, ease, 280)
        }
        // Returning true tells RecyclerView the request was handled, so it does not scroll again
        // itself.
        return true
    }

    // When vertical, lay out one extra screen height of items on each side.
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        if (orientation == VERTICAL) {
            // Index 0 is the start side and index 1 the end. Items up to one list height past each
            // edge stay laid out.
            extraLayoutSpace[0] = height
            extraLayoutSpace[1] = height
        } else super.calculateExtraLayoutSpace(state, extraLayoutSpace)
    }
}
