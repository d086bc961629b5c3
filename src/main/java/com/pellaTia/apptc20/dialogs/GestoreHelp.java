package com.pellaTia.apptc20.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.InputStream;
import java.util.Locale;

public class GestoreHelp {
	/**
	 * Builds the help file URL; a null, "appMULTI" or "0" event uses the app-level model, and the
	 * app package stands in for the id.
	 */
	private static String getUrl(String idEvento,String tipoSezione,String nSottosezione,Context context){
		String indirizzo;
		indirizzo=context.getResources().getString(R.string.indirizzo);//indirizzo base della connessione
		String model=((idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))?"HELP_APP":"HELP");//il nome di model per gli help
		String ph=((idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))?"HELP_APP_FILE":"HELP_FILE");//nome di placeholder per gli help
		String chiave=(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))?"_ID_ANDROID":"IdEvento";//nome del campo in base al quale identificare il package o l'id
		String idEvn=(idEvento==null||"appMULTI".equalsIgnoreCase(idEvento)||"0".equals(idEvento))?context.getPackageName():idEvento;//se non c'è l'id prendo il package dell'app come id
		// Language is the device locale as an uppercase ISO 639-2 code, for example "ITA".
		String lingua=Locale.getDefault().getISO3Language().toUpperCase();//nella lingua mandiamo quella del device
		String device=context.getResources().getString(R.string.devicePerHelp);
		// The server expects the value IOS for every device.
		String os="IOS";//serve sempre IOS
		String stringaFinale= indirizzo +"model.do?model="+ model +"&fun=getFile&ph="+ ph +"&OsDevice="+os +"&TipoDevice="+ device +"&TipoSezione="+ tipoSezione +"&nSottosezione="+ nSottosezione+"&"+chiave+"="+idEvn+"&Lingua="+lingua;
				// This call's result is discarded, so it has no effect on the URL.
				context.getPackageName();
		return stringaFinale;
	}
	/**
	 * Adds the help item to a screen's menu, tinted with the event's main colour, shown when the section and the
	 * event (pref HAHELP) have help; a click shows the help of tipoSezione/nSottosezione.
	 */
	public static void aggiungiVoceHelp(Menu menu, final Context context, boolean mostraHelp, final String idEvento, final String tipoSezione, final String nSottosezione) {
		SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", context.getResources().getColor(android.R.color.background_light)));
		MenuItem help = menu.add("help");
		Drawable iconaHelp = context.getResources().getDrawable(R.drawable.help).mutate();
		iconaHelp.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		help.setIcon(iconaHelp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		help.setVisible(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false));
		help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				creaDialogHelp(idEvento, context, tipoSezione, nSottosezione);
				return false;
			}
		});
	}

	/**
	 * Shows a full-window, borderless help image loaded from the server; it falls back to the
	 * local informazioni icon when the download gives no bitmap.
	 */
	public static void creaDialogHelp(String idEvento,Context context,String tipoSezione,String nSottosezione){
		final Dialog alertDialog = new Dialog(context);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = alertDialog.getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_help_dialog, null);
			final ImageView iv =(ImageView)view.findViewById(R.id.help_iv);
			new UrlConnectionTask<Bitmap>(context){
				@Override
				protected Bitmap processResponse(InputStream in) {
					try{
						Options options = new Options();
						// RGB_565 halves the memory per pixel compared with ARGB_8888, at the cost
						// of the alpha channel.
						options.inPreferredConfig = Bitmap.Config.RGB_565;   
						Bitmap bt = BitmapFactory.decodeStream(in, null, options);
						if(in!=null)
							in.close();
						return bt;
						}catch (Exception e) {
							ContainerActivity.handleException(e);
						}
						return null;
					
				}
				@Override
				protected void onPostExecute(final Bitmap result) {
					super.onPostExecute(result);
					if(result!=null)
					iv.setImageBitmap(result);
					else
					iv.setImageDrawable(context.getResources().getDrawable(R.drawable.informazioni));
					// The VISTOHELPAPP flag is set even when the image failed to load and the
					// fallback icon is shown.
					SharedPreferences prefs=context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", true);//segna che l'help dell'app e' stato visto
					editor.commit();
					
				}
			}.execute(getUrl(idEvento,tipoSezione,nSottosezione,context));
			view.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
			    	/*-il dialog si chiude con il cancel al click su un qualsiasi punto della finestra*/
			        alertDialog.cancel();
			    }
			});
		alertDialog.setContentView(view);
        // A transparent window background leaves only the image visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();
	}
}
