package com.pellaTia.apptc20.fragments.fotoManager;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows one bitmap in a zoomable view; the bitmap is passed in directly rather than through
 * fragment arguments.
 */
public class PhotoFragment extends Fragment {

	private Bitmap photo;
	private String photoPath;

	public static PhotoFragment newInstance(Bitmap bm) {
		PhotoFragment fragment = new PhotoFragment();
		fragment.photo = bm;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the field set by newInstance is lost, so the bitmap is restored from
		// the cache file named in the saved state instead.
		if(photo == null){
			if(savedInstanceState != null){
				photoPath = savedInstanceState.getString("bitmapPath");
				if(photoPath != null){
					photo = BitmapFactory.decodeFile(photoPath);
				}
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
		// The bitmap is written once to a cache file and only its path goes into the saved state,
		// so it can be restored on recreation without making that state large.
		super.onSaveInstanceState(outState);
		if(photo != null && photoPath == null){
			try {
				File file = File.createTempFile("photo", ".png", getActivity().getCacheDir());
				FileOutputStream out = new FileOutputStream(file);
				try {
					photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				photoPath = file.getAbsolutePath();
			} catch (IOException e) {
				Log.w("PHOTOFRAGMENT", "salvataggio immagine fallito", e);
			}
		}
		outState.putString("bitmapPath", photoPath);
	}

}
