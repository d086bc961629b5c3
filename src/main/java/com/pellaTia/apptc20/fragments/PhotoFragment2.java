/*
 * Shows one remote image full screen as a page of PhotoPager2, which passes the address in the
 * "url" argument. onCreate reads that argument and onCreateView inflates the layout. onResume
 * wires a tap toggle for the drawer and action bar, then starts caricaFoto, which downloads the
 * bitmap on an AsyncTask through getBitmapFromURL while a progress dialog may be shown. onPause
 * clears the image and dismisses the dialog, so each resume downloads the image again;
 * getBitmapFromURL is static and is also used by PhotoPager2 for sharing.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PhotoFragment2 extends BasicFragment {


	private String url;
	
	private ImageView iv;
	private ProgressDialog dialog;
	/**
	 * Whether drawer and action bar are visible; starts as shown and flips on each tap of the
	 * image.
	 */
	private boolean headershown=true;

	public String getUrl(){
		return this.url;
	}
	
	public Uri getSharePath()
	{
	
		// Downloads on the calling thread, writes the bitmap to the media store, and returns the
		// Uri parsed from the returned path string.
		Bitmap bitmap =getBitmapFromURL(url);
		String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
	            bitmap, "Image Description", null);
	    Uri uri = Uri.parse(path);
	    return uri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle b=this.getArguments();
		// Requires an arguments bundle; PhotoPager2's adapter always sets one holding "url".
		this.url=b.getString("url");
		Log.d("PHOTOFRAGMENT2", "creato fragment ");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
	{


		View view =inflater.inflate(R.layout.photo_view, container, false);
		// Hiding the sponsor works only when the hosting activity implements BannerActivity; any
		// other activity just gets a log line.
		try
		{
			((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		}
		catch(ClassCastException e)
		{
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}

		iv=(ImageView)view.findViewById(R.id.SingleView);
		return view;

	}

	@Override
	public void onResume() 
	{
		final ImageView imv=(ImageView)getView().findViewById(R.id.SingleView);
		// Each tap flips headershown: from shown it hides the drawer and action bar, otherwise it
		// shows them again; the tap handler treats the activity as a BannerActivity.
		imv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked)
			{
				if(headershown)
				{
					((BannerActivity)getActivity()).setDrawerVisibility(View.GONE);

					getActivity().getActionBar().hide();
				}
				else
				{
					((BannerActivity)getActivity()).setDrawerVisibility(View.VISIBLE);

					getActivity().getActionBar().show();
				}
				headershown=!headershown;

			}
		});

		if(url!=null)
		{
			caricaFoto(imv);
		}
		else
		{
			// Without an address, a centered indeterminate progress drawable is displayed in place
			// of a photo.
			imv.setScaleType(ImageView.ScaleType.CENTER);
			imv.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
		}
		super.onResume();
	}

	
	private void caricaFoto(final ImageView imv)
	{
		// The dialog is only created when isVisible() is true, so dialog can stay null; every
		// dismiss below checks for that.
		if(this.isVisible())
		{
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.show();
		}
		AsyncTask<Object,Object,Bitmap> task=new AsyncTask<Object,Object,Bitmap>(){

			@Override
			protected Bitmap doInBackground(Object... args)
			{
				Bitmap b=getBitmapFromURL(url);
				return b;
			}

			@Override
			protected void onPostExecute(Bitmap bm)
			{
				super.onPostExecute(bm);
				// A failed download (null) leaves whatever the view already shows.
				if(bm!=null)
				{
					imv.setImageBitmap(bm);
				}
				if(dialog!=null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		};
		task.execute();
	}

	public static Bitmap getBitmapFromURL(String URL)
	{
		
		try {
			// Reads the whole response into memory through 8000-byte buffers before decoding, so
			// it blocks until the full image has arrived.
			BufferedInputStream in = new BufferedInputStream(new URL(URL).openStream(), 8000);
		
			ByteArrayOutputStream out = new ByteArrayOutputStream();
		
			BufferedOutputStream bufout = new BufferedOutputStream(out,8000);
			copy(in, bufout);
		
			// Flushing pushes bytes still held in the buffered stream into out; without it up to
			// 8000 trailing bytes of the image would be missing from toByteArray.
			bufout.flush();
			byte[] data = out.toByteArray();
		
			// decodeByteArray returns null when the bytes are not a decodable image, and an
			// IOException also yields null, so every caller must check for null.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, out.size());
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}



	private static void copy(InputStream in, OutputStream out)
			throws IOException {
		int len;
		// Copies in 256-byte chunks until read returns -1 at end of stream; neither stream is
		// closed here.
		byte[] buf = new byte[256];

		for (;;) {
			len = in.read(buf);
			if (len < 0) {
				break;
			}
			out.write(buf, 0, len);
		}
	}


	@Override
	public void onDestroy() 
	{
		Log.d("PHOTOFRAGMENT2", "ondestroy fragment ");
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onPause() 
	{
		Log.d("PHOTOFRAGMENT2", "onpause fragment ");
		// Clearing the bitmap on pause drops the view's reference to it; onResume loads the image
		// again.
		iv.setImageBitmap(null);
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {



		super.onHiddenChanged(hidden);
	}
	
	

}
