/*
 * Shows a day-by-day session grid in a TouchEventView, coloured from shared preferences, with an
 * action-bar spinner of days. Choosing a day builds per-day rooms, start and end bounds and
 * session rows from the inherited domParser the first time, then hands that day's data to the
 * view. Tapping a session copies its XML fields into extras and opens DialogActivity. The nested
 * dialog fragment only forwards a fragment to the host's OnRowSelectedListener.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DialogActivity;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SinotticoFragment extends BasicFragment implements
		TouchEventView.OnSessioneClick, AdapterView.OnItemSelectedListener {

	/**
	 * Set in onAttach from the host, so the host must implement OnRowSelectedListener.
	 */
	protected OnRowSelectedListener mCallback;
	private String idEvento;
	private int coloreTesti;
	private int coloreSfondo;
	private ArrayList<String> giorni;
	private SubMenu submenu;
	/**
	 * Per-day maps keyed by the _V_D_GIORNO text, which must match the spinner labels in giorni
	 * exactly for onItemSelected to find data.
	 */
	private HashMap<String, ArrayList<String>> sale;
	private HashMap<String, String> oreInizio;
	private HashMap<String, String> oreFine;
	private HashMap<String, ArrayList<String[]>> sessioniMap;
	private WauXMLDomParser sessioniParser;
	/**
	 * Static, so each onCreate of any instance overwrites it with that instance's domParser.
	 */
	public static WauXMLDomParser parserPubblico;
	private SharedPreferences prefs;
	private Boolean mostraHelp = Boolean.FALSE;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// L'activity ospitante deve implementare il callback
		try {
			mCallback = (OnRowSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				null);
		// Maps the multi-event id to "0", so the first lookup below reads keys such as
		// "com.pellaTia.apptc20.SFONDO0". If that key is missing it falls back to the "appMULTI"
		// key, then to background_light.
		if ("appMULTI".equals(idEvento)) idEvento = "0";

		int coloreSfondoDefault = getResources().getColor(
				android.R.color.background_light);
		coloreSfondo = prefs.getInt(
				"com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDO" + "appMULTI",
						coloreSfondoDefault));

		int coloreTestiDefault = getResources().getColor(
				android.R.color.background_light);
		coloreTesti = prefs.getInt(
				"com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt(
						"com.pellaTia.apptc20.PRINCIPALE" + "appMULTI",
						coloreTestiDefault));
		// The fragment needs a "giorni" argument list; it feeds the day spinner.
		giorni = this.getArguments().getStringArrayList("giorni");

		sale = new HashMap<String, ArrayList<String>>();
		oreInizio = new HashMap<String, String>();
		oreFine = new HashMap<String, String>();
		setHasOptionsMenu(true);
		parserPubblico = domParser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sinottico_layout, null);
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		TouchEventView sinotticoView = (TouchEventView) rootView
				.findViewById(R.id.sinottico);
		sinotticoView.setColori(coloreSfondo, coloreTesti);
		sinotticoView.setOnSessioneClick(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.actionbar_menu, menu);
		menu.clear();
		MenuItem help = menu.add("help");

		Drawable iconaHelp = getResources().getDrawable(R.drawable.help)
				.mutate();
		// SRC_IN tints the mutated copy of the icon so that it shows in coloreTesti, without
		// changing the shared drawable.
		iconaHelp.setColorFilter(coloreTesti, PorterDuff.Mode.SRC_IN);
		help.setIcon(iconaHelp);
		help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Reloaded here in case the menu is built while prefs is still null.
		if (prefs == null)
			prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The help item shows only when setMostraHelp(true) was called before the menu was built
		// and the HAHELP preference is true.
		if (mostraHelp
				&& prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			help.setVisible(true);
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(),
							"PROGRAMMA", "5");
					return false;
				}
			});
		} else
			help.setVisible(false);
		// Submenu with id 4 whose action view is the day spinner. Building the spinner's adapter
		// fires onItemSelected, which loads the chosen day.
		submenu = menu.addSubMenu(0, 4, 0, "prova");

		Spinner spinner = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_list_item_1, giorni) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;
				tv.setTextSize(16);
				tv.setTextColor(coloreTesti);
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				view.setBackgroundColor(coloreSfondo);
				TextView tv = (TextView) view;
				tv.setTextColor(coloreTesti);
				tv.setGravity(Gravity.CENTER);
				return view;
			}
		};
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		submenu.getItem().setActionView(spinner);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSessioneClick(String idSessione) {
		// A null id is ignored. Otherwise the code relies on sessioniParser, which
		// creaMappaSessioniESaleDaParser builds on the first day selection.
		if (idSessione != null) {
			final Bundle extras = new Bundle();
			final int verdone = coloreTesti;
			extras.putString("idSessione", idSessione);
			Node sessioni = sessioniParser.getItem(idSessione);
			// Each missing child becomes a single space, except idEspositore, which becomes an
			// empty string. "inizio"/"oraInizio" and "fine"/"oraFine" carry the same values under
			// two keys each.
			extras.putString(
					"titolo",
					sessioniParser
							.getChildWithName(sessioni, "Description") == null ? " "
							: sessioniParser
									.getChildWithName(sessioni, "Description")
									.getTextContent());
			extras.putString(
					"data",
					sessioniParser
							.getChildWithName(sessioni, "_V_D_GIORNO") == null ? " "
							: sessioniParser
									.getChildWithName(sessioni, "_V_D_GIORNO")
									.getTextContent());
			extras.putString(
					"inizio",
					sessioniParser.getChildWithName(sessioni, "_ORA_INIZIO") == null ? " "
							: sessioniParser.getChildWithName(sessioni,
									"_ORA_INIZIO").getTextContent());
			extras.putString(
					"fine",
					sessioniParser.getChildWithName(sessioni, "_ORA_FINE") == null ? " "
							: sessioniParser.getChildWithName(sessioni,
									"_ORA_FINE").getTextContent());
			extras.putString(
					"sala",
					sessioniParser
							.getChildWithName(sessioni, "_V_NOME_SALA") == null ? " "
							: sessioniParser
									.getChildWithName(sessioni, "_V_NOME_SALA")
									.getTextContent());
			extras.putString(
					"moderatori",
					sessioniParser.getChildWithName(sessioni, "_MODERATORI") == null ? " "
							: sessioniParser.getChildWithName(sessioni,
									"_MODERATORI").getTextContent());
			extras.putString(
					"haDomande",
					sessioniParser.getChildWithName(sessioni,
							"_F_DISCUSSIONE") == null ? " " : sessioniParser
							.getChildWithName(sessioni, "_F_DISCUSSIONE")
							.getTextContent());
			extras.putString(
					"oraFine",
					sessioniParser.getChildWithName(sessioni, "_ORA_FINE") == null ? " "
							: sessioniParser.getChildWithName(sessioni,
									"_ORA_FINE").getTextContent());
			extras.putString(
					"oraInizio",
					sessioniParser.getChildWithName(sessioni, "_ORA_INIZIO") == null ? " "
							: sessioniParser.getChildWithName(sessioni,
									"_ORA_INIZIO").getTextContent());
			extras.putInt("verdone", verdone);
			extras.putString("serialNumber",
					getArguments().getString("serialNumber"));
			extras.putString(
					"idEspositore",
					sessioniParser
							.getChildWithName(sessioni, "_V_ID_ESPOSITORE") == null ? ""
							: sessioniParser.getChildWithName(sessioni,
									"_V_ID_ESPOSITORE").getTextContent());
			Intent intent = new Intent(this.getActivity(),
					DialogActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long idRiga) {
		// The spinner's selected view is the TextView from the adapter, so its text is the day
		// key.
		if (view != null) {
			String day = ((TextView) view).getText().toString();
			TouchEventView sinotticoView = (TouchEventView) getView()
					.findViewById(R.id.sinottico);
			// The maps are built once, on the first selection. A day with no sessions gives null
			// for every map lookup.
			if (sessioniMap == null)
				creaMappaSessioniESaleDaParser();
			sinotticoView.setDati(sale.get(day), oreInizio.get(day),
					oreFine.get(day), sessioniMap.get(day));
			Log.i("TO_PRINT", "sinottico.setDati("
					+ String.valueOf(sale.get(day)) + ", "
					+ oreInizio.get(day) + ", "
					+ oreFine.get(day) + ", sessioni);");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void creaMappaSessioniESaleDaParser() {
		// Assigned before parsing, so if an exception stops the loop the partial maps are kept and
		// never rebuilt.
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		Node program = domParser.getTagWithName("Sessioni");
		NodeList sessioni = program.getChildNodes();
		try {
			// datiSessione: idSessione, titolo, primoOrario, ultimoOrario,
			// sala, infoSessione
			String[] idTags = { "_V_D_GIORNO", "_V_NOME_SALA" };
			if (sessioniParser == null) {
				// Indexes the child nodes of "Sessioni" by day and room.
				sessioniParser = new WauXMLDomParser(sessioni, idTags, null,
						(String) null);
				coloreTesti = prefs
						.getInt("com.pellaTia.apptc20.PRINCIPALE"
								+ idEvento,
								prefs.getInt(
										"com.pellaTia.apptc20.PRINCIPALE"
												+ "appMULTI",
										getResources()
												.getColor(
														android.R.color.background_light)));
			}
			// Walks the items in the order getSortedItems returns them. Each entry's key is
			// resolved back to its node through getItemIndexById.
			for (int i = 0; i < sessioniParser.getItemsLength(); i++) {
				int indexInParser;

				Map.Entry s = (Map.Entry) sessioniParser
						.getSortedItems().entrySet().toArray()[i];

				indexInParser = sessioniParser.getItemIndexById((String) s.getKey());
				Node nodesSessione = sessioniParser.items
						.item(indexInParser);
				Node data = sessioniParser.getChildWithName(nodesSessione,
						"_V_D_GIORNO");
				// Sessions without a day element are skipped.
				if (data != null) {
					String giorno = data.getTextContent();
					Node idSessioneNode = sessioniParser.getChildWithName(
							nodesSessione, "_ID_SESSIONE");
					String idSessione = idSessioneNode == null ? " "
							: idSessioneNode.getTextContent();
					Node titoloNode = sessioniParser.getChildWithName(
							nodesSessione, "Description");
					String titolo = titoloNode == null ? " " : titoloNode
							.getTextContent();
					Node primoOrarioNode = sessioniParser.getChildWithName(
							nodesSessione, "_ORA_INIZIO");
					String primoOrario = primoOrarioNode == null ? " "
							: primoOrarioNode.getTextContent();

					// Times are compared as strings, ignoring case, which matches chronological
					// order only when they share a fixed-width format; both the stored and the
					// compared value use ":" as the separator.
					if (oreInizio.get(giorno) == null
							|| (oreInizio.get(giorno)).compareToIgnoreCase(primoOrario.replace(".", ":")) > 0) {
						// Keeps the earliest start of the day, with "." turned into ":". For
						// starts "09.00" then "08.30" the stored bound goes from "09:00" to
						// "08:30". The row in datiSessione keeps the raw "08.30".
						oreInizio.put(giorno, primoOrario.replace(".", ":"));
					}

					Node ultimoOrarioNode = sessioniParser.getChildWithName(
							nodesSessione, "_ORA_FINE");
					String ultimoOrario = ultimoOrarioNode == null ? " "
							: ultimoOrarioNode.getTextContent();

					if (oreFine.get(giorno) == null
							|| (oreFine.get(giorno)).compareToIgnoreCase(ultimoOrario.replace(".", ":")) < 0) {
						// Keeps the latest end of the day in the same way.
						oreFine.put(giorno, ultimoOrario.replace(".", ":"));
					}

					Node salaNode = sessioniParser.getChildWithName(
							nodesSessione, "_V_NOME_SALA");
					String primaSala = salaNode == null ? " " : salaNode
							.getTextContent();

					if ((sale.get(giorno)) == null) {
						sale.put(giorno, new ArrayList<String>());
					}
					// Rooms are listed per day without duplicates, in the order they first appear.
					if (!sale.get(giorno).contains(primaSala)) {
						sale.get(giorno).add(primaSala);
						Log.w("SALA", primaSala + " " + giorno);
					}
					String infoSessione = "";

					Node onlineNode = sessioniParser.getChildWithName(
							nodesSessione, "_V_F_ATTOONLINE");
					Node abstractNode = sessioniParser.getChildWithName(
							nodesSessione, "_V_F_ABSTRACT");
					// infoSessione gets one character per flag that is present: online first, then
					// abstract. Each is "1" only for the exact text "1". Online "1" with abstract
					// "0" gives "10". If both flags are missing the result is "".
					if (onlineNode != null) {
						infoSessione = (onlineNode.getTextContent().equals("1")) ? "1"
								: "0";
					}
					if (abstractNode != null) {
						infoSessione = infoSessione
								+ ((abstractNode.getTextContent().equals("1")) ? "1"
										: "0");
					}

					String[] datiSessione = { idSessione, titolo, primoOrario,
							ultimoOrario, primaSala, infoSessione };

					// Built only for the log line below.
					String toSave = "{" + idSessione + ", " + titolo + ", "
							+ primoOrario + ", " + ultimoOrario + ", "
							+ primaSala + ", " + infoSessione + "};";
					if ((sessioniMap.get(giorno)) == null) {
						sessioniMap.put(giorno, new ArrayList<String[]>());
					}
					sessioniMap.get(giorno).add(datiSessione);

					Log.i("TO_PRINT", "datiSessione = " + toSave);
					Log.i("TO_PRINT", "sessioni.add(datiSessione);");
				}
			}
		} catch (Exception e) {
			// Any parsing error goes to the shared handler instead of propagating to the spinner
			// callback.
			ContainerActivity.handleException(e);
		}
	}

	public static class YourDialogFragment extends DialogFragment {

		private Fragment fragment;
		protected OnRowSelectedListener mCallback;

		/**
		 * Stores the fragment and the callback in fields of the new instance, not in arguments. On
		 * a fresh instance both null checks pass.
		 */
		public static YourDialogFragment newInstance(Fragment fragment,
				OnRowSelectedListener callback) {
			YourDialogFragment f = new YourDialogFragment();

			if (f.mCallback == null)
				f.mCallback = callback;
			if (f.fragment == null)
				f.fragment = fragment;
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.empty_layout, null);
			// The dialog's only job is to ask the host to show the wrapped fragment in
			// R.id.contain as soon as its view is created. A dialog that the system rebuilds has
			// no callback, and the host restores the fragment it was sent.
			if (mCallback != null)
				mCallback.onFragmentItemSelected(fragment, new Integer(R.id.contain),
						null);
			return view;
		}

	}

	/**
	 * mostraHelp is read only in onCreateOptionsMenu, so a change takes effect when the menu is
	 * next built.
	 */
	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}
}
