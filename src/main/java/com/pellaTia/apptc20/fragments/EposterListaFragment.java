/*
 * Lists the e-posters held in the shared DOM parser, one row per item with its title and author. A
 * header is filled from the "titolo", "data" and "sala" arguments, and its color is read from
 * preferences the same way as in EposterDetailFragment. The list adapter is rebuilt on every
 * onResume. Tapping a row opens EposterDetailFragment for that poster through mCallback, with the
 * same parser.
 */
package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLAdapter;

import java.util.HashMap;

import org.w3c.dom.Node;

public class EposterListaFragment extends SectionFragment {

	private SharedPreferences prefs;
	private String idEvento;
	private int verdone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Read directly rather than through StringUtils. "appMULTI" is mapped to "0", so the color
		// lookup below tries "PRINCIPALE0" before the "appMULTI" key.
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(idEvento)) {
			idEvento="0";
		}

		verdone = prefs.getInt( "com.pellaTia.apptc20.PRINCIPALE" +  idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.eposter_list_layout, null);
		Bundle args =getArguments();
		((TextView) v.findViewById(R.id.topic_titolo)).setText(Html.fromHtml(args.getString("titolo","")));
		((TextView) v.findViewById(R.id.topic_data)).setText(Html.fromHtml(args.getString("data","")));
		((TextView) v.findViewById(R.id.topic_sala)).setText(Html.fromHtml(args.getString("sala","")));
		v.findViewById(R.id.topic_details).setBackgroundColor(verdone);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Maps each row view id to the name of the child node whose text fills it.
		HashMap<Integer,String> views = new HashMap<Integer,String>(); 
		views.put(R.id.titolo_sessione, "_TITOLO_EPOSTER");
		views.put(R.id.info_sessione, "_AUTORE");

		WauXMLAdapter adapter=new WauXMLAdapter(getActivity(), R.layout.programma_list_item, views, domParser,null,null,false,null,null) {
			
			@Override

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Node item = (Node) getItem(position);
				Node hasPdf = domParser.getChildWithName(item,"HasPDF");
				if (hasPdf!=null && "1".equals(hasPdf.getTextContent())) {
					// The icon is made visible only for the exact text "1".
					v.findViewById(R.id.icona_abstract).setVisibility(View.VISIBLE);
				}
				return v;
				
			}
		};
		
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter adapter=(WauXMLAdapter) getListAdapter();
		Node item = (Node) adapter.getItem(position);

		// The id is read with the adapter's own parser from the tapped node's _ID_EPOSTER child.
		String idPoster= adapter.getParser().getChildWithName(item,"_ID_EPOSTER").getTextContent();
		
		EposterDetailFragment eposterView = new EposterDetailFragment();
		Bundle args=new Bundle();
		args.putString("idPoster", idPoster);
		eposterView.setArguments(args);
		// The detail fragment looks the poster up by id in this parser, so it must be handed over
		// before the fragment is shown.
		eposterView.setDomParser(domParser);
		mCallback.onFragmentItemSelected(eposterView, this.getId(),null);
	}
}
