/*
 * Builds the category list for one event, session and category. When a network is active it sends
 * three requests, for photo rolls, videos and pdf documents, and parses each response into a
 * WauXMLDomParser. As each reply arrives, onPostExecute stores the parser in its field, adds a
 * label with the item count to lista, and notifies the adapter set in onViewCreated. The pdf reply
 * (tag 2) also appends the Atti and Eposter entries that the arguments ask for, and can auto-click
 * the first row once. A click matches the row's label text to choose the next fragment, which gets
 * the matching parser. A refresh empties the list and sends the three requests again.
 */
package com.pellaTia.apptc20.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.InputStream;
import java.util.ArrayList;

public class DocumentiCategorie extends SectionFragment{
	/**
	 * Created lazily in onCreateView and read again in onListItemClick for the serialNumber passed
	 * to ProgrammaFragment.
	 */
	private SharedPreferences prefs;
	private String idEvento;
	private String idSessione, idCategoria, tipoDoc;
	private String actionbarTitle;
	private WauXMLDomParser rollParser = null, videoParser = null, pdfParser = null;
	private ArrayList<String> lista;
	/**
	 * Set after the first automatic click and never reset, so a refresh does not auto-select
	 * again.
	 */
	private boolean firstSelected = false;
	private Boolean haAtti = false, haPoster = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		if(prefs==null){
			prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		}
		// Empty when nothing is stored; "appMULTI" is sent to the server as event id "0".
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if("appMULTI".equals(idEvento)){
			idEvento = "0";
		}
		lista = new ArrayList<String>();
		// With no active network, getActiveNetworkInfo returns null and conn stays false.
		ConnectivityManager connec =  (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean conn = false;
		if(connec.getActiveNetworkInfo() != null){
			conn = connec.getActiveNetworkInfo().isConnected();
		}
		Bundle bundle = getArguments();
		if(bundle!=null){
			// A missing id falls back to the URL-encoded marker string, so the query parameter is
			// never left blank; the null checks below cover a missing bundle or an explicit null
			// value.
			idSessione = bundle.getString("idSessione", Uri.encode("#_IS_NULL_#"));
			idCategoria = bundle.getString("idCategoria", Uri.encode("#_IS_NULL_#"));
		}
		if(idSessione==null){
			idSessione=Uri.encode("#_IS_NULL_#");
		}
		if(idCategoria==null){
			idCategoria=Uri.encode("#_IS_NULL_#");
		}
		// Offline, no request is made: the dialog only closes and re-notifies the still-empty
		// adapter, so the list stays empty until a refresh.
		if(conn){ 
			creaIParser();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_documenti).setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();    
		}
		return v;
	}
	private void creaIParser(){
		// Guards getResources, which needs the fragment attached; refreshContent may call this
		// later.
		if(isAdded()){
			// _ID_TIPO is appended only when tipoDoc was passed; the three URLs differ only in the
			// endpoint (rolls.do, video.do, pdf.do), and the tag picks which field and label each
			// result fills.
			creaParser(rollParser, 0, getResources().getString(R.string.indirizzo)+"rolls.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+"&_ID_SESSIONE="+idSessione+"&_ID_EVENTO="+idEvento+(tipoDoc!=null?"&_ID_TIPO="+tipoDoc:""),haAtti, haPoster);
			creaParser(videoParser, 1, getResources().getString(R.string.indirizzo)+"video.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+"&_ID_SESSIONE="+idSessione+"&_ID_EVENTO="+idEvento+(tipoDoc!=null?"&_ID_TIPO="+tipoDoc:""),haAtti, haPoster);
			creaParser(pdfParser, 2, getResources().getString(R.string.indirizzo)+"pdf.do?fun=getAll&sprq=FROMAPP&_ID_CATEGORIA="+idCategoria+"&_ID_SESSIONE="+idSessione+"&_ID_EVENTO="+idEvento+(tipoDoc!=null?"&_ID_TIPO="+tipoDoc:""),haAtti, haPoster);
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter reads the lista field on every call, so it also sees the new list that
		// refreshContent creates; rows are reused through convertView and each row's id is its
		// position.
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View itemView = convertView;
				if(itemView == null) {
					itemView = (View) inflater.inflate(

							R.layout.documenti_2_list_item, parent, false);

				}

				final TextView textView = (TextView)itemView.findViewById(R.id.doc2_list_item_text);
				textView.setText(lista.get(position));

				return itemView;

			}

			@Override
			public Object getItem(int position) {

				return lista.get(position);

			}

			@Override
			public int getCount() {

				return lista.size();

			}

			@Override
			public long getItemId(int position) {

				return position;

			}
		};

		setListAdapter(adapter);
	}

	// tag: 0 = photo rolls, 1 = videos, 2 = pdf documents
	private void creaParser(WauXMLDomParser parser, final int tag, String url, final Boolean haAtti, final Boolean haEposter){
		new UrlConnectionTask<WauXMLDomParser>(getActivity()){

			@Override
			protected WauXMLDomParser processResponse(InputStream response) {

				try {

					return new WauXMLDomParser(response);

				} catch (Exception e) {

					ContainerActivity.handleException(e);

					return null;

				}

			}

			@Override
			protected void onPostExecute(WauXMLDomParser result) {

				super.onPostExecute(result);


				// Rows appear in the order the replies arrive, not by tag. A rolls reply with 3
				// items adds "<Foto> (3)", and a reply with 0 items adds nothing.
				switch(tag){
				case 0:
					rollParser = result;
					if(rollParser != null && rollParser.getItemsLength()>0){
						lista.add(context.getResources().getString(R.string.Foto)+" ("+Integer.toString(rollParser.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}

					break;
				case 1:
					videoParser = result;
					if(videoParser != null && videoParser.getItemsLength()>0){
						lista.add(context.getResources().getString(R.string.Video)+" ("+Integer.toString(videoParser.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}

					break;
				case 2:
					pdfParser = result;
					if(pdfParser != null && pdfParser.getItemsLength()>0){
						lista.add(context.getResources().getString(R.string.Altro)+" ("+Integer.toString(pdfParser.getItemsLength()) + ")");
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// These flags come from the arguments, not from the server, so these rows are
					// added whenever the pdf reply arrives, even when that reply failed.
					if(haAtti){
						lista.add(context.getResources().getString(R.string.Atti));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					if(haEposter){
						lista.add(context.getResources().getString(R.string.Eposter));
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
					// Only on devices whose deviceName string lacks "PHONE", and only when the
					// fragment is still attached. Row 0 is whichever row was added first by the
					// time the pdf reply arrived.
					if(!firstSelected
							&& !context.getResources().getString(R.string.deviceName).contains("PHONE")
							&& lista.size()>0
							&&getActivity() != null){
						ListView l = getListView();
						int position = 0;
						l.performItemClick(l,position,l.getItemIdAtPosition(position));
						firstSelected = true;
					}
				}
				// Runs after each of the three replies, so the refresh indicator stops at the
				// first one.
				mSwipeRefreshLayout.setRefreshing(false);
			}


		}.execute(url);
		
	}
	@Override
	public void setListAdapter(ListAdapter adapter) {

		super.setListAdapter(adapter);

		if(getResources().getString(R.string.deviceName).equals("PHONE")){
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		BaseAdapter ba = (BaseAdapter)getListAdapter();
		// Rows are identified by their label text. Foto is tested first, then Video, then Altro,
		// so a label that contains more than one of these goes to the first match.
		String s = (String) ba.getItem(position);
		Fragment f;
		if(s.contains(getResources().getString(R.string.Foto))
				||
				((s.contains(getResources().getString(R.string.Video))
						|s.contains(getResources().getString(R.string.Altro))))){

			f = new DocumentiListaFragment();
			DocumentiListaFragment dlf = (DocumentiListaFragment) f;
			if(s.contains(getResources().getString(R.string.Foto))){
				dlf.setParser(rollParser,0);
			}else if(s.contains(getResources().getString(R.string.Video))){
				dlf.setParser(videoParser, 1);
			}else if(s.contains(getResources().getString(R.string.Altro))){
				dlf.setParser(pdfParser, 2);
			}

		}else{
			if(s.contains(getResources().getString(R.string.Atti))){
				f = new ProgrammaFragment();
				Bundle b = new Bundle();
				// When nothing is stored, serialNumber defaults to a single space.
				b.putString("serialNumber", prefs.getString("serialNumber", " "));
				f.setArguments(b);
			}else{
				f = new EposterTopicsFragment();
				f.setArguments(new Bundle());
			}
		}
		mCallback.onFragmentItemSelected(f, getId(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and needs arguments to be set; a missing boolean reads as
		// false.
		tipoDoc = getArguments().getString("tipoDoc");
		haAtti = getArguments().getBoolean("haAtti");
		haPoster = getArguments().getBoolean("haPoster");
		// The title shown when this fragment was created is saved here and put back in onResume,
		// so returning to this screen restores it.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(actionbarTitle);
	}
	@Override
	protected void refreshContent() {
		// Replaces the list rather than clearing it; the adapter picks up the new list on the next
		// notify from a reply.
		lista = new ArrayList<String>();
		creaIParser();
		
	}
	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}
}
