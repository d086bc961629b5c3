/*
 * Backs a chat list with the messages exchanged with one interlocutor. It keeps the message ids in
 * display order from GestoreMessaggi and fetches each message record by id when a row is drawn.
 * Each record is a list of strings (text, direction, status, timestamp) drawn as a bubble:
 * direction "1" goes right with status markers, any other direction goes left without them. A date
 * header appears on the first row and wherever a row's day differs from the row before. The
 * adapter registers itself as the GestoreMessaggi listener, and every notifyDataSetChanged also
 * reports the conversation as read.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessaggiAdapter extends BaseAdapter implements GestoreMessaggi.NovitaMessaggiListener{

	/**
	 * Message ids in display order. When null, getCount returns 0 and getItem returns null.
	 */
	private ArrayList<String> idOrdinati;
	private GestoreMessaggi gm;
	private String interlocutore;
	Context context; 
	private SharedPreferences prefs;
	/**
	 * verdino comes from the SFONDO preferences and verdone from the PRINCIPALE preferences. They
	 * swap roles: one tints a bubble and the other colors that bubble's text.
	 */
	private int verdino,verdone;
	private String idEvento;
	public MessaggiAdapter(Context context,String interlocutore) {
		gm = GestoreMessaggi.getNewInstance(context);
		gm.setMListener(this);
		this.context = context;
		this.interlocutore = interlocutore; 
		// Loaded here and reloaded only in onNovitaMessaggi, so setInterlocutore alone does not
		// change the rows shown.
		idOrdinati = gm.getIdOrdinati(interlocutore);	
		prefs=context.getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		
		idEvento = StringUtils.getIdEvento(prefs);
		// Lookup order: the per-event key, then the appMULTI key, then the system light background
		// color.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+ idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", context.getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+ idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
	}
	@Override
	public int getCount() {
		if(idOrdinati!=null) return idOrdinati.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Each call looks the record up in gm by interlocutore and the id at that position.
		if(idOrdinati!=null) return gm.getMessaggio(interlocutore, idOrdinati.get(position));
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only logs and has no effect on what is drawn.
		if(position>230) {
			Log.i("ADAPTER MESSAGGI", "posizione = "+position);
		}
		View vi=convertView;

		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row keeps the colors, margins and visibilities of its previous message, so
		// the branches below set them again.
		if(convertView==null)
			vi = mInflater.inflate(R.layout.chat_msg_list_item, parent, false);

		TextView msg = (TextView) vi.findViewById(R.id.chat_msg);
		TextView msg_inv = (TextView) vi.findViewById(R.id.msg_inviato);
		TextView msg_rcv = (TextView) vi.findViewById(R.id.msg_ricevuto);
		TextView msg_lettura = (TextView) vi.findViewById(R.id.msg_letto);
		TextView msg_orario = (TextView) vi.findViewById(R.id.msg_orario);
		// Records are untyped lists whose slot meanings are listed in the comment below.
		@SuppressWarnings("unchecked")
		final ArrayList<String> messaggio = (ArrayList<String>) getItem(position);
		/* [0]: Messaggio
		 * [1]: Direzione
		 * [2]: STATO
		 * [3]: Data-ora
		 */

		if(messaggio!=null){

			String direzione = messaggio.get(1);

			// Timestamps must match this pattern exactly, milliseconds included, or parse throws.
			String format = "yyyy-MM-dd HH:mm:ss.SSS";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format); 
			String s = messaggio.get(3);
			Date date = new Date(); 
			Date oggi = new Date(); 

			// On a parse failure, the time label and the header are not updated, but the text and
			// the bubble are still drawn.
			try {
				date = simpleDateFormat.parse(s);
				// Both formats follow the device's locale settings. The header compares
				// medium-date strings, so two timestamps on the same calendar day compare equal.
				DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
				DateFormat tf = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
				String s_data = dateFormat.format(date);
				msg_orario.setText(Html.fromHtml(tf.format(date)).toString());
				msg_orario.setVisibility(TextView.VISIBLE);
				
				// The first row always shows its date header.
				if (position==0) {
					TextView msg_header = (TextView) vi.findViewById(R.id.msg_header);
					
					if(msg_header!=null) {
						msg_header.setVisibility(TextView.VISIBLE);
						msg_header.setText(Html.fromHtml(s_data).toString());
					}
				} else  {
					// The previous record is parsed with the same pattern. For example, 23:59
					// followed by 00:01 on the next day gives two different day strings, so the
					// second row shows a header.
					ArrayList<String> precedente = (ArrayList<String>) getItem(position-1);
					String s2 = precedente.get(3);
					Date precedenteDate = simpleDateFormat.parse(s2);
					String s_data_PD = dateFormat.format(precedenteDate);
					if(!s_data.equals(s_data_PD)){
						
						TextView msg_header = (TextView) vi.findViewById(R.id.msg_header);
						
						if(msg_header!=null) {
							msg_header.setVisibility(TextView.VISIBLE);
						}
						
						msg_header.setText(Html.fromHtml(s_data).toString());
						
					} else {
						TextView msg_header = (TextView) vi.findViewById(R.id.msg_header);
						
						if(msg_header!=null) {
							msg_header.setVisibility(TextView.GONE);
						}
					}
				}
						 
			} catch (ParseException e) {
				e.printStackTrace();
			}

			msg.setText(Html.fromHtml(messaggio.get(0)));
			LinearLayout l = (LinearLayout) vi.findViewById(R.id.msg_linear_layout);
			LinearLayout lm = (LinearLayout) vi.findViewById(R.id.linear_msg_container);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) l.getLayoutParams();

			final Drawable d;
			// Direction "1" gets a 200-pixel left margin, right gravity, a bubble tinted verdone
			// and verdino text.
			if(direzione.equals("1")){
				params.setMargins(200, 5, 0, 0);
				lm.setGravity(Gravity.RIGHT);

				d = context.getResources().getDrawable(R.drawable.bubble_green);
				d.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
				l.setBackgroundDrawable(d);

				final String stato = messaggio.get(2);	
				
				msg.setTextColor(verdino);
				msg_orario.setTextColor(verdino);
				msg_inv.setTextColor(verdino);
				msg_rcv.setTextColor(verdino);
				msg_lettura.setTextColor(verdino);
				
				// "L" shows all three markers and "R" shows the first two. Any other status shows
				// only msg_inv. INVISIBLE keeps the space the hidden markers take.
				if (stato.equals("L")){
					msg_inv.setVisibility(TextView.VISIBLE);
					msg_rcv.setVisibility(TextView.VISIBLE);
					msg_lettura.setVisibility(TextView.VISIBLE);
				}
				else if(stato.equals("R")){
					msg_inv.setVisibility(TextView.VISIBLE);
					msg_rcv.setVisibility(TextView.VISIBLE);
					msg_lettura.setVisibility(TextView.INVISIBLE);
				}
				else{
					msg_inv.setVisibility(TextView.VISIBLE);
					msg_rcv.setVisibility(TextView.INVISIBLE);
					msg_lettura.setVisibility(TextView.INVISIBLE);
				}
			}
			else{

				// The other direction mirrors the margins, tints the bubble verdino, uses verdone
				// text and removes all status markers with GONE.
				params.setMargins(0, 0, 200, 5);
				lm.setGravity(Gravity.LEFT);

				d = context.getResources().getDrawable(R.drawable.bubble_yellow);
				d.setColorFilter(verdino, PorterDuff.Mode.SRC_IN);
				l.setBackgroundDrawable(d);
				
				final String stato = messaggio.get(2);

				msg.setTextColor(verdone);
				msg_orario.setTextColor(verdone);
				msg_inv.setVisibility(TextView.GONE);
				msg_rcv.setVisibility(TextView.GONE);
				msg_lettura.setVisibility(TextView.GONE);
				msg_orario.setVisibility(TextView.VISIBLE);
			}

			// Applies the changed margins to the bubble layout.
			l.setLayoutParams(params);
		}
		return vi;
	}

	public String getInterlocutore() {
		return interlocutore;
	}

	public void setInterlocutore(String interlocutore) {
		this.interlocutore = interlocutore;
	}
	
	/**
	 * Called by GestoreMessaggi. It reloads the ids for the current interlocutore and redraws the
	 * list.
	 */
	@Override
	public void onNovitaMessaggi() {
		idOrdinati = gm.getIdOrdinati(interlocutore);
		Log.i("NOVITA MESSAGGI",Integer.toString(idOrdinati.size()));
		this.notifyDataSetChanged();
	}

	/**
	 * Every refresh, whether from the listener or from outside, also calls notificaLettura for the
	 * current interlocutore.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.i("notif",interlocutore);
		gm.notificaLettura(interlocutore);
	}
	public GestoreMessaggi getGestoreMessaggi(){
		return gm;
	}
}
