// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library): builds the menu of one row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
