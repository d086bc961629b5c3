/*
 * ListView that can refresh its fast-scroll sections after the adapter's data changes, by toggling
 * fast scroll around a data-change notification.
 */
package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class MyListView extends ListView {
	 
    public MyListView(Context context) {
        super(context);
    }
 
    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public void invalidateSectionIndexer() {
    	MyListView listView = this;
		listView.setFastScrollEnabled(false);
		ListAdapter adapter = listView.getAdapter();
		// Unwraps a wrapper adapter, such as one that adds headers, to reach the inner adapter.
		// That adapter must be a BaseAdapter or the cast throws ClassCastException.
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		((BaseAdapter) adapter).notifyDataSetChanged();
		listView.setFastScrollEnabled(true);
		// Passing the current size as both the new and the old size re-runs size-dependent layout,
		// such as the fast scroller's, without a real resize.
		int width=listView.getWidth();
		int height=listView.getHeight();
		onSizeChanged(width, height, width, height);
    }
 
}
