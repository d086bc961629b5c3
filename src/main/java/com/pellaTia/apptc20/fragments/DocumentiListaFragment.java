/*
 * Lists the items of one parsed document feed and opens the item the user taps. setParser must be
 * called before the view is created, because onCreateView builds the adapter only when a parser is
 * present. The type picks the behaviour: 0 shows photo rolls with thumbnails and opens a
 * PhotoPager2 slide show, 1 plays a video, and 2 downloads a pdf into the external cache and hands
 * it to an outside viewer. Each open is logged through TecnoConferenceActivity.logEvent with the
 * event id from StringUtils. The downloaded pdf and its progress dialog are cleaned up in
 * onDestroy.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.apptc20.activities.TecnoConferenceActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * The lint suppression covers the HashMap<Integer, String> scheme built in setAdapter.
 */
@SuppressLint("UseSparseArrays")
public class DocumentiListaFragment extends SectionFragment{
	private WauXMLDomParser parser;
	private String idEvento, idPdf;
	private int fragmentType;
	private SharedPreferences prefs;
	private ProgressDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(prefs==null){
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		idEvento = StringUtils.getIdEvento(prefs);
		if(parser != null){
			setAdapter(parser, R.layout.documenti_2_list_item, fragmentType);
		}
		return v;
	}
	/**
	 * The scheme maps the row's text view to each item's _TITOLO child. A null parser gives an
	 * empty ArrayAdapter.
	 */
	protected void setAdapter(WauXMLDomParser p, int listItem, int fragmentType) {
		if(p!=null){
			HashMap<Integer, String> scheme = new HashMap<Integer, String>();
			scheme.put(R.id.doc2_list_item_text, "_TITOLO");
			ListAdapter adapter;
			if(fragmentType==0){
				adapter = new WauXMLAdapter(getActivity(),listItem,scheme,p){

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);

						final ImageView iv = (ImageView) v.findViewById(R.id.doc2_list_item_img);
						Node item = (Node) getItem(position);
						// Rows without a ThumbSrc child keep the layout's default image
						// visibility.
						Node thumb = getParser().getChildWithName(item,"ThumbSrc");
						if(thumb!=null){
							// The text is HTML-unescaped, and a relative path gets the base
							// address prefixed; for example "img/a.jpg" becomes
							// indirizzo+"img/a.jpg".
							String indirizzo = Html.fromHtml(thumb.getTextContent()).toString();
							if(!indirizzo.startsWith("http")){
								indirizzo = getActivity().getResources().getString(R.string.indirizzo)+indirizzo;
							}							
							// FileFinder gets a path under the app files directory built from the
							// address, plus the address itself; the file it returns is decoded and
							// shown.
							new FileFinder(context) {
								protected void onPostExecute(java.io.File result) {
									super.onPostExecute(result);
									Bitmap bitmap = BitmapFactory.decodeFile(result.getAbsolutePath());
									iv.setImageBitmap(bitmap);
									iv.setVisibility(View.VISIBLE);
								};
							}.execute(getActivity().getFilesDir().getAbsolutePath()+File.separator+indirizzo, indirizzo);
						}
						return v;
					}

				};
			}else{
				adapter = new WauXMLAdapter(getActivity(),listItem,scheme,p);
			}
			setListAdapter(adapter);
		}else{
			setListAdapter(new ArrayAdapter<String>(getActivity(), listItem));
		}
	}
	public void setParser(WauXMLDomParser parser, int type) {
		this.parser = parser;
		fragmentType  = type;
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Row positions are turned into parser items through getItemIdByIndex and then getItem.
		switch(fragmentType){
		case 0:
			startSlideShow(position);
			break;
		case 1:
			// A _FROM_YOUTUBE value of exactly "0" plays in PlayerFragment; any other value opens
			// WebPageFragment.
			if("0".equals(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_FROM_YOUTUBE").getTextContent()) ){
				startVideo(position);
			}else{
				startYouTubeVideo(position);	
			}
			
			break;
		case 2:
			showPdf(position);
			break;
		}
	}
	private void  startVideo(int position){
		Fragment f = new PlayerFragment();
		String videoSrc = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String videoId = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		Bundle b = new Bundle();
		// A relative Src is prefixed with the base address before it is passed as the "indirizzo"
		// argument.
		if(!videoSrc.startsWith("http")){
			videoSrc = getResources().getString(R.string.indirizzo)+videoSrc;
		}

		b.putString("indirizzo", videoSrc);
		f.setArguments(b);
		((TecnoConferenceActivity)getActivity()).logEvent(videoId,idEvento,"VIDEO", 1);
		mCallback.onFragmentItemSelected(f, getId(),null);
	}
	private void startYouTubeVideo(int position){
		String videoSrc = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Src").getTextContent()).toString();
		String videoId = Html.fromHtml(parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "Id").getTextContent()).toString();
		Fragment f = new WebPageFragment(videoSrc, true,true);
		((TecnoConferenceActivity)getActivity()).logEvent(videoId,idEvento,"VIDEO", 1);
		mCallback.onFragmentItemSelected(f, getId(),null);
	}

	private void showPdf(int position){
		// Stored in a field because onDestroy rebuilds the same file name to delete it.
		idPdf = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_PDF").getTextContent();
		String s= parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_PATH").getTextContent();
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.show();
		// The file goes to <externalCache>/<idEvento>/pdf_<idPdf>_<idEvento>.pdf; for example, pdf
		// 12 of event 5 becomes 5/pdf_12_5.pdf.
		new HttpToFileTask(getActivity().getExternalCacheDir().getAbsolutePath()+File.separator+idEvento, "pdf_"+idPdf+"_"+idEvento+".pdf", getActivity(), false) {
			@Override
			protected void doWithFile(File file) throws Exception {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The dialog field is dismissed here once the file is ready, and again in
				// onDestroy if the fragment goes first.
				dialog.dismiss();
				((TecnoConferenceActivity)context).logEvent(idPdf,idEvento,"PDF", 1);
				// allow handing a file:// Uri to the external PDF viewer
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try
				{
					startActivity(intent);  
				}
				catch (ActivityNotFoundException e)
				{
					// Shown when no installed app handles application/pdf.
					Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}	
			};
		}.execute(getResources().getString(R.string.indirizzo)+"pdf.do?fun=getImg&_PATH="+Uri.encode(s));
	}

	private void startSlideShow(int position){
		Fragment f = new PhotoPager2(); 
		Bundle b = new Bundle();
		((PhotoPager2)f).setParser(parser);
		// The slide show gets the same parser object, and the tapped row as "rollSelected".
		b.putInt("rollSelected", position);
		f.setArguments(b);
		// The roll's _ID_ROLL is what gets logged as a FOTO event.
		String tmp2 = parser.getChildWithName(parser.getItem(parser.getItemIdByIndex(position)), "_ID_ROLL").getTextContent();
		((TecnoConferenceActivity)getActivity()).logEvent(tmp2,idEvento,"FOTO", 1);
		mCallback.onFragmentItemSelected(f, getId(),null);
	}

	@Override
	public void onDestroy() {
		java.io.File cacheFolder = new java.io.File(getActivity().getExternalCacheDir().getAbsolutePath()+java.io.File.separator+idEvento);
		java.io.File pdfFile = new java.io.File(cacheFolder, "pdf_"+idPdf+"_"+idEvento+".pdf");
		// Deletes only the most recently opened pdf; a file that does not exist is ignored.
		pdfFile.delete();
		if(dialog!=null){
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
