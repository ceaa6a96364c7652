// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library): a ListView whose rows open,
// on a swipe to the left, the menu that the SwipeMenuCreator builds, and report taps on its items.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int openPosition = -1;
    private float downX;
    private int downPosition = -1;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Opens the menu of the row at this position, closing any other. */
    public void smoothOpenMenu(int position) {
        openPosition = position;
        refreshRows();
    }

    public void smoothCloseMenu() {
        openPosition = -1;
        refreshRows();
    }

    private void refreshRows() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RowLayout)
                ((RowLayout) child).showMenu(((RowLayout) child).position == openPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                // Past the touch slop the menu is switched on or off at once, with no drag that
                // follows the finger, and only a leftward swipe opens it; the library slides the
                // row with the finger and lets the swipe direction be set.
                if (downPosition != INVALID_POSITION && Math.abs(dx) > touchSlop) {
                    if (dx < 0)
                        smoothOpenMenu(downPosition);
                    else if (openPosition == downPosition)
                        smoothCloseMenu();
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP)
                        downPosition = INVALID_POSITION;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** One row: the adapter's own view with the menu buttons beside it, hidden until opened. */
    private class RowLayout extends LinearLayout {
        int position;
        View content;
        final LinearLayout menuView;
        final SwipeMenu menu;

        RowLayout(Context context, SwipeMenu menu) {
            super(context);
            setOrientation(HORIZONTAL);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.getMenuItem(i);
                TextView button = new TextView(context);
                button.setText(item.getTitle());
                button.setGravity(Gravity.CENTER);
                if (item.getTitleSize() > 0)
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                if (item.getBackground() != null)
                    button.setBackground(item.getBackground());
                button.setLayoutParams(new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = menuItemClickListener != null
                                && menuItemClickListener.onMenuItemClick(position, RowLayout.this.menu, index);
                        if (!keepOpen)
                            smoothCloseMenu();
                    }
                });
                menuView.addView(button);
            }
            menuView.setVisibility(GONE);
        }

        void setContent(View view) {
            if (content != view) {
                removeAllViews();
                content = view;
                // Here the menu sits beside the content, which narrows to make room for it, rather
                // than being revealed by content that slides aside as in the library.
                addView(view, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        void showMenu(boolean show) {
            menuView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() { return adapter; }
        @Override
        public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
        @Override
        public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override
        public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        @Override
        public int getCount() { return adapter.getCount(); }
        @Override
        public Object getItem(int position) { return adapter.getItem(position); }
        @Override
        public long getItemId(int position) { return adapter.getItemId(position); }
        @Override
        public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override
        public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override
        public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override
        public boolean isEmpty() { return adapter.isEmpty(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row;
            if (convertView instanceof RowLayout) {
                row = (RowLayout) convertView;
                row.setContent(adapter.getView(position, row.content, row));
            } else {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null)
                    menuCreator.create(menu);
                row = new RowLayout(getContext(), menu);
                row.setContent(adapter.getView(position, null, row));
            }
            row.position = position;
            row.showMenu(position == openPosition);
            return row;
        }
    }
}
