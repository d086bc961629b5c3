package com.pellaTia.apptc20.lockedlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 *
 * Sottoclasse della ListView, utilizzata per includere le liste all'interno di
 * altre liste. Il motivo di utilizzo di questa classe è dovuto al fatto che,
 * quando si vogliono inserire come elementi di una lista, altre liste a loro
 * volta popolate con elementi presi da un adapter, queste ultime rimangono
 * vuote (anche se presenti).
 *
 * Attraverso questa classe forziamo l'altezza della lista in modo che sia
 * uguale all'altezza di tutti gli elementi presenti al suo interno.
 *
 *
 */
public class LockedListView extends ListView {

    /**
     * Three-argument constructor, so it can be created from code or XML with an explicit
     * style attribute.
     */
    public LockedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Two-argument constructor used by the layout inflater.
     */
    public LockedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures against an unbounded height so the whole adapter content is laid out, then pins the
     * layout height to that result so an enclosing list gives it the full space.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A very large AT_MOST height lets the list measure all of its items.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                16777215, View.MeasureSpec.AT_MOST));
        ((AbsListView.LayoutParams) getLayoutParams()).height = getMeasuredHeight();
    }
}
