package com.pellaTia.apptc20.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.programmaNuovo.Searcher;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sessions of the XML programme (section PROGRAMMA), by day and start time, with a title search.
 * A row opens the session detail; the action bar also leads to the synoptic grid and the room
 * status.
 */
public class ProgrammaFragment extends SectionFragment implements SezioneCambiataListener {

	private WauXMLDomParser progParser;
	private SharedPreferences prefs;
	private String idEvento;
	private int verdone;
	private Boolean mostraHelp = false;

	public ProgrammaFragment() { }

	public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
		return MenuProgrammaFragment.findChildrenByClass(viewGroup, clazz);
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onResume() {
		super.onResume();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		carica(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezioneCambiata) {
		if (sezioneCambiata == Sezione.TipoSezione.PROGRAMMA)
			carica(false);
	}

	@Override
	protected boolean getRefreshingEnabled() {
		return true;
	}

	@Override
	protected void refreshContent() {
		carica(true);
	}

	/** Reads the PROGRAMMA file, downloading it again when scarica is set. */
	private void carica(boolean scarica) {
		new FileFinder(getActivity(), scarica) {
			@Override
			protected void onPostExecute(File file) {
				super.onPostExecute(file);
				mSwipeRefreshLayout.setRefreshing(false);
				if (file != null) {
					try {
						progParser = new WauXMLDomParser(new FileInputStream(file), "data");
						mostraSessioni("");
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}.execute("PROGRAMMA");
	}

	/** Lists the sessions whose title contains testo (all of them for ""). */
	private void mostraSessioni(String testo) {
		NodeList sessioni = progParser.getTagWithName("Sessioni").getChildNodes();
		WauXMLDomParser sessParser = new WauXMLDomParser(sessioni, null, null, (String) null);
		String cercato = Searcher.ignoreSpecialChar(StringEscapeUtils.escapeHtml4(testo.toUpperCase()));
		ArrayList<String> trovate = new ArrayList<String>();
		for (int i = 0; i < sessioni.getLength(); i++) {
			Node titolo = sessParser.getChildWithName(sessioni.item(i), "_TITOLO");
			if (titolo != null && Searcher.ignoreSpecialChar(titolo.getTextContent().toUpperCase()).contains(cercato))
				trovate.add(sessParser.getItemId(sessioni.item(i)));
		}
		sessParser.setFilteredItems(trovate);
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.titolo_sessione, "_TITOLO");
		map.put(R.id.info_sessione, "_V_NOME_SALA");
		setListAdapter(new WauXMLAdapter(getActivity(), R.layout.programma_list_item, map, sessParser,
				new String[] { "_V_D_GIORNO", "_ORA_INIZIO" }, R.id.programma_header, true, null, null));
		if (!"".equals(testo) && trovate.size() == 0)
			Searcher.showDialogNoRisultati(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		WauXMLAdapter adapter = (WauXMLAdapter) getListAdapter();
		ProgrammaRelazioneContainerFragment newRel = new ProgrammaRelazioneContainerFragment();
		newRel.setMostraHelp(mostraHelp);
		Bundle args = argomentiSessione(newRel, progParser, adapter, position, verdone, getArguments().getString("serialNumber"));
		args.putString("idSessione", adapter.getItemAttributeValue(position, "_ID_SESSIONE"));
		newRel.setArguments(args);
		mCallback.onFragmentItemSelected(newRel, getId(), null);
	}

	/**
	 * The arguments of a session row that ProgrammaRelazioneContainerFragment reads, here and in LiveFragment, with
	 * its room's plan; newRel gets the programme.
	 */
	static Bundle argomentiSessione(ProgrammaRelazioneContainerFragment newRel, WauXMLDomParser progParser, WauXMLAdapter adapter,
			int position, int verdone, String serialNumber) {
		Bundle args = new Bundle();
		args.putInt("item_position", position);
		args.putString("titolo", adapter.getItemAttributeValue(position, "Description"));
		args.putString("data", adapter.getItemAttributeValue(position, "_V_D_GIORNO"));
		args.putString("inizio", adapter.getItemAttributeValue(position, "_ORA_INIZIO"));
		args.putString("fine", adapter.getItemAttributeValue(position, "_ORA_FINE"));
		args.putString("sala", adapter.getItemAttributeValue(position, "_V_NOME_SALA"));
		args.putString("moderatori", adapter.getItemAttributeValue(position, "_MODERATORI"));
		args.putString("haDomande", adapter.getItemAttributeValue(position, "_F_DISCUSSIONE"));
		args.putString("oraFine", adapter.getItemAttributeValue(position, "_ORA_FINE"));
		args.putString("oraInizio", adapter.getItemAttributeValue(position, "_ORA_INIZIO"));
		args.putInt("verdone", verdone);
		args.putString("serialNumber", serialNumber);
		newRel.setDomParser(progParser);
		try {
			newRel.aggiungiExtraPlanimetria(args, adapter.getItemAttributeValue(position, "_V_ID_ESPOSITORE"));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
		return args;
	}

	private void apriSinottico() {
		SinotticoFragment sinottico = new SinotticoFragment();
		NodeList sessioni = progParser.getTagWithName("Sessioni").getChildNodes();
		Bundle args = new Bundle();
		args.putStringArrayList("giorni", new WauXMLDomParser(sessioni, null, null, (String) null).getAllValueInTag("_V_D_GIORNO"));
		args.putString("serialNumber", getArguments().getString("serialNumber"));
		sinottico.setArguments(args);
		sinottico.setDomParser(progParser);
		sinottico.setMostraHelp(mostraHelp);
		mCallback.onFragmentItemSelected(sinottico, getId(), null);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		twitter.setVisible(!"".equals(hashtag));
		twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag)));
				return false;
			}
		});
		menu.add(R.string.programma_sinottico).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (progParser != null)
					apriSinottico();
				return false;
			}
		});
		menu.add(R.string.programma_situazione_sale).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				mCallback.onFragmentItemSelected(new SituazioneSaleFragment(), getId(), null);
				return false;
			}
		});
		GestoreHelp.aggiungiVoceHelp(menu, getActivity(), mostraHelp, idEvento, "PROGRAMMA", "1");
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		for (TextView testo : findChildrenByClass(searchView, TextView.class))
			testo.setTextColor(verdone);
		Drawable searchDrawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
		searchDrawable.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(searchDrawable);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				menu.findItem(R.id.action_search).collapseActionView();
				if (progParser != null)
					mostraSessioni(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}
}
