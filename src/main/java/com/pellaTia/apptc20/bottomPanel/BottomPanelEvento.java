/*
 * Bottom panel for a single event's menu: it loads "MENU_EVENTO" and builds buttons with
 * MenuProgrammaOMenuEventoViewCreator. Its click listener receives the selection callback set from
 * outside. The back button finishes the activity and is visible only when the launching intent
 * marks the event as opened inside the multi app.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaOMenuEventoViewCreator;

public class BottomPanelEvento extends BottomPanel{
	
	private boolean isInMulti;
	private String idEvento;
	MenuDinamicoSceltaSelezionata onScelta;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Read from the activity's launching intent; a missing extra means false.
		isInMulti = getActivity().getIntent().getBooleanExtra("eventoInMulti", false);
		// Recomputes the same event-keyed colours that the base onCreate already set.
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, 
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,													
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button back = (Button)view.findViewById(R.id.back_button);
		// The text colour is transparent, so the label set below is not visible.
		back.setTextColor(getResources().getColor(android.R.color.transparent));
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		back.setEllipsize(TextUtils.TruncateAt.END);
		back.setMaxLines(1);
		back.setText(getActivity().getResources().getString(R.string.indietro));
		if (!isInMulti) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			back.setVisibility(View.INVISIBLE);
		}
		// Mutates the left compound drawable so that hiding it does not change other users of the
		// same resource, then reinstalls it hidden. The layout must define a left drawable.
		Drawable arrowDX = back.getCompoundDrawables()[0].mutate();
		arrowDX.setVisible(false, false);
		back.setCompoundDrawables(arrowDX, null, null, null);
	}
	
	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView) {
		MenuBottoniViewCreator toRet = new MenuProgrammaOMenuEventoViewCreator(ac, null, coloreP, coloreS, scrollView, isApp(), fMenuMetaTablet);
		return toRet;
	}

	@Override
	protected BottomPanelClickListener getListener() {
		// Receives onScelta as it is when a load finishes, so setOnSceltaSelezionata must be
		// called before then.
		return new BottomPanelEventoClickListener(getActivity(), this, onScelta);
	}
	
	/**
	 *	Metodo per settare dall'esterno il comportamento della selezione del click sul menù del bottom panel dell'evento.
	 */
	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata newSceltaSelezionata) {
		this.onScelta = newSceltaSelezionata;
	}
	
	@Override
	protected String getServerPlaceHolder() {
		return "MENU_EVENTO";
	}
	@Override
	protected boolean isApp() {
		return false;
	}
	
}
