/*
 * Bottom panel for the app-wide menu: it loads "MULTIMenu", builds buttons with MenuAppViewCreator
 * and hides the back button. Choosing an item empties the fragment back stack and shows the chosen
 * fragment. It then polls until that fragment is resumed before deciding whether to collapse the
 * panel.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

public class BottomPanelApp extends BottomPanel {

	@Override
	protected BottomPanelClickListener getListener() {
		AppActivity ac = (AppActivity)getActivity();
		MenuDinamicoSceltaSelezionata listenerScelta = new MenuDinamicoSceltaSelezionata() {
			
			@Override
			public void onSceltoFrammento(Fragment fragment, String idVoce) {
				// ripulisce il backstack
				int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
				for (int i = 0; i < backStackEntryCount; i++) {
					getFragmentManager().popBackStackImmediate();
				}
				ac.onFragmentItemSelected(fragment, R.id.fragment_container, idVoce);
				// Runs at once and re-posts itself every 100 ms until the chosen fragment is
				// resumed.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(fragment.isResumed()) {
							SlidingUpPanel mSlidingUpPanelLayout = ac.getSlidingUpPanel();
							if(mSlidingUpPanelLayout != null) {
								WebView webView = (WebView) getActivity().findViewById(R.id.webView1);
								// The panel stays open when the web view shows a URL ending in
								// ".pdf" or containing "[BARCODE]", or when the web view exists
								// but has no URL. With no web view at all, the panel collapses.
								if(webView == null || webView.getUrl() != null && !webView.getUrl().endsWith(".pdf") && !webView.getUrl().contains("[BARCODE]")) {
									closeBottomPanel();
								}
							}
						} else {
							handler.postDelayed(this, 100);
						}
					}
				}, 0);
			}
		};
		return new BottomPanelAppClickLIstener(listenerScelta, getActivity(), this, itemParser);
	}

	@Override
	protected MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView) {
		SharedPreferences prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// Uses only the appMULTI colours, with defaults 0 and 1, not the event-keyed values that
		// the base onCreate loaded.
		int coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", 0);
		int coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", 1);
		return new MenuAppViewCreator(ac, null, coloreP, coloreS, scrollView, isApp(), fMenuMetaTablet);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Button button = (Button)view.findViewById(R.id.back_button);
		button.setVisibility(View.GONE);
	}
	
	@Override
	protected String getServerPlaceHolder() {
		return "MULTIMenu";
	}

	@Override
	protected boolean isApp() {
		return true;
	}

}
