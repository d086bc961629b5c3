/*
 * Shows a chat with one interlocutor as a list backed by MessaggiAdapter, with a text box and a
 * send button. onCreate reads the interlocutor id, their name and both availability flags from the
 * fragment arguments and builds the adapter from them. Sending happens only while both flags are
 * true, and gestioneCasellaInvio recomputes the box's focus and placeholder text when availability
 * changes. The adapter becomes the GestoreMessaggi listener in onResume and stops being it in
 * onPause. The options menu adds a hashtag link and an optional help dialog tinted with the
 * event's main color.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;

public class MessaggiFragment extends SectionFragment {

	/**
	 * interDisp is the interlocutor's availability and ioDisp is the user's own. Sending needs
	 * both to be true.
	 */
	private boolean interDisp = false;
	private boolean ioDisp = false;
	private String interlocutore;
	private String interNome;
	private MessaggiAdapter adapter;
	/**
	 * Help stays hidden unless setMostraHelp(true) is called before the menu is built.
	 */
	private Boolean mostraHelp = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle extras) {

		View rootView = inflater.inflate(R.layout.social_messaggi_layout, null);


		final EditText msg = (EditText) rootView.findViewById(R.id.ins_msg);
		final ImageButton button = (ImageButton) rootView.findViewById(R.id.send_btn);

		// Passing null for the interlocutor flag keeps interDisp as read from the arguments.
		gestioneCasellaInvio(msg, button, ioDisp,null);

		// onClick checks both flags again, because gestioneCasellaInvio only ever sets clickable
		// to true.
		button.setClickable(interDisp && ioDisp);

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if(interDisp && ioDisp){
					String message = msg.getText().toString();		
					((MessaggiAdapter)getListAdapter()).getGestoreMessaggi().addMsg(interlocutore, message,(MessaggiAdapter)getListAdapter());

					msg.clearFocus();
					msg.setText("");

					// Hides the soft keyboard after sending.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(msg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Removes dividers and the selection highlight so each bubble drawn by the adapter stands
		// alone.
		getListView().setDivider(null);
		getListView().setSelector(android.R.color.transparent);

		// Marks the conversation as read as soon as the list view exists.
		GestoreMessaggi.getNewInstance(getActivity()).resume();
		GestoreMessaggi.getNewInstance(getActivity()).notificaLettura(interlocutore);

	}


	/**
	 * Can be called from outside with null views, which are then looked up in getView(). A null
	 * InDisp keeps the current interDisp. The user's own unavailability text is set last, so it
	 * wins when both sides are unavailable.
	 */
	public void gestioneCasellaInvio(EditText msg, ImageButton button, Boolean isDisp,Boolean InDisp) {

		ioDisp = isDisp;		
		if(InDisp!=null)interDisp=InDisp;

		if(msg==null && getView()!=null) msg = (EditText) getView().findViewById(R.id.ins_msg);
		if(button==null && getView()!=null) button = (ImageButton) getView().findViewById(R.id.send_btn);
		
		if(msg!=null) {
			msg.setFocusableInTouchMode(interDisp && isDisp);
			msg.setFocusable(interDisp && isDisp);

			if(!interDisp) {
				// interNome may contain HTML, which fromHtml turns into plain text.
				msg.setText(" "+Html.fromHtml(interNome).toString()+" "+getResources().getString(R.string.dest_non_disp));
			}
			if(!isDisp) {
				msg.setText(getResources().getString(R.string.tu_non_disp));
			}
			if(isDisp && interDisp) {
				msg.setText("");
				button.setClickable(interDisp && ioDisp);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		Bundle args = getArguments();

		// The arguments must carry interlocutore, interDisp, interNome and ioDisp.
		interlocutore = (String) args.get("interlocutore");

		interDisp = args.getBoolean("interDisp");
		interNome = args.getString("interNome");
		ioDisp = args.getBoolean("ioDisp");
		// This is the adapter that the send button retrieves through getListAdapter().
		adapter = new MessaggiAdapter(getActivity(), interlocutore);
		setListAdapter(adapter);
	}

	public void onPause() {
		super.onPause(); 
		// While paused, onNovitaMessaggi no longer refreshes the hidden list. onResume registers
		// the adapter again.
		GestoreMessaggi.getNewInstance(getActivity()).removeMListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		GestoreMessaggi.getNewInstance(getActivity()).setMListener(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.actionbar_menu, menu);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);

		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// The stored event id "appMULTI" becomes "0" in the key suffix.
		idEvento = "appMULTI".equals(idEvento) ? "0" : idEvento;
		prefs.getInt("com.pellaTia.apptc20.SFONDO"+ idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		// Same fallback order as the adapter: the per-event key, then appMULTI, then the light
		// background.
		final int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+ idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));

		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"+ idEvento, "");
		MenuItem btn_twitter = menu.findItem(R.id.btn_twitter);
		// The hashtag button is shown only when a hashtag is stored for the event.
		if("".equals(hashtag) || hashtag==null){
			btn_twitter.setVisible(false);
		}
		else {
			btn_twitter.setVisible(true);
			btn_twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/"+ hashtag));
					startActivity(intent);
					// Returning false does not consume the click, so normal menu handling still
					// runs.
					return false;
				}
			});
		}
		MenuItem btn_help = menu.findItem(R.id.btn_help);	
		// mutate() keeps the tint from changing other users of the same drawable.
		Drawable help = getResources().getDrawable(R.drawable.help).mutate();
		help.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);	
		btn_help.setIcon(help);
		// Help is shown only when mostraHelp is true and the HAHELP preference is set.
		if(!mostraHelp||!(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false))){
			btn_help.setVisible(false);
		}
		else{
			btn_help.setVisible(true);
			final String idEvento_ = idEvento;
			btn_help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento_, getActivity(), "CHAT", "2");
					return false;
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater); 	
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}

}
