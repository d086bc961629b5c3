/*
 * Shows a single bitmap full screen and, on each tap, hides or shows the host's drawer and action
 * bar together; the host must be a BannerActivity, and its sponsor area is hidden when the view is
 * created. The bitmap lives only in a field set by newInstance, so when it is null a centered
 * progress drawable is shown instead.
 */
package com.pellaTia.apptc20.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

public class PhotoFragment extends BasicFragment {
	
	ImageView iv;
	
	/**
	 * Starts true, so the first tap hides the drawer and action bar and the next one shows them
	 * again.
	 */
	private boolean headershown=true;
	
	private Bitmap photo;

	/**
	 * Stores the bitmap directly in the field; no arguments bundle is used.
	 */
	static PhotoFragment newInstance(Bitmap photo) {
		PhotoFragment f = new PhotoFragment();

		f.photo = photo;
		
		return f;
	}
	
	public Bitmap getPhoto()
	{
		return photo;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("PHOTOFRAGMENT", "creato fragment ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.photo_view, container, false);
		((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		final ImageView iv = (ImageView) view.findViewById(R.id.SingleView);
		this.iv = iv;
		iv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if(headershown)
				{
					//NASCONDI
					((BannerActivity)getActivity()).setDrawerVisibility(View.GONE);
					getActivity().getActionBar().hide();
				}
				else
				{
					//MOSTRA
					((BannerActivity)getActivity()).setDrawerVisibility(View.VISIBLE);
					getActivity().getActionBar().show();
				}
				headershown=!headershown;
			}
			
		});
		
		
		if (photo != null)
			iv.setImageBitmap(photo);
		else
		{
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		}
		
	}
	
	@Override
	public void onDestroy() {
		Log.d("PHOTOFRAGMENT", "ondestroy fragment ");
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.d("PHOTOFRAGMENT", "onpause fragment ");
		super.onPause();
	}
}
