/*
 * Builds a dialog where the user sets their availability and location with two spinners. create()
 * starts an OnlineFinder for "STATO_UTENTE", whose XML result preselects both spinners, and wires
 * the OK and cancel buttons. OK saves the availability flag locally, closes the dialog and sends
 * both choices to the remote CAMBIO_STATO URL. Spinner labels decide the values: a label
 * containing "non", in any case, counts as negative.
 */
package com.pellaTia.apptc20.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class StatoDialogBuilder extends AlertDialog.Builder {

	private View view;
	private Context context;

	public StatoDialogBuilder(Context context) {
		super(context);
		this.context=context;
	}

	/**
	 * Set in create(). Both button handlers close this dialog.
	 */
	private AlertDialog base;

	@Override
	public AlertDialog create() {
		// Creates the dialog first so its layout inflater is available and the handlers can
		// reference base.
		base = super.create();
		LayoutInflater inflater = base.getLayoutInflater();
		view = inflater.inflate(R.layout.stato_dialog_layout, null);

		final Spinner sp_stato = (Spinner) view.findViewById(R.id.spinner_stato);
		final Spinner sp_posizione = (Spinner) view.findViewById(R.id.spinner_sede);

		// Runs asynchronously. The selections arrive after the dialog may already be visible, and
		// a null result leaves the default selections.
		OnlineFinder onlineFinder = new OnlineFinder(context){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);

				if(result!=null){
					try {
						WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(result));
						Node stato = parser.getDirectChild("_F_ONLINE");
						if(stato!=null) {
							// The _F_ONLINE text is used directly as the status spinner index.
							sp_stato.setSelection(Integer.parseInt(stato.getTextContent()));
						}
						Node sede = parser.getDirectChild("_F_SEDE");
						if(sede!=null) {
							// An _F_SEDE of "0" selects position 1, and any other value selects
							// position 0.
							sp_posizione.setSelection((sede.getTextContent().equals("0"))?1:0);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
		};
		onlineFinder.execute("STATO_UTENTE");

		Button cancel = (Button) view.findViewById(R.id.cancelButton);


		Button ok = (Button) view.findViewById(R.id.okButton);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String stato = (String) sp_stato.getSelectedItem();
				SharedPreferences prefs = context.getSharedPreferences(
						"com.pellaTia.apptc20", Context.MODE_PRIVATE);
				String idEvento = StringUtils.getIdEvento(prefs);
				SharedPreferences.Editor editor = prefs.edit();
				// Stored as true when the status label does not contain "non".
				editor.putBoolean("com.pellaTia.apptc20.STATO_DISP"+ idEvento, !stato.toLowerCase().contains("non"));
				editor.commit();
				// The dialog closes before the request is sent, and nothing waits for the reply.
				base.cancel();
				String sede = (String) sp_posizione.getSelectedItem();

				XmlUrlCreator xmlUrlCreator = new XmlUrlCreator(context);
				String stringUrl = xmlUrlCreator.getRemoteUrl("CAMBIO_STATO");

				// A status label containing "non" sends _F_ONLINE=1 and stores STATO_DISP false.
				// Any other label sends 0.
				stringUrl+="&_F_ONLINE="+((stato.toUpperCase().contains("NON"))?"1":"0");
				// A location label containing "non" sends 0, which is the value that selects
				// position 1 on the next load.
				stringUrl+="&_F_SEDE="+((sede.toUpperCase().contains("non".toUpperCase()))?"0":"1");


				new UrlConnectionTask<String>(context){
					@Override
					protected String processResponse(InputStream responseStream) {
						// Returns the text of the action element found by its type attribute, or
						// "error" if parsing fails.
						String result = "";
						try {
							WauXMLDomParser parser = new WauXMLDomParser(responseStream);
							Node action = parser.getDirectChildAttribute("action", "type");
							result=action.getTextContent();
						} catch (Exception e) {
							e.printStackTrace();
							return "error";
						}					
						return result;
					};

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
					}
				}.execute(stringUrl);

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				base.cancel();
			}
		});


		// The view is attached to the created dialog, and the caller must show it.
		base.setView(view);

		return base;
	}
}
