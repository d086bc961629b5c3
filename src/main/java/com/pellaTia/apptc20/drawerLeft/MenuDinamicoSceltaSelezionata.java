package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

/**
 * Told which fragment a menu choice opens; modo is its title, id or mode ("schermo intero"), or null.
 */
public interface MenuDinamicoSceltaSelezionata {

	/**
	 * Receives the chosen fragment; implementations must accept a null modo.
	 */
	void onSceltoFrammento(Fragment fragment, String modo);
}
