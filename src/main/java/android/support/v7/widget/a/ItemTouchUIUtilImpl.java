/*
 * Moves a dragged or swiped list item for an item-touch helper. BaseImpl shifts the view by dX/dY
 * through its translation and zeroes the translation when cleared. LollipopImpl also lifts the
 * item: while it is active, it raises the item one unit above the highest other child. It keeps
 * the prior elevation in a view tag, and clearView restores that elevation and removes the tag
 * before resetting translation.
 */
package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

class ItemTouchUIUtilImpl {

    static class BaseImpl implements ItemTouchUIUtil {
        BaseImpl() {
        }

        public void clearView(View view) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        public void onSelected(View view) {
        }

        public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }
    }

    static class LollipopImpl extends BaseImpl {
        LollipopImpl() {
        }

        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                // The tag doubles as a flag, so the elevation is saved and raised only on the
                // first active frame; later frames keep the saved original untouched.
                if (originalElevation == null) {
                    originalElevation = Float.valueOf(ViewCompat.getElevation(view));
                    // Example: if the other children sit at elevations 2 and 4, the item is lifted
                    // to 5.
                    ViewCompat.setElevation(view, 1.0f + maxElevation(recyclerView, view));
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
            super.onDraw(canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        public void clearView(View view) {
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            // A missing or non-Float tag leaves the current elevation unchanged; the tag is
            // cleared either way, so the next drag saves a fresh original.
            if (tag != null && (tag instanceof Float)) {
                ViewCompat.setElevation(view, ((Float) tag).floatValue());
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.clearView(view);
        }

        /**
         * Scans every child except the moving one, starting from 0, so an empty or single-child
         * list yields 0 and the lift becomes 1.
         */
        private float maxElevation(RecyclerView recyclerView, View except) {
            int count = recyclerView.getChildCount();
            float max = 0.0f;
            for (int i = 0; i < count; i++) {
                View view = recyclerView.getChildAt(i);
                if (view != except) {
                    float elevation = ViewCompat.getElevation(view);
                    if (elevation > max) {
                        max = elevation;
                    }
                }
            }
            return max;
        }
    }

    ItemTouchUIUtilImpl() {
    }
}
