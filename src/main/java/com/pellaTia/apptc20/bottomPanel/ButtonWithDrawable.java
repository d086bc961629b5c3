/*
 * Builds one bottom-panel button out of plain views: an outer RelativeLayout wrapping an inner
 * LinearLayout that holds either an icon ImageView or a centred TextView, plus an optional badge
 * TextView at the top right. Callers place getLayout() in their container and talk to the button
 * through its setters. Each setter acts only on the child that exists, so text calls do nothing on
 * icon-only buttons and image calls do nothing on text buttons. setLayoutParams also shrinks the
 * label to fit, and setBackgroundResource colours the badge.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

public class ButtonWithDrawable{
    Context context;
    private RelativeLayout extLayout;
    private LinearLayout innerLayout;
    private ImageView iv;
    private TextView tv;
    /**
     * Null when no notifica text was given; styling code checks this before touching it.
     */
    TextView tvNotifica;
    
    @SuppressWarnings("deprecation")
	public ButtonWithDrawable(Context context, View.OnClickListener listener,
    		boolean soloIcona, String notifica){
    	this.context = context;
    	extLayout = new RelativeLayout(context);
    	RelativeLayout.LayoutParams layoutParamsExt;
    	innerLayout = new LinearLayout(context);
    	LinearLayout.LayoutParams layoutParams;
    	float scale = context.getResources().getDisplayMetrics().density;
        // 5dp rounded to pixels, e.g. density 2.0 gives 10 px; margins use half of it, 5 px.
        int dpAsPixels = (int) (5*scale + 0.5f);
        
	     // soloIcona decides which child is created, so exactly one of iv and tv is non-null.
	     if(soloIcona){
	    	iv = new ImageView(context);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iv.setLayoutParams(layoutParams);
            innerLayout.addView(iv);
	     }else{
	    	 tv = new TextView(context);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            		context.getResources().getDimension(R.dimen.testo_molto_grande));
            tv.setGravity(Gravity.CENTER);
	        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	        tv.setCompoundDrawablePadding(dpAsPixels);
            innerLayout.addView(tv);
	     }
            
        innerLayout.setGravity(Gravity.CENTER);
        // Only the inner layout listens, so the margin strip of the outer layout does not react to
        // taps.
        innerLayout.setOnClickListener(listener);

        layoutParamsExt = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsExt.setMargins(dpAsPixels/2, dpAsPixels/2, dpAsPixels/2, dpAsPixels/2);
        extLayout.addView(innerLayout, layoutParamsExt);
        
		if(null!=notifica){
			tvNotifica = new TextView(context);
			tvNotifica.setText(notifica);
			// The badge is a 30dp square, e.g. 60 px at density 2.0.
			dpAsPixels = (int) (30*scale + 0.5f);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpAsPixels, dpAsPixels); // value is in pixels
	        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        params.addRule(RelativeLayout.ALIGN_TOP, innerLayout.getId());
	        dpAsPixels = (int) (5*scale + 0.5f);
	        params.setMargins(dpAsPixels/2, dpAsPixels/2, dpAsPixels/2, dpAsPixels/2);
	        tvNotifica.setGravity(Gravity.CENTER);
	        tvNotifica.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
	        tvNotifica.setTextSize(TypedValue.COMPLEX_UNIT_PX,
	        		context.getResources().getDimension(R.dimen.testo_medio));
			extLayout.addView(tvNotifica, params);
		}else{
			tvNotifica = null;
		}
    }

    public void setLayoutParams(LinearLayout.LayoutParams layoutParams) {
    	extLayout.setLayoutParams(layoutParams);
    	if(null!=tv){
    		// Text may use 75% of the width and 50% of the height, e.g. 200x100 px gives a 150x50
    		// px box. Negative MATCH_PARENT or WRAP_CONTENT values are ignored by findTextSize's
    		// positive checks.
    		int w = layoutParams.width;
    		int hw = layoutParams.height;
    		int tvh = (int)(hw*0.5f);
    		int tvw = (int)(w*0.75f);
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, findTextSize(tvh, tvw));
    	}
	}
    
    public void setPadding(int left, int top, int right, int bottom) {
    	extLayout.setPadding(left, top, right, bottom);
	}
    
    /**
     * Starts at testo_grande and drops one pixel at a time until the measured text fits both
     * limits or reaches the testo_molto_piccolo floor. It measures with a default Paint, not the
     * TextView's typeface.
     */
    private int findTextSize(int tvh, int tvw){
    	Paint p = new Paint();
    	Rect bounds = new Rect();
    	float size = context.getResources().getDimension(R.dimen.testo_grande);
    	boolean t = true;
    	int textSize = (int)size;
    	String txt = tv.getText().toString();
    	
    	// riduce la dimensione finché il testo non entra nello spazio disponibile
    	while(t){
    		p.setTextSize(textSize);
    		p.getTextBounds(txt, 0, txt.length(), bounds);
    		int textHeight = bounds.height();
    		int textWidth = bounds.width();

    		// E.g. at 40 px, a text 180 px wide against a 150 px limit keeps shrinking until its
    		// width is 150 or less.
    		if((tvh < textHeight && tvh > 0 || tvw < textWidth && tvw >0)
    				&& textSize > context.getResources().getDimension(
						R.dimen.testo_molto_piccolo)){
    			textSize--;
    		}else{
    			t =false;
    		}
    	}

    	return textSize;
    }
    
    public void setBackgroundResource(Drawable icona, int coloreD, int coloreP) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			innerLayout.setBackground(icona);
		} else {
			innerLayout.setBackgroundDrawable(icona);
		}

    	
    	if(null!=tvNotifica){
    		// The rounded_corners resource must be a GradientDrawable for this cast to succeed; it
    		// is filled with coloreP.
    		GradientDrawable d = (GradientDrawable)
    				(context.getResources()
					.getDrawable(R.drawable.rounded_corners));
    		
            d.setColor(coloreP);
    		tvNotifica.setBackground(d);
    		
            // Rebuilding from the RGB channels drops coloreD's alpha, so the badge text is always
            // opaque.
            int colorInt = Color.rgb(
            		Color.red(coloreD),
            		Color.green(coloreD),
            		Color.blue(coloreD));
            tvNotifica.setTextColor(colorInt);
    	}
    }

	public Drawable getBackground() {
		return innerLayout.getBackground();
	}

	public void setText(String text) {
		if(null != tv){
			tv.setText(text);
		}
	}

	public void setTextColor(int color) {
		if(null != tv){
			tv.setTextColor(color);
		}
	}

	public void setImageDrawable(Drawable icona) {
		if(null != iv){
			iv.setImageDrawable(icona);
		}
	}

	public void setCompoundDrawable(Drawable icona1, Drawable icona2, Drawable icona3, Drawable icona4) {
		if(null != tv){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icona1, icona2, icona3, icona4);
		    } else {
		    	tv.setCompoundDrawables(icona1, icona2, icona3, icona4);
		    }
		}
	}

	/**
	 * Both layouts carry the tag, so the click listener, which receives the inner layout, reads
	 * the same object, a Sezione in BottomPanelEventoClickListener.
	 */
	public void setTag(Object obj) {
		extLayout.setTag(obj);
		innerLayout.setTag(obj);
	}

	public RelativeLayout getLayout() {
		return extLayout;
	}

}
