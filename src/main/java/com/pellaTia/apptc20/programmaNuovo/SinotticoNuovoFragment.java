/*
 * Shows the sessions of each day, for the tag pair passed in the arguments, as a grid drawn by a
 * TouchEventView. creaMappaSessioniESale is first called from onCreate, or from
 * onCreateOptionsMenu if the day list is still missing. It fills four maps keyed by a localized
 * day label: rooms, session rows, earliest start and latest end. It also fills the ordered list of
 * those labels. The labels go into an action-bar spinner, and every route that shows a day ends in
 * cliccaGiorno, which hands that day's entries to the view. Tapping a session opens
 * DialogActivityNuovo, and while resumed the fragment redraws the chosen day when the program
 * section changes.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.SaleBean;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniTagBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.TagBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.sinottico.TouchEventView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SinotticoNuovoFragment extends BasicFragment implements TouchEventView.OnSessioneClick,
		SezioneCambiataListener, AdapterView.OnItemSelectedListener {

	private TCDBHelper helper;
	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo, coloreTesti;
	protected OnRowSelectedListener mCallback;
	String tag1, tag2;
	/**
	 * Day label to room descriptions, one per row of createSelectSale, in query order.
	 */
	private HashMap<String, ArrayList<String>> sale;
	/**
	 * Day label to session rows; each row is {id, title, start HH:mm, end HH:mm, room name,
	 * two-character flags, comma-joined tag colours}.
	 */
	private HashMap<String, ArrayList<String[]>> sessioniMap;
	/**
	 * Day label to the earliest start time of that day, as HH:mm; oreFine holds the latest end
	 * time the same way.
	 */
	private HashMap<String, String> oreInizio;
	private HashMap<String, String> oreFine;
	/**
	 * Day labels in the order helper.getGiorni returned the original dates; the spinner shows them
	 * in this order.
	 */
	private ArrayList<String> giorni;
	private SimpleDateFormat parseFormat;
	private java.text.DateFormat timeFormat;
	private java.text.DateFormat dateFormat;
	private SubMenu submenu;
	private final String ID_SEPARATOR = "#";
	private final String NULL_TAG = "null";
	private Boolean mostraHelp = false;
	/**
	 * Set only by a spinner choice; stays null until the user picks a day, so onSezioneCambiata
	 * does nothing before that.
	 */
	String giornoSelezionato = null;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = TCDBHelper.getInstance(getActivity());
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				null);
		// "appMULTI" is turned into event "0", so the colour keys and all later queries use "0".
		if ("appMULTI".equals(idEvento))
			idEvento = "0";
		// Colour lookup falls back in two steps: the key for this event, then the appMULTI key,
		// then the platform background_light colour; coloreTesti uses the same chain and the same
		// final default.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"
				+ idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(
								android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(
								android.R.color.background_light)));

		// The arguments must carry tag1 and tag2; they filter both the day list and the session
		// queries.
		Bundle args = getArguments();
		tag1 = args.getString("tag1");
		tag2 = args.getString("tag2");
		if (sessioniMap == null)
			creaMappaSessioniESale();
		setHasOptionsMenu(true);
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.sinottico_layout, null);
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		TouchEventView sinotticoView = (TouchEventView) returnView.findViewById(R.id.sinottico);
		sinotticoView.setColori(coloreSfondo, coloreTesti);
		sinotticoView.setOnSessioneClick(this);

		return returnView;

	}

	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("");
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu);
		// The submenu only carries the day spinner as its action view; its title is never shown as
		// a menu entry.
		submenu = menu.addSubMenu(Menu.NONE, 4, 0, "prova");
		Spinner spinner = new Spinner(getActivity());
		if(giorni == null)
			creaMappaSessioniESale();
		spinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, giorni) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view).setTextSize(16);
				((TextView) view).setTextColor(coloreTesti);
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				view.setBackgroundColor(coloreSfondo);
				((TextView) view).setTextColor(coloreTesti);
				((TextView) view).setGravity(Gravity.CENTER);
				return view;
			}
		});
		spinner.setOnItemSelectedListener(this);

		submenu.getItem().setActionView(spinner);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuProgrammaFragment.creaRicerca(menu, getActivity(), coloreTesti, coloreSfondo, this, mCallback);
		super.onCreateOptionsMenu(menu, inflater);
		// If no day has been drawn yet, show the first one so the grid is not empty; the size
		// check keeps get(0) from failing when there are no days.
		if(submenu != null && ((TouchEventView)getView().findViewById(R.id.sinottico)) != null && 
				!((TouchEventView)getView().findViewById(R.id.sinottico)).isDatiSetted() && giorni.size() > 0){
			cliccaGiorno(giorni.get(0));
		}
	}

	@Override
	public void onSessioneClick(String sessione) {
		if (sessione != null) {
			Bundle arguments = getArguments();
			// The key is written into the fragment's own argument bundle, so it stays there and
			// each later click overwrites it.
			arguments.putString("sessione", sessione);
			Intent i = new Intent(getActivity(), DialogActivityNuovo.class);
			i.putExtras(arguments);
			getActivity().startActivity(i);
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The selected row's text is the day label itself, which is the key into every map.
		if (view != null) {
			String giorno = ((TextView) view).getText().toString();
			giornoSelezionato = giorno;
			cliccaGiorno(giorno);
		}
	}

	/**
	 * A label not in the maps gives null for all four values, and the view gets those nulls.
	 */
	private void cliccaGiorno(String giorno) {
		((TouchEventView) getView().findViewById(R.id.sinottico)).setDati(sale.get(giorno),
				oreInizio.get(giorno), oreFine.get(giorno), sessioniMap.get(giorno));
		Log.i("TO_PRINT", "sinottico.setDati(" + sale.get(giorno) + ", "
				+ oreInizio.get(giorno) + ", " + oreFine.get(giorno)
				+ ", sessioni);");

	}

	private void creaMappaSessioniESale() {

		// 24-hour times: TouchEventView reads the hour as it stands.
		timeFormat = new SimpleDateFormat("HH:mm");
		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity());
			// Matches the stored timestamp layout, e.g. "14/03/2019 09:30:00" parses and formats
			// to "09:30".
			parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		giorni = new ArrayList<String>();
		sale = new HashMap<String, ArrayList<String>>();
		sessioniMap = new HashMap<String, ArrayList<String[]>>();
		oreInizio = new HashMap<String, String>();
		oreFine = new HashMap<String, String>();
		ArrayList<String> giorniOriginali = helper.getGiorni(tag1,
				tag2, null);
		for (String dataOriginale : giorniOriginali) {
			String data = "";
			SimpleDateFormat formatter = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");
			Date dataAppo;
			try {
				// If a date fails to parse, data stays "", so that day is stored under an empty
				// label.
				dataAppo = formatter.parse(dataOriginale);
				// The MEDIUM date in the default locale becomes the label shown in the spinner and
				// used as the key.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				data = dateFormat.format(dataAppo);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			giorni.add(data);
			sale.put(data, new ArrayList<String>());
			sessioniMap.put(data, new ArrayList<String[]>());
			SessioniBean sessioni = new SessioniBean();
			sessioni.set_ID_EVENTO(this.idEvento);
			sessioni.setTag1(this.tag1);
			sessioni.setTag2(this.tag2);
			sessioni.set_D_SESSIONE(dataOriginale);
			// One description per room returned for this day; if the room lookup finds nothing,
			// the bare SaleBean is used and its description is added as it stands.
			for (BeanInterface bi : helper.getDatasFromQuery(sessioni,
					sessioni.createSelectSale())) {
				SessioniBean session = (SessioniBean) bi;
				String idSala = session.get_ID_SALA();
				SaleBean sala = new SaleBean();
				sala.set_ID_EVENTO(idEvento);
				sala.set_ID_SALA(idSala);
				ArrayList<BeanInterface> salas = helper.getDatas(sala);
				if (salas != null && salas.size() > 0)
					sala = (SaleBean) salas.get(0);
				sale.get(data).add(sala.get_DESCRIZIONE());
			}
			ArrayList<BeanInterface> sessioneAltraVersione = helper.getDatasFromQuery(sessioni,sessioni.createSelectByTag());
			for (BeanInterface bi : sessioneAltraVersione) {
				SessioniBean session = (SessioniBean) bi;
				// Two characters, online flag then abstract flag, e.g. online "1" with abstract
				// null gives "10".
				String flags = "1".equals(session.get_V_F_ATTIONLINE()) ? "1" : "0";
				flags += "1".equals(session.get_V_F_ABSTRACT()) ? "1" : "0";
				String oraInizio = "";
				try {
					oraInizio = timeFormat.format(parseFormat
							.parse(session.get_D_ORA_INIZIO()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String oraFine = "";
				try {
					oraFine = timeFormat.format(parseFormat.parse(session
							.get_D_ORA_FINE()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// A missing end takes the start and a missing start takes the end, so a session
				// with only one time gets a zero-length slot; with neither, both stay "".
				if ("".equals(oraFine))
					oraFine = oraInizio;
				if ("".equals(oraInizio))
					oraInizio = oraFine;
				SessioniTagBean sessioniTag = new SessioniTagBean();
				sessioniTag.set_ID_EVENTO(idEvento);
				sessioniTag.set_V_ID_SESSIONE(session.get_ID_SESSIONE());
				ArrayList<BeanInterface> sessioneTAG = helper
						.getDatas(sessioniTag);
				String tags = "";
				// Each tag's colour is appended with a trailing comma, tags without a colour are
				// skipped, and the final comma is trimmed below, e.g. "a,b," becomes "a,b".
				for (BeanInterface biTag : sessioneTAG) {
					SessioniTagBean tagSessione = (SessioniTagBean) biTag;
					TagBean tag = new TagBean();
					tag.set_ID_EVENTO(idEvento);
					tag.set_ID_TAG(tagSessione.get_ID_TAG());
					ArrayList<BeanInterface> tagList = helper.getDatas(tag);
					if (tagList != null && tagList.size() > 0)
						tag = (TagBean) tagList.get(0);
					String colore = tag.get_COLORE();
					if (colore != null) {
						tags += colore + ",";
					}
				}
				if (tags.length() > 0)
					tags = tags.substring(0, tags.length() - 1);
				String[] sessioneData = new String[] {
						session.get_ID_SESSIONE(), session.get_TITOLO(),
						oraInizio, oraFine, session.get_V_NOME_SALA(), flags,
						tags };
				sessioniMap.get(data).add(sessioneData);
				try {
					// Both values are reduced to HH:mm and parsed again, so only the time of day
					// is compared, e.g. starts 09:30 then 08:15 leave 08:15 as the day's start.
					Date dateObj = parseFormat.parse(session.get_D_ORA_INIZIO());
					String oraInizioString = timeFormat.format(dateObj);
					Date dentroMappa = null;
					if (oreInizio.get(data) != null) {
						dentroMappa = timeFormat.parse(oreInizio.get(data));
					}
					Date dateObj2 = timeFormat.parse(oraInizioString);
					if (dateObj != null
							&& (dentroMappa == null || dateObj2
									.before(dentroMappa)))
						oreInizio.put(data, oraInizioString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					// The mirror of the start logic keeps the latest end, e.g. 17:00 then 18:45
					// leave 18:45.
					Date dateObj = parseFormat
							.parse(session.get_D_ORA_FINE());
					String oraFineString = timeFormat.format(dateObj);
					Date dentroMappa = null;
					if (oreFine.get(data) != null) {
						dentroMappa = timeFormat.parse(oreFine.get(data));
					}
					Date dateObj2 = timeFormat.parse(oraFineString);
					if (dateObj != null
							&& (dentroMappa == null || dateObj2
									.after(dentroMappa)))
						oreFine.put(data, oraFineString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		// On the call from onCreate, submenu is still null, so the check stops before getView() is
		// reached; once the menu exists, a rebuild redraws the first day if the grid is still
		// empty.
		if(submenu != null && ((TouchEventView)getView().findViewById(R.id.sinottico)) != null && 
				!((TouchEventView)getView().findViewById(R.id.sinottico)).isDatiSetted()){
			cliccaGiorno(giorni.get(0));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Empty dialog whose only job is to pass a stored fragment to the host through the callback
	 * when its view is created.
	 */
	public static class YourDialogFragment extends DialogFragment {

        private Fragment fragment;
		protected OnRowSelectedListener mCallback;
		
		/**
		 * The fragment and callback are held in plain fields, not in the arguments bundle.
		 */
		public static YourDialogFragment newInstance(Fragment fragment, OnRowSelectedListener mCallback) {
            YourDialogFragment fragmentDemoDialog = new YourDialogFragment();
            if(fragmentDemoDialog.mCallback == null)
            	fragmentDemoDialog.mCallback = mCallback;
            if(fragmentDemoDialog.fragment == null)
            	fragmentDemoDialog.fragment = fragment;
            return fragmentDemoDialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        	View view = inflater.inflate(R.layout.empty_layout, null);
    		// Inflating this dialog sends the stored fragment through the callback into the
    		// R.id.contain container. A dialog that the system rebuilds has no callback, and the
    		// host restores the fragment it was sent.
    		if (mCallback != null)
    			mCallback.onFragmentItemSelected(fragment, new Integer(R.id.contain), null);
            return view;
        }
    }


	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		// Only a switch to the printed-program section redraws, and only for a day the user has
		// picked.
		if(sezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO && giornoSelezionato != null){
			cliccaGiorno(giornoSelezionato);
		}
		
	}
}
