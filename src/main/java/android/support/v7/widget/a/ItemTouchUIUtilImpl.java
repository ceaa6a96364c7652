package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.t;
import android.support.v7.f.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl {

    static class BaseImpl implements ItemTouchUIUtil {
        BaseImpl() {
        }

        public void a(View view) {
            view.setTranslationX(0.0f);
            view.setTranslationY(0.0f);
        }

        public void a(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            view.setTranslationX(dX);
            view.setTranslationY(dY);
        }

        public void b(View view) {
        }

        public void b(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }
    }

    static class LollipopImpl extends BaseImpl {
        LollipopImpl() {
        }

        public void a(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                if (originalElevation == null) {
                    originalElevation = Float.valueOf(t.l(view));
                    t.a(view, 1.0f + maxElevation(recyclerView, view));
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
            super.a(canvas, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        public void a(View view) {
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag != null && (tag instanceof Float)) {
                t.a(view, ((Float) tag).floatValue());
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            super.a(view);
        }

        private float maxElevation(RecyclerView recyclerView, View except) {
            int count = recyclerView.getChildCount();
            float max = 0.0f;
            for (int i = 0; i < count; i++) {
                View view = recyclerView.getChildAt(i);
                if (view != except) {
                    float elevation = t.l(view);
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
