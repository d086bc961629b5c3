package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.TouchImageView;

/**
 * Shows one bitmap in a zoomable view; the bitmap is passed in directly rather than through
 * fragment arguments.
 */
public class PhotoFragment extends Fragment {

	private Bitmap photo;

	public static PhotoFragment newInstance(Bitmap bm) {
		PhotoFragment fragment = new PhotoFragment();
		fragment.photo = bm;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the field set by newInstance is lost, so the bitmap is restored from
		// the saved state instead.
		if(photo == null){
			if(savedInstanceState != null){
				photo = (Bitmap) savedInstanceState.getParcelable("bitmap");
			}	
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.photo_touch_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TouchImageView imageView = (TouchImageView) view.findViewById(R.id.SingleView);
		Log.w("PHOTOFRAGMENT", "posizionata immagine");

		imageView.setBitmap(photo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The full bitmap is written into the saved state so it can be restored on recreation;
		// large images make that state large.
		super.onSaveInstanceState(outState);
		outState.putParcelable("bitmap",photo);
	}

}
