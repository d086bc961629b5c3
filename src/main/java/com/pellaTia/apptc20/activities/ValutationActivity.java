/*
 * Shows a list of rating criteria, each with a star widget, and sends the chosen votes to the
 * server. On creation it reads the event id, the user name and two colours from shared
 * preferences. scaricaCriteri then fetches the ratings the server holds for this event, session
 * and device id, and builds CriteriAdapter from the criterion texts and ids passed in the intent.
 * The adapter keeps one star widget per criterion position, set from any downloaded ratings. The
 * save button collects those votes, pairs them with the criterion ids, posts them as an insert
 * request and closes the screen once the server replies.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.MoreStarWidget;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("InflateParams")
public class ValutationActivity extends Activity {
	/**
	 * Shown while the existing ratings download; dismissed when a parsed reply arrives or in
	 * onPause.
	 */
	private ProgressDialog pDial;
	/**
	 * Ratings already on the server, keyed by criterion id with the vote as text; once non-empty,
	 * saving is disabled and each widget starts at its stored vote.
	 */
	private HashMap<String, String> valutazioni = new HashMap<String, String>();
	private SharedPreferences prefs;
	private String idEvento;
	private ListView list;
	/**
	 * Background colour for the toolbar and tools area; verdone below colours the title and the
	 * button texts.
	 */
	private int verdino;
	private int verdone;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		email = prefs.getString(getString(R.string.username_salvato)+idEvento, "");
		// Each colour tries the per-event key first, then the app-wide MULTI key, then the
		// platform light background colour.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// The layout must be set before the findViewById calls, including the one scaricaCriteri
		// makes for the list when its download completes.
		setContentView(R.layout.valutazioni_layout);
		
		final Intent i = getIntent();
		final Button salva = (Button) findViewById(R.id.save);
		scaricaCriteri(i, salva);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		this.setActionBar(toolbar);
		toolbar.setBackgroundColor(verdino);
		toolbar.setTitleTextColor(verdone);

		
		findViewById(R.id.tools).setBackgroundColor(verdino);
		salva.setTextColor(verdone);
		final Button undo = (Button) findViewById(R.id.undo);
		undo.setTextColor(verdone);
		
		salva.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// getVoti reads one star widget per criterion from starList.
				int[] voti = ((CriteriAdapter)list.getAdapter()).getVoti();
				// Example: votes {3,5} become "3,5" and ids {"12","7"} become "12,7", so position
				// i of Valori pairs with position i of Criteri.
				String valori = createListString(voti);
				ArrayList<String> idCriteri = getIntent().getStringArrayListExtra("idCriteri");
				int[] criteri = new int[idCriteri.size()];
				for(int i = 0; i < idCriteri.size(); i++){
					// Criterion ids must be decimal integers; a non-numeric id throws
					// NumberFormatException here.
					criteri[i] = Integer.parseInt(idCriteri.get(i));
				}
				String idCriteriString = createListString(criteri);
				// Insert request carrying the event, the session, both comma lists and the
				// device's ANDROID_ID.
				String url = getResources().getString(R.string.indirizzo) + "valutazioni.do?fun=upd&!nativeeditor_status=inserted&_ID_EVENTO=" + idEvento +
						"&_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + "&Valori=" + valori +
						"&Criteri=" + idCriteriString + "&_ID_DEVICE=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				new UrlConnectionTask<String>(ValutationActivity.this){
					@Override
					protected String processResponse(InputStream responseStream) {
						try{
						
							WauXMLDomParser parser = new WauXMLDomParser(responseStream);
							
							NodeList items = parser.getItems();
							// Each message element overwrites the status with its text, so the
							// last message wins. An action element's type attribute is used only
							// while the status is still error.
							String status = "error";
							for(int i = 0; i < parser.getItemsLength(); i++){
								if(items.item(i).getNodeName().equals("message")){
									status = items.item(i).getTextContent();
								}
								if(items.item(i).getNodeName().equals("action")){
									if(status.equals("error")){
										status = items.item(i).getAttributes().getNamedItem("type").getTextContent();
									}
								}
							}
						
							// Any parse failure, including an action element with no type
							// attribute, lands in the catch and yields error.
							return status;
						
						}catch(Exception e){
							e.printStackTrace();
						}
						return "error";
					}
					
					protected void onPostExecute(String result) {
						// Matching is by substring of the status; the activity finishes whatever
						// the outcome.
						if(result.contains("duplicata"))
							Toast.makeText(ValutationActivity.this, "Valutazione già inserita", Toast.LENGTH_LONG).show();
						else if(result.contains("successo")) 
							Toast.makeText(ValutationActivity.this, "Inserimento riuscito", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(ValutationActivity.this, "Errore nell'inserimento", Toast.LENGTH_LONG).show();
						finish();
						super.onPostExecute(result);
					}
				}.execute(url);
				
			}
		});
		
		undo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the dialog so it does not outlive the paused activity's window.
		if(pDial != null && pDial.isShowing())
			pDial.dismiss();
	}

	private void scaricaCriteri(final Intent i, final Button salva) {

		// Reuses a dialog that is still showing instead of stacking a second one.
		if(pDial == null || !pDial.isShowing()){
			pDial = new ProgressDialog(ValutationActivity.this);
			pDial.setIndeterminate(true);
			pDial.show();
		}
		new UrlConnectionTask<WauXMLDomParser>(this){
			@Override
			protected WauXMLDomParser processResponse(InputStream responseStream) {
				try {
					// Each listed parse or stream exception is passed to
					// ContainerActivity.handleException, and null is returned, which skips filling
					// valutazioni.
					return new WauXMLDomParser(responseStream);
				} catch (IllegalStateException e) {
					ContainerActivity.handleException(e);
				} catch (IOException e) {
					ContainerActivity.handleException(e);
				} catch (ParserConfigurationException e) {
					ContainerActivity.handleException(e);
				} catch (SAXException e) {
					ContainerActivity.handleException(e);
				}
				return null;
			}
			
			protected void onPostExecute(WauXMLDomParser result) {
				super.onPostExecute(result);
				if(result != null){
					// Each item gives its _ID_CRITERIO text as key and its _VALORE text as value.
					// Items lacking either child are skipped, and a repeated id keeps the last
					// value.
					for(int i = 0; i < result.getItemsLength(); i++){
						Node n = result.getItem(result.getItemIdByIndex(i));
						Node valore = result.getChildWithName(n, "_VALORE");
						Node idCriterio = result.getChildWithName(n, "_ID_CRITERIO");
						if(valore != null && idCriterio != null)
							valutazioni.put(idCriterio.getTextContent(), valore.getTextContent());
					}
					if(pDial != null && pDial.isShowing())
						pDial.dismiss();
				}
				// valutazione già inviata: il salvataggio viene disattivato
				if(valutazioni.size() > 0)
					salva.setOnClickListener(null);
				list = (ListView)findViewById(R.id.elenco);
				// criteri holds the question texts and idCriteri the ids in the same order; one
				// adapter position indexes both lists.
				ArrayList<String> criteri = i.getStringArrayListExtra("criteri");
				list.getAdapter();
				CriteriAdapter a = new CriteriAdapter(this.context, R.layout.valutazioni_list_item, R.id.valutazione_domanda, criteri, getIntent().getStringArrayListExtra("idCriteri"));
				list.setAdapter(a);
			}
			
		}.execute(getResources().getString(R.string.indirizzo) + "valutazioni.do?fun=getAll&_ID_EVENTO=" + idEvento +
				"&_ID_SESSIONE=" + getIntent().getStringExtra("idSessione") + "&_ID_DEVICE=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		
	}
	
	private class CriteriAdapter extends ArrayAdapter<String>{
		
		private ArrayList<String> criteri;
		private ArrayList<String> idCriteri;
		/**
		 * Parallel to layoutList: index i holds the widget for criterion position i, or null until
		 * that position is first requested.
		 */
		private ArrayList<MoreStarWidget> starList = new ArrayList<MoreStarWidget>();
		// getLayout builds a new layout around the widget's stars on each call, so each is built once
		private ArrayList<LinearLayout> layoutList = new ArrayList<LinearLayout>();
		
		public CriteriAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> criteri, ArrayList<String> idCriteri) {
			super(context, resource, textViewResourceId, criteri);
			this.criteri = criteri;
			this.idCriteri = idCriteri;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; otherwise it inflates a new one without a
			// parent.
			if(convertView == null){
				LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.valutazioni_list_item, null);
			}
			TextView domanda = ((TextView)convertView.findViewById(R.id.valutazione_domanda));
			
			domanda.setText(Html.fromHtml(criteri.get(position)));
			LinearLayout relativeLayout = (LinearLayout)convertView;
			// il widget delle stelle viene creato una sola volta per criterio
			if(relativeLayout.getChildCount() > 1)
				relativeLayout.removeViewAt(1);
			// The cached layout is detached from any row that showed it before, because a view can
			// have only one parent and addView would throw otherwise.
			getWidget(position);
			LinearLayout layout = layoutList.get(position);
			if(layout.getParent() != null)
				((ViewGroup)layout.getParent()).removeView(layout);
			// Rows become non-clickable and non-focusable once stored ratings exist, and clickable
			// again otherwise.
			if(valutazioni.size() > 0){
				convertView.setClickable(false);
				convertView.setFocusable(false);
			}else{
				convertView.setClickable(true);
				convertView.setFocusable(true);
			}
			relativeLayout.addView(layout);
			

			return convertView;
		}
		
		private MoreStarWidget getWidget(int position){
			// Grows both lists with nulls up to the position; example: position 3 on empty lists
			// adds four nulls to each.
			while(starList.size() <= position){
				starList.add(null);
				layoutList.add(null);
			}
			MoreStarWidget widget = starList.get(position);
			if(widget == null){
				widget = new MoreStarWidget(ValutationActivity.this);
				LinearLayout layout = widget.getLayout();
				layout.setGravity(Gravity.RIGHT);
				layoutList.set(position, layout);
				// Restores the stored vote by looking up the criterion id at the same position.
				if(valutazioni.size() > 0){
					widget.setVoto(Integer.parseInt(valutazioni.get(idCriteri.get(position))));
				}
				starList.set(position, widget);
			}
			return widget;
		}
		
		/**
		 * Returns votes in criterion order, one per row; starList holds one widget per criterion
		 * position.
		 */
		public int[] getVoti(){
			// Goes through getWidget, so criteria never scrolled into view still get a widget and
			// report its initial vote, or the stored one when ratings exist.
			int[] voti = new int[criteri.size()];
			for(int i = 0; i < criteri.size(); i++){
				voti[i] = getWidget(i).getVoto();
			}
			return voti;
		}
		
	}
	
	private String createListString(int[] voti) {
		// Example: {4,2,5} gives "4,2,5"; an empty array returns null, not an empty string.
		String toRet = null;
		for(int i = 0; i < voti.length; i++){
			if(toRet == null)
				toRet = Integer.toString(voti[i]);
			else
				toRet += "," + Integer.toString(voti[i]);
		}
		return toRet;
	}
}
