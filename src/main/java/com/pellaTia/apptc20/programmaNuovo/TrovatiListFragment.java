/*
 * Shows a list of found or favourite items (notes, sessions, reports, people, tags, rooms) passed
 * in through the arguments, and opens the matching detail fragment when a row is clicked. In
 * favourites mode, onResume reloads notes, sessions and reports and invalidates the options menu,
 * so onCreateOptionsMenu can add a share item whose selection builds an HTML email of the agenda.
 * onResume registers with the data-change notifier and onPause unregisters and removes the share
 * items, so these two must stay paired. While registered, a PROGRAMMA_CARTACEO change rebuilds the
 * adapter on the UI thread from the lists currently held.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TrovatiListFragment extends SectionFragment implements SezioneCambiataListener{

	private ArrayList<RelazioniBean> relazioni;
	private ArrayList<PersoneBean> persone;
	private ArrayList<TagBean> tags;
	private ArrayList<SessioniBean> sessioni; 
	private ArrayList<SaleBean> sale; 

	private String tagProva=null;
	/**
	 * Holds the menu once the share item has been added; non-null blocks a second inflate in
	 * onCreateOptionsMenu, and onPause resets it.
	 */
	private Menu myMenu;
	private Boolean isPreferiti;
	/**
	 * Sessions that carry a user note; never null after onCreate, since a missing argument becomes
	 * an empty list.
	 */
	private ArrayList<SessioniBean> note; 
	
	public void setTagProva(String tag) {
		tagProva = tag;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here; each list is read back with an unchecked cast from
        // its Serializable form.
        Bundle args = getArguments();
        
		sessioni = (ArrayList<SessioniBean>) args.getSerializable("sessioni");
		note = (ArrayList<SessioniBean>) args.getSerializable("note");
		// Only note gets a default, so the size() calls on it in the menu and share code work even
		// when the caller omits it.
		if (note==null)
			note = new ArrayList<SessioniBean>();
		relazioni = (ArrayList<RelazioniBean>) args.getSerializable("relazioni");
		persone = (ArrayList<PersoneBean>) args.getSerializable("persone");
		sale = (ArrayList<SaleBean>) args.getSerializable("sale");
		tags = (ArrayList<TagBean>) args.getSerializable("tags");
		isPreferiti = args.getBoolean("isPreferiti",false);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is added only in favourites mode, only when there is at least one note,
        // session or report, and only once until onPause clears myMenu; for example 0 sessions, 2
        // reports and 0 notes sum to 2, so it is added.
        if (isPreferiti && (sessioni.size()+relazioni.size()+note.size())>0 && myMenu == null){
        	SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    		String IdEvento = StringUtils.getIdEvento(prefs);
    		// The tint colour comes from the per-event key, then from the appMULTI key, then from
    		// the system light background colour.
    		int principale=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+IdEvento, 
    				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)  ) );
        	inflater.inflate(R.menu.actionbar_menu_share, menu);
        	menu.findItem(R.id.btn_twitter).setVisible(false);
    		MenuItem item = menu.findItem(R.id.menu_item_share);
    		Drawable icon = getResources().getDrawable(R.drawable.share);
    		// SRC_ATOP paints the chosen colour over the icon's opaque pixels only, keeping its
    		// shape.
    		icon.setColorFilter(principale, PorterDuff.Mode.SRC_ATOP);
    		item.setIcon(icon);        
    		myMenu=menu;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_item_share) {
        		// Outside favourites mode the share item is not handled here and falls through to
        		// super.
        		if (isPreferiti){
            		final Intent emailIntent = new   Intent(android.content.Intent.ACTION_SEND);
            		emailIntent.setType("text/html");
            		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
            		String IdEvento = StringUtils.getIdEvento(prefs);
            		String titoloEvento = Html.fromHtml(
             		        prefs.getString("com.pellaTia.apptc20.titoloEvento"+(IdEvento==null || "appMULTI".equals(IdEvento)?"0":IdEvento), "")).toString();
            		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  getResources().getString(R.string.oggetto_mail_agenda)+" "+ titoloEvento);

            		DateFormat mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            		DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            		// Start times are stored as strings in this pattern; each is parsed and then
            		// printed with the device's locale date and time formats.
            		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            		StringBuilder sb = new StringBuilder();
        			sb.append("<html><head></head><body>");
        			// The body holds up to three sections, in the order notes, sessions, reports,
        			// each written only when its list is non-empty and each closed by a separator.
        			if (note.size()>0){
        				sb.append("<h1>"+getActivity().getResources().getString(R.string.note)+"</h1><\\br>");
	            		for (SessioniBean sessione : note) {
        					sb.append("<p>"+sessione.get_NOTE()+"<\\br> "+
        							getActivity().getResources().getString(R.string.sessione_mail)+": "+sessione.get_TITOLO()+"</p>");
	            		}
	            		sb.append("<hr/>");
        			}            		
	            		
	            	if (sessioni.size()>0){
        				sb.append("<h1>"+getActivity().getResources().getString(R.string.sessioni_preferite)+"</h1><\\br>");
        				for (SessioniBean sessione : sessioni) {
        					// A session whose start time fails to parse is logged and left out of
        					// the mail; the other entries are still written.
        					try {
        						Date d = dateFormat.parse(sessione.get_D_ORA_INIZIO());
        						sb.append("<p>"+mDateFormat.format(d)+" - "+mTimeFormat.format(d)+" - "+sessione.get_V_NOME_SALA()+"<\\br>"+sessione.get_TITOLO()+"</p>");
        					} catch (ParseException e) {
        						e.printStackTrace();
        					}	
        				}
        				sb.append("<hr/>");
	            	}
            		if (relazioni.size()>0){
            			TCDBHelper db = TCDBHelper.getInstance(getActivity());
		            	sb.append("<h1>"+getActivity().getResources().getString(R.string.relazioni_preferite)+"</h1><\\br>");
            			for (RelazioniBean rel : relazioni) {
            				// The room name for a report comes from its session, looked up by
            				// event and session id; if the lookup returns nothing, the search bean
            				// is used, which carries only the two ids set here.
            				SessioniBean sessioneRicerca = new SessioniBean();
            				sessioneRicerca.set_ID_EVENTO(rel.get_ID_EVENTO());
            				sessioneRicerca.set_ID_SESSIONE(rel.get_ID_SESSIONE());
            				ArrayList<BeanInterface> elencoSessioniRel = db.getDatas(sessioneRicerca);
            				SessioniBean sessioneRel = (elencoSessioniRel != null && elencoSessioniRel.size() > 0)
            						? (SessioniBean) elencoSessioniRel.get(0) : sessioneRicerca;
            				try {
            					Date d = dateFormat.parse(rel.get_D_ORA_RELAZIONE());
            					sb.append("<p>"+mDateFormat.format(d)+" - "+mTimeFormat.format(d)+" - "+sessioneRel.get_V_NOME_SALA()+"<\\br>"+rel.get_TITOLO()+"</p>");
            				} catch (ParseException e) {
            					e.printStackTrace();
            				}
						}
            			sb.append("<hr/>");
            		}
            		sb.append("</body></html>");
            		String n = sb.toString();
            		// For the plain-text extra the separators become a dashed line before fromHtml
            		// flattens the markup; the HTML extra below carries the unchanged markup.
            		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(n.replace("<hr/>", "<\\br>-----------------------------<\\br>")).toString());
            		emailIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, n);
            		try {
            			// If no app can take the intent the exception is swallowed, and the item
            			// still counts as handled.
            			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            		} catch (ActivityNotFoundException ex) {
            			// no app available to send the mail: ignored
            		}
            		return true;
            	}
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up agenda changes made on other screens; invalidating
		// the menu reruns onCreateOptionsMenu with the new counts.
		if (isPreferiti){
    		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
    		String idEvento = StringUtils.getIdEvento(prefs);
			note = MenuProgrammaFragment.AgendaGetter.getListSessioniNote(getActivity(),idEvento);
			sessioni = MenuProgrammaFragment.AgendaGetter.getListSessioni(getActivity());
			relazioni = MenuProgrammaFragment.AgendaGetter.getListRelazioni(getActivity());
			getActivity().invalidateOptionsMenu();
		}
		TrovatiAdapter adapter = new TrovatiAdapter(getActivity(), isPreferiti, note,sessioni,relazioni,persone,tags,sale);
	        
		// With no rows, the list is hidden and the "messaggio_errore" argument is shown instead,
		// or an empty string if it is absent.
		if(adapter.getCount() == 0) {
			TextView empty = ((TextView) getView().findViewById(R.id.txt_lista_vuota));
			empty.setVisibility(View.VISIBLE);
			empty.setText(getArguments().getString("messaggio_errore",""));
			getListView().setVisibility(View.GONE);
		} else {
			((TextView) getView().findViewById(R.id.txt_lista_vuota)).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
		
        setListAdapter(adapter);
        

		// On layouts whose deviceName resource is not "PHONE", the first row is clicked at once,
		// so onListItemClick opens its detail next to the list.
		if(adapter.getCount() > 0 && !"PHONE".equals(getResources().getString(R.string.deviceName))) {
			ListView lv = getListView();
			lv.performItemClick(lv, 0, lv.getItemIdAtPosition(0));
		}
        
		// Registration here is undone in onPause.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		
	};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
			
		super.onListItemClick(l, v, position, id);
		
		// The row's tag holds a type and an id separated by a space; for example "sessioni 42"
		// opens SessioneDettaglioFragment with sessione "42". Rows without a tag are ignored.
		String tag = (String) v.getTag();
				
		String IdEvento = StringUtils.getIdEvento(getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE));
		
		if(tag == null)
			return;
		
		Fragment newFragment = null;
		Bundle args = new Bundle();

		if(tag.startsWith("relazioni")) {

		    // A report needs its session's title, room and date, so the report is loaded by event
		    // and id, then its session; when either lookup finds nothing the search bean is used
		    // in its place.
		    newFragment = new RelazioneDettaglioFragment();
			String IdRelazione = tag.split(" ")[1];

			RelazioniBean relazioneCerca = new RelazioniBean();
			relazioneCerca.set_ID_EVENTO(IdEvento);
			relazioneCerca.set_ID_RELAZIONE(IdRelazione);
			
			ArrayList<BeanInterface> elencoRelazioni = TCDBHelper.getInstance(getActivity()).getDatas(relazioneCerca);
			
			RelazioniBean relazioneTemp;
			if(elencoRelazioni != null && elencoRelazioni.size() > 0)
				relazioneTemp = (RelazioniBean) elencoRelazioni.get(0);
			else
				relazioneTemp = relazioneCerca;

			SessioniBean sessioneCerca = new SessioniBean();
			sessioneCerca.set_ID_EVENTO(IdEvento);
			sessioneCerca.set_ID_SESSIONE(relazioneTemp.get_ID_SESSIONE());
			
			ArrayList<BeanInterface> elencoSessioni = TCDBHelper.getInstance(getActivity()).getDatas(sessioneCerca);
			
			SessioniBean sessioneTemp;
			if(elencoSessioni != null && elencoSessioni.size() > 0)
				sessioneTemp = (SessioniBean) elencoSessioni.get(0);
			else
				sessioneTemp = sessioneCerca;
			
			args.putString("idRelazione", IdRelazione);
			args.putString("titolo_sessione", sessioneTemp.get_TITOLO());
			args.putString("sala", sessioneTemp.get_V_NOME_SALA());
			args.putString("data", sessioneTemp.get_D_SESSIONE());
			
		} else if(tag.startsWith("sessioni")) {

			String IdSessione = tag.split(" ")[1];
			newFragment = new SessioneDettaglioFragment();
			args.putString("sessione", IdSessione);

		} else if(tag.startsWith("persone")) {

			String IdPersona = tag.split(" ")[1];
			newFragment = new DettaglioPersonaFragment();
			// tag1 is forwarded from this fragment's own arguments so the detail screen receives
			// the same value.
			args.putString("tag1", getArguments().getString("tag1"));
			args.putString("idPersona", IdPersona);
			
		} else if(tag.startsWith("tag")) {

			String IdTag = tag.split(" ")[1];
			newFragment = new ListaSessioniFragment();
			args.putString("tag1", getArguments().getString("tag1"));
			args.putString("tag2", IdTag);

		} else if(tag.startsWith("sale")) {

			String IdSala = tag.split(" ")[1];
			newFragment = new ListaSessioniFragment();
			args.putString("tag1", getArguments().getString("tag1"));
			// The filter array keeps its first slot null and puts the room id in the second.
			args.putStringArray("filtro", new String[]{null, IdSala});

		}
		
		// A tag with an unknown prefix leaves newFragment null, so nothing is opened.
		if(newFragment != null) {

			newFragment.setArguments(args);
	          // The new fragment is handed to mCallback together with this fragment's container
	          // id.
	          mCallback.onFragmentItemSelected(newFragment,this.getId(), null);
			
		}
		
	}

	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		// aggiornare
		if(tipoSezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO) 
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// UI code goes here
					TrovatiAdapter adapter = new TrovatiAdapter(getActivity(), isPreferiti, note,sessioni,relazioni,persone,tags,sale);
					setListAdapter(adapter);
				}
			});
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with addListener in onResume.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
		if (myMenu!=null){
			// Removing the share items keeps them out of another screen's menu; they are added again on resume.
			myMenu.removeItem(R.id.menu_item_share);
			myMenu.removeItem(R.id.btn_twitter);
			// Clearing myMenu reopens the check in onCreateOptionsMenu, so the share item can be
			// inflated again.
			myMenu = null;
		}
	}

	
	
}
