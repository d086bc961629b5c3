/*
 * Full-screen photo gallery: builds a list of image addresses from an XML parser handed in through
 * setParser and pages through them with a ViewPager whose adapter creates one PhotoFragment2 per
 * address. creaLista runs in onCreateView and fills urlList; onViewCreated attaches the adapter,
 * jumps to currentPage and drops the parser references. The action bar title shows the page as
 * "n", the R.string.di text and the total; banner and drawer are hidden while resumed and restored
 * on pause together with the original title. The share menu item downloads the current page's
 * image again and passes it to other apps through a static bitmap and the static share method.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.NodeList;

public class PhotoPager2 extends BasicFragment{

	/**
	 * Set by setParser before the view is created, read once by creaLista and cleared in
	 * onViewCreated, so a recreated view only sees a parser if setParser is called again.
	 */
	private WauXMLDomParser tmpParser;
	
	/**
	 * Wraps the selected nodes so the item Src values can be collected; also cleared in
	 * onViewCreated.
	 */
	private WauXMLDomParser finalParser;
	private ViewPager pager;
	/**
	 * Absolute image addresses, one per page; the adapter's count and the title's total both come
	 * from its size.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	private ViewPager.OnPageChangeListener pageListener;
	/**
	 * Zero-based page index, seeded from the "position" argument in creaLista and kept current by
	 * the page listener.
	 */
	private int currentPage=0;
	private ImagesPagerAdapter imageAdapter;
	/**
	 * Static so share(Activity) can read it without an instance; holds the last bitmap downloaded
	 * for sharing until the next download replaces it.
	 */
	private static Bitmap bitmapToShare;
	/**
	 * Title shown before this fragment appeared, restored in onPause.
	 */
	private CharSequence actionbarTitle;


	
	public void setParser(WauXMLDomParser parser) 
	{	
		tmpParser=parser;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Captured before super and before anything here changes the title; the activity must have
		// an action bar with a title at this point.
		actionbarTitle=getActivity().getActionBar().getTitle().toString();
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The "appMULTI" event id is mapped to "0", so preference keys become e.g. "...HASHTAG0"
		// and "...PRINCIPALE0".
		if("appMULTI".equals(idEvento))
		{
			idEvento="0";
		}
		// Colour lookup falls back from the event's key to the appMULTI key, then to the platform
		// light background colour; it tints the share icon.
		verdone=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+"appMULTI", getResources().getColor(android.R.color.background_light)));
		
		
	}

	private String idEvento;
	private SharedPreferences prefs;
	private int verdone;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View layout=inflater.inflate(R.layout.viewpage_fullscreen, container,false);
		pager=(ViewPager)layout.findViewById(R.id.photo_container);
		// Runs before the title is set so urlList.size() already holds the real total.
		creaLista();
		
		ActionBar bar=getActivity().getActionBar();
		if(bar!=null)
		{
			// The title starts at page 1 here; onViewCreated and onResume set it to currentPage,
			// which may come from the "position" argument.
			bar.setTitle("1 "+getResources().getString(R.string.di)+" "+Integer.toString(urlList.size()));
		}
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		pageListener=new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state) 
			{}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{}

			@Override
			public void onPageSelected(int position)
			{
				ActionBar bar=getActivity().getActionBar();
				if(bar!=null)
				{			
					// Example: selecting position 2 with 5 addresses gives "3", the di text, then
					// "5"; currentPage is stored so onResume can rebuild the same title.
					bar.setTitle(Integer.toString(position+1)+" "+getResources().getString(R.string.di)+" "+Integer.toString(urlList.size()));
				}
				currentPage=position;
			}
		};
		pager.setOnPageChangeListener(pageListener);
		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		imageAdapter = new ImagesPagerAdapter(getChildFragmentManager());
		pager.setAdapter(this.imageAdapter);
		// Jumps without smooth scrolling, so the pager opens directly on the page chosen by the
		// "position" argument.
		pager.setCurrentItem(currentPage, false);
			
		
		tmpParser=null;
		finalParser=null;
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.actionbar_menu_share,menu);
		prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
		final String hashtag=prefs.getString("com.pellaTia.apptc20.HASHTAG"+idEvento, "");
		MenuItem twitter=menu.findItem(R.id.btn_twitter);
		// The Twitter item only appears when a hashtag is stored for this event; tapping it opens
		// the hashtag page through ACTION_VIEW.
		if(!"".equals(hashtag) && hashtag!=null)
		{
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/hashtag/"+hashtag));
					startActivity(intent);
					return false;
				}
			});
		}
		else
			twitter.setVisible(false);
		
		
		MenuItem share=menu.findItem(R.id.menu_item_share);
		Drawable icon=getResources().getDrawable(R.drawable.share);
		// MULTIPLY keeps the icon's shape and tints it with the colour read in onCreate.
		icon.setColorFilter(verdone,PorterDuff.Mode.MULTIPLY);
		share.setIcon(icon);
		share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				onShareClick();
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Throws ClassCastException when the activity is not a BannerActivity; onResume catches it.
	 */
	public void hideBanner()
	{
		((BannerActivity)getActivity()).setSponsorVisibility(View.GONE);
		((BannerActivity)getActivity()).setDrawerVisibility(View.GONE);
	}
	
	@Override
	public void onPause() 
	{
		try
		{
			((BannerActivity)getActivity()).setSponsorVisibility(View.VISIBLE);
			((BannerActivity)getActivity()).setDrawerVisibility(View.VISIBLE);
		}
		catch(ClassCastException e)
		{
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}
		// Restoring in onPause gives the host back its action bar and title as soon as the gallery
		// leaves the foreground.
		getActivity().getActionBar().show();
		getActivity().getActionBar().setTitle(actionbarTitle);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		try
		{
			hideBanner();
		}
		catch(ClassCastException e)
		{
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}
		ActionBar bar=getActivity().getActionBar();
		if(bar!=null)
		{
			bar.setTitle(Integer.toString(currentPage+1)+" "+getResources().getString(R.string.di)+" "+Integer.toString(urlList.size()));
		}
		// Hides the target fragment's menu items while the gallery is shown; onDestroyView makes
		// them visible again.
		if(getTargetFragment()!=null)
			getTargetFragment().setMenuVisibility(false);
		
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		pager.onSaveInstanceState();
		super.onSaveInstanceState(outState);
	}
	

	
	@Override
	public void onDestroyView() 
	{
		
		super.onDestroyView();
		File images=new File(getActivity().getFilesDir(),"images");
		images.delete();
		if(getTargetFragment()!=null)
			getTargetFragment().setMenuVisibility(true);
	}
	
	/**
	 * FragmentStatePagerAdapter destroys page fragments the pager no longer keeps, saving their
	 * state, and calls getItem to build them again when needed.
	 */
	private class ImagesPagerAdapter extends FragmentStatePagerAdapter 
	{
		
		public ImagesPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int index) 

		{
			PhotoFragment2 fr=new PhotoFragment2();
			Bundle b=new Bundle();
			// index runs from 0 to getCount()-1, so it is always a valid position in urlList.
			b.putString("url", urlList.get(index));
			fr.setArguments(b);
			
			return fr;
		}

		@Override
		public int getCount() 
		{
			return urlList.size();
		}

		@Override
		public int getItemPosition(Object object) 
		{
			// A page whose fragment has no address reports POSITION_NONE so an adapter refresh
			// replaces it; every other page keeps its position.
			if(object instanceof PhotoFragment2)
			{
				if(((PhotoFragment2)object).getUrl()==null)
					return POSITION_NONE;
			}
			return POSITION_UNCHANGED;
		}

	}
	
	private void creaLista()
	{
		Bundle params=getArguments();
	
		NodeList nodes=null;
	
		// Without a "url" argument the photos are the "ElencoFoto" children of the item picked by
		// "rollSelected"; with one, every parser item is a photo and the start page comes from
		// "position". The "url" value itself is not read further.
		if(params.getString("url")==null)
		{
			if(tmpParser!=null)
			{
				nodes=tmpParser.getChilds(tmpParser.getItem(tmpParser.getItemIdByIndex(params.getInt("rollSelected"))), "ElencoFoto");
				
			}
		}
		else
		{
			if(tmpParser!=null)
				nodes=tmpParser.getItems();
			currentPage=params.getInt("position");
			

		}

		try {
			// Any failure here, including while rewriting addresses, goes to
			// ContainerActivity.handleException and leaves urlList as far as it was filled or
			// rewritten.
			finalParser=new WauXMLDomParser(nodes, null, null, (String) null);
		
		
			urlList=finalParser.getAllChildsWithNameTagValue("item", "Src");
		
			for(int i=0;i<urlList.size();i++)
			{
				// fromHtml decodes entities, e.g. "a&amp;b.jpg" becomes "a&b.jpg"; a value not
				// starting with "http", such as "img/1.jpg", gets the indirizzo string put in
				// front of it.
				String url=Html.fromHtml(urlList.get(i)).toString();
				if(!url.startsWith("http"))
				{
					url=getActivity().getResources().getString(R.string.indirizzo)+url;
				}
				urlList.set(i, url);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}
	
	private void onShareClick()
	{
		getShareIntent();
	}


	public void getShareIntent() {

		// Does nothing with an empty list or before the pager exists.
		if(urlList.size()>0 && pager!=null)
		{
			// The page index is captured now, so a swipe during the download does not change which
			// image is shared.
			final int pag=pager.getCurrentItem();

			
			try{
				getActivity();

				AsyncTask<Object, Object, Bitmap> task=new AsyncTask<Object, Object, Bitmap>() {


					@Override
					protected Bitmap doInBackground(Object... args) {

						Bitmap bitmap =PhotoFragment2.getBitmapFromURL(urlList.get(pag));
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap bm) 
					{
						super.onPostExecute(bm);
						if(bm!=null)
						{
							// The bitmap stays stored even when the storage permission check
							// fails, so a later call to share can still use it.
							bitmapToShare=bm;
							if(PermissionUtils.checkPermissionWRITE_EXTERNAL_STORAGE(getActivity()))
								PhotoPager2.share(getActivity());
						}
					}

				};
				task.execute();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void share(Activity context) {
		if(bitmapToShare!=null){
			// insertImage writes the bitmap to the media store and returns its content Uri as a
			// string; the intent's MIME type is then looked up from that Uri.
			String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmapToShare, "Image Description", null);
			Uri uri = Uri.parse(path);
			Intent in=new Intent(Intent.ACTION_SEND);
			// Lets the receiving app read the media Uri.
			in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			in.setDataAndType(uri, context.getContentResolver().getType(uri));  
			in.putExtra(android.content.Intent.EXTRA_STREAM,uri );
			if(in!=null)
			{
				context.startActivity(in);
			}	
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
	}
}
