/*
 * Base click handler for bottom-panel buttons. The constructor reads the current event id, app
 * code and main colour from shared preferences. onClick forwards every click to the subclass's
 * cliccaView, and BottomPanel calls faiIlCLick after an OK activity result.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

public abstract class BottomPanelClickListener implements View.OnClickListener {
	Fragment finalFragment;
	Fragment panelFragment;
	protected Activity activity;
	SharedPreferences prefs;
	String idEvento;
	String codApp;
	int coloreP;
	public BottomPanelClickListener(Activity ac, Fragment panelFragment) {
		this.activity = ac;
		prefs = ac.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = StringUtils.getIdEvento(prefs);
		// Empty string when no app code is stored.
		codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
		
		// The main colour falls back to the appMULTI key and then to the neretto resource colour.
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, 
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", ac.getResources().getColor(R.color.neretto)));
		this.panelFragment = panelFragment;
	}
	@Override
	public void onClick(View schedaButtn) {
		cliccaView(schedaButtn);
	}
	abstract  void cliccaView(View v);
	public abstract void faiIlCLick();
	
}
