/*
 * Lists the chat contacts of the current event. The adapter's data is a list of contact IDs, and
 * each contact's details are looked up in GestoreContatti when its row is drawn. onResume creates
 * or resumes GestoreContatti and registers this fragment for downloaded contacts and new messages;
 * onPause pauses the manager and removes both listeners. When contacts arrive, the ID list is
 * refilled in place and redrawn, while a new-message notice only redraws so the unread counts
 * update. Tapping a row opens MessaggiFragment with the contact's mail, name and availability,
 * plus the user's own availability.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat contacts of the event, latest conversation first, with each one's unread count; unavailable
 * contacts are greyed. A row opens the conversation; the action bar sets one's own status.
 */
public class ContattiFragment extends SectionFragment implements GestoreContatti.RiscaricatiContattiListener,
		GestoreMessaggi.NovitaMessaggiListener {

	private GestoreContatti gestoreContatti;
	/**
	 * This list backs the adapter. It is cleared and refilled in place, never replaced, so the
	 * adapter always sees the current contents.
	 */
	private final ArrayList<String> idContatti = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private SharedPreferences prefs;
	private String idEvento;
	/**
	 * Passed on to the conversation fragment and used for the help menu entry.
	 */
	private Boolean mostraHelp = false;

	public ContattiFragment() { }

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.informazioni_list_item, R.id.informazioni_list_item_text, idContatti) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows exist only after onScaricati has filled the IDs, and by then onResume has
				// already created gestoreContatti.
				HashMap<String, String> contatto = gestoreContatti.getPartecipante(getItem(position));
				TextView testo = (TextView) row.findViewById(R.id.informazioni_list_item_text);
				testo.setText(Html.fromHtml(nome(contatto)));
				// A value of "0" in _F_ONLINE draws the name in the dark colour; any other value
				// draws it in grey.
				testo.setTextColor(getResources().getColor("0".equals(contatto.get("_F_ONLINE")) ? R.color.neretto : R.color.grigione));
				int nonLetti = GestoreMessaggi.getNewInstance(getContext()).contaMessaggiNonLetti(contatto.get("mail"));
				TextView numero = (TextView) row.findViewById(R.id.informazioni_list_item_sqr);
				numero.setText(String.valueOf(nonLetti));
				// When the count is 0, INVISIBLE keeps the badge's space in the row.
				numero.setVisibility(nonLetti > 0 ? View.VISIBLE : View.INVISIBLE);
				return row;
			}
		};
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager survives a pause, so a later resume restarts it instead of building a new
		// one.
		if (gestoreContatti == null)
			gestoreContatti = new GestoreContatti(getActivity());
		else
			gestoreContatti.resume();
		gestoreContatti.setcListener(this);
		GestoreMessaggi.getNewInstance(getActivity()).setCListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		gestoreContatti.pause();
		gestoreContatti.setcListener(null);
		GestoreMessaggi.getNewInstance(getActivity()).removeCListener();
	}

	@Override
	public void onScaricati() {
		idContatti.clear();
		// The contacts are ordered by _V_D_ULTIMO, passing false as the ordering flag.
		idContatti.addAll(gestoreContatti.getIdOrdinati("_V_D_ULTIMO", false));
		adapter.notifyDataSetChanged();
	}

	/**
	 * No action is taken for this notice.
	 */
	@Override
	public void onPartecipantiPieno() {
	}

	@Override
	public void onNovitaMessaggi() {
		// Only the unread badges can change, so a redraw is enough.
		adapter.notifyDataSetChanged();
	}

	private static String nome(HashMap<String, String> contatto) {
		return contatto.get("_V_NOME") + " " + contatto.get("_V_COGNOME");
	}

	/** Opens the conversation; _F_ONLINE "0" is "available", as StatoDialogBuilder sends it. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> contatto = gestoreContatti.getPartecipante(idContatti.get(position));
		MessaggiFragment messaggi = new MessaggiFragment();
		messaggi.setMostraHelp(mostraHelp);
		Bundle args = new Bundle();
		args.putString("interlocutore", contatto.get("mail"));
		args.putBoolean("interDisp", "0".equals(contatto.get("_F_ONLINE")));
		args.putString("interNome", nome(contatto));
		// The user's own availability defaults to true when no status has been saved for this
		// event.
		args.putBoolean("ioDisp", prefs.getBoolean("com.pellaTia.apptc20.STATO_DISP" + idEvento, true));
		messaggi.setArguments(args);
		mCallback.onFragmentItemSelected(messaggi, getId(), null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(R.string.contatti_stato).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new StatoDialogBuilder(getActivity()).show();
				// Returning false does not consume the menu event.
				return false;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// GestoreHelp decides on the help entry from mostraHelp, the event and the "CHAT" key.
		GestoreHelp.aggiungiVoceHelp(menu, getActivity(), mostraHelp, idEvento, "CHAT", "1");
		super.onCreateOptionsMenu(menu, inflater);
	}
}
