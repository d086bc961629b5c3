/*
 * Tells the sliding-up panel library how far a ScrollView or ListView is scrolled away from the
 * edge that matters for the slide direction. It returns 0 for null, other view types, empty lists
 * or lists without an adapter.
 */
package com.pellaTia.apptc20.utils.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableViewHelper extends com.sothree.slidinguppanel.ScrollableViewHelper {

	public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        if (scrollableView == null) {
        	return 0;
        } else if (scrollableView instanceof ScrollView) {
        	if (isSlidingUp) {
        		return scrollableView.getScrollY();
        	} else {
        		ScrollView s = ((ScrollView)scrollableView);
        		View child =  s.getChildAt(0);
            	// Space left below the viewport. For example, child bottom 1500, height 600 and
            	// scrollY 400 give 1500 - 1000 = 500.
            	return (child.getBottom() - (s.getHeight() + s.getScrollY()));
        	}
        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            ListView listView = ((ListView) scrollableView);
            if (listView.getAdapter() == null)
                return 0;
            if (isSlidingUp) {
                View topChild = listView.getChildAt(0);

                // Estimates the offset by assuming every row is as tall as the top one. For
                // example, first position 3, height 100 and top -20 give 320.
                return listView.getFirstVisiblePosition() * topChild.getHeight() - topChild.getTop();
            } else {
                View bottomChild = listView.getChildAt(listView.getChildCount() - 1);

                return (listView.getAdapter().getCount() - listView.getLastVisiblePosition() - 1) * bottomChild.getHeight() + bottomChild.getBottom() - listView.getBottom();
            }
        }

        return 0;
	}
}
