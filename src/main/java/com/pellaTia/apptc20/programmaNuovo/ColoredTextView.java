/*
 * Chooses black or white text from the brightness of the view's background, applying the choice
 * once from each constructor through init.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ColoredTextView extends AppCompatTextView {

    public ColoredTextView(Context context) {
        super(context);
        init();
    }

    public ColoredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColoredTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Uses the background's colour when it is a ColorDrawable, otherwise the drawing-cache
     * background colour. An HSV value above 0.5 gives black text, otherwise white. For example,
     * white (value 1.0) gives black and black (value 0) gives white. A background set after
     * construction needs another call.
     */
    public void init() {
        int color = this.getDrawingCacheBackgroundColor();
        if (this.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) this.getBackground()).getColor();
        }
        float[] hsv = new float[3];
        Color.colorToHSV(color,hsv);
        if (hsv[2] > 0.5f) {
            this.setTextColor(Color.BLACK);
        } else {
            this.setTextColor(Color.WHITE);
        }
    }
}
