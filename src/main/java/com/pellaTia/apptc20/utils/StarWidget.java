/*
 * Wraps an ImageView that shows the system's big star drawable and swaps its on and off images on
 * each click, tracking the state in selected. Calling setOnClickListener replaces the built-in
 * toggle listener. A caller that sets its own listener must call starClick itself to keep the
 * image and the state in step.
 */
package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class StarWidget {
	
private boolean selected=false;
	
	private ImageView img;

	public StarWidget(Context context) {
		img=new ImageView(context);
		img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		img.setLayoutParams(new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				starClick();
			}
		});
	}
	
	/**
	 * The widget starts unselected, so the first click shows the "on" star and returns selected as
	 * true.
	 */
	public void starClick(){
		selected=!selected;
		if(selected){
			img.setBackgroundResource(android.R.drawable.btn_star_big_on);
		}else{
			img.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	public ImageView getImageView() {
		return img;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		img.setOnClickListener(listener);
	}

	public boolean getSelected() {
		return selected;
	}
}
