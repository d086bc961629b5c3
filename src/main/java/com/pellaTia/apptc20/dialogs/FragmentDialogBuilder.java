/*
 * An AlertDialog builder that reads the current event id from preferences when it is constructed
 * and loads that event's background and main colours. create() builds the dialog, then inflates
 * empty_layout with a light background.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

public class FragmentDialogBuilder extends AlertDialog.Builder {
	private AlertDialog base;
	private SharedPreferences prefs;
	private String idEvento;
	private int sfondoColor, principaleColor;
	private View view;
	private Context context;
	public FragmentDialogBuilder(Context context) {
		super(context);
		this.context=context;
		prefs=context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento=prefs.getString("com.pellaTia.apptc20.ID_EVENTO","");
		// "appMULTI" is stored as "0", so the colour keys become, for example, SFONDO0.
		if("appMULTI".equals(idEvento))
			idEvento="0";
		// Lookup order: the event's own key, then the appMulti key, then the system light
		// background.
		sfondoColor=prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,prefs.getInt("com.pellaTia.apptc20.SFONDOappMulti",context.getResources().getColor(android.R.color.background_light)));
		principaleColor=prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMulti",context.getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public AlertDialog create() {
		base=super.create();
		view=base.getLayoutInflater().inflate(R.layout.empty_layout, null);
		view.requestFocus();
		view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
		return base;
	}
	

}
