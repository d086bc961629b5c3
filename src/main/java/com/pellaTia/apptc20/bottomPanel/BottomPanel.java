/*
 * Abstract fragment that fills the bottom sliding panel with a menu of buttons built from an XML
 * file. onCreate reads colours and the tablet meta flag from shared preferences, keyed by the
 * current event id. onViewCreated finds the ScrollView, registers for section-change notifications
 * and starts a load. A load shows a blocking progress dialog and runs a FileFinder for the
 * subclass's placeholder. It then parses the "item" nodes and has the subclass's view creator
 * build the layout, wired to the subclass's click listener. A change to the event or app menu
 * section clears and reloads the view, and onDestroyView unregisters.
 */
package com.pellaTia.apptc20.bottomPanel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;

import org.w3c.dom.NodeList;

/**
 * Fragment che gestisce il SlidingUpPanel in basso.
 * 
 */
public abstract class BottomPanel extends BasicFragment implements SezioneCambiataListener{

	/**
	 * Button container found in onViewCreated; it stays null before that, which ricaricaVista and
	 * svuotaVista check for.
	 */
	protected ScrollView s=null;
	/**
	 * Set by ricaricaVista when the action bar uses tab navigation, and reset once the next load
	 * completes.
	 */
	boolean rimettiTab = false;
	protected SharedPreferences prefs;
	private BottomPanelClickListener listener;
	/**
	 * Parser of the last loaded menu file; it is null until the first load reaches onPostExecute,
	 * and BottomPanelApp passes it to its listener.
	 */
	protected WauXMLDomParser itemParser;
	protected String fMenuMetaTablet;
	protected int coloreP;
	protected int coloreS;
	private boolean oldHasOptionMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", null);
		// The multi-app id "appMULTI" is mapped to "0", so its per-event keys end in 0.
		if ("appMULTI".equals(idEvento)) {
			idEvento = "0";
		}
		// Each value falls back to the app-wide appMULTI key and then to a default. For example,
		// with event 12 and no SFONDO12 stored, SFONDOappMULTI is used; if that is missing too,
		// the platform light background colour is used.
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, 
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,													
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
		// Defaults to "I" when neither the event key nor the appMULTI key is stored.
		fMenuMetaTablet = prefs.getString("com.pellaTia.apptc20.F_META_TABLET"+idEvento,
				prefs.getString("com.pellaTia.apptc20.F_META_TABLETappMULTI", "I"));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops section-change notifications while there is no view to reload.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout parameters of the XML root are not resolved
		// against the container.
		View  rootView = inflater.inflate(R.layout.bottom_panel_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");
        return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		s = (ScrollView)view.findViewById(R.id.button_container);
		// Pairs with the removal in onDestroyView, so section changes reach only a fragment that
		// has a view.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
		caricaDatiDalServer(s);
	}
	
	/**
	 * Clears the buttons, notes whether tabs were showing, then reloads from the same placeholder.
	 */
	public void ricaricaVista(){
		if (s!=null && s.getChildCount()>0){
			s.removeAllViews();
		}
		if (getActivity()!=null && getActivity().getActionBar().getNavigationMode()==ActionBar.NAVIGATION_MODE_TABS){
			rimettiTab = true;
		}
		caricaDatiDalServer(s);
	}
	
	public void svuotaVista(){
		if (s != null) {
			s.removeAllViews();
		}
	}
	
	/**
	 * Does nothing while the fragment is detached. Otherwise the dialog cannot be cancelled, so
	 * the user waits until onPostExecute dismisses it. The isLangChanged preference is passed to
	 * FileFinder.
	 */
	private void caricaDatiDalServer(final ScrollView scrollView) {
		final Activity ac = getActivity();
		if (ac!=null){
			final ProgressDialog progress = new ProgressDialog(ac);
			progress.setMessage("Wait while loading...");
			progress.setCancelable(false);
			progress.setOwnerActivity(getActivity());
			progress.show();
			new FileFinder(getActivity(), prefs.getBoolean("isLangChanged", false)) {

				@Override
				protected void onPostExecute(File file) {
					// Any failure while reading, parsing or building goes to
					// ContainerActivity.handleException, and the dialog is still dismissed
					// afterwards. This includes a null file, which makes FileInputStream throw.
					try {
						FileInputStream fIn;
						fIn = new FileInputStream(file);
						itemParser = new WauXMLDomParser(fIn, "item");
						NodeList items = itemParser.getItems();
						// Created after itemParser is assigned, because the app listener takes the
						// parser in its constructor.
						listener = getListener();
						MenuBottoniViewCreator menu = getMenuProgrammaOMenuEventoViewCreator(ac, scrollView);
						LinearLayout inflatedListContainer = menu.creaLayout(items, listener);
						if (rimettiTab){
							rimettiTab = false;
						}
						// A ScrollView holds at most one direct child, so earlier content is
						// removed before the new layout is added.
						scrollView.removeAllViews();
						scrollView.addView(inflatedListContainer);
						scrollView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
						SlidingUpPanel slidingLayout = (SlidingUpPanel) ac.findViewById(R.id.sliding_layout);
						slidingLayout.setScrollableView(scrollView);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
					// The dialog is dismissed only while its owner activity is not finishing.
					if (progress != null && progress.isShowing()) {
						Activity ownerActivity = progress.getOwnerActivity();
						if (ownerActivity != null && !ownerActivity.isFinishing()) {
							progress.dismiss();
						}
					}
				}
			}.execute(getServerPlaceHolder());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK && listener != null){
			// The listener is set only after a load completes; a result arriving earlier is
			// ignored.
			listener.faiIlCLick();
		}
	}
	
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione sezione) {
		if (Sezione.TipoSezione.MENU_EVENTO.equals(sezione) || Sezione.TipoSezione.MENU_APP.equals(sezione)) {
			ricaricaVista();
		}
	}
	/**
	 * Subclass hooks: the click listener, the layout builder, the placeholder passed to
	 * FileFinder, and whether this is the app menu rather than an event menu.
	 */
	protected abstract BottomPanelClickListener getListener();
	protected abstract MenuBottoniViewCreator getMenuProgrammaOMenuEventoViewCreator(Activity ac, ScrollView scrollView);
	protected abstract String getServerPlaceHolder();
	protected abstract boolean isApp();
	

	/**
	 * Unlocks position changes and forces a panel caught mid-drag to HIDDEN internally, then
	 * requests COLLAPSED. A missing sliding layout is ignored.
	 */
	public void closeBottomPanel() {
		SlidingUpPanel slidingLayout = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if(slidingLayout != null) {
			slidingLayout.canChangePosition(true);
			if(slidingLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING) {
				slidingLayout.setPanelStateInternal(SlidingUpPanel.PanelState.HIDDEN);
			}
			slidingLayout.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
			Log.i("CLOSE BOTTOM PANEL", "collapsed");
		}
	}

	/**
	 * Same steps as closing, but a dragging or anchored panel is first set to EXPANDED internally
	 * before EXPANDED is requested.
	 */
	public void openBottomPanel() {
		SlidingUpPanel slidingLayout = (SlidingUpPanel) getActivity().findViewById(R.id.sliding_layout);
		if(slidingLayout != null) {
			slidingLayout.canChangePosition(true);
			if(slidingLayout.getPanelState() == SlidingUpPanel.PanelState.DRAGGING || slidingLayout.getPanelState() == SlidingUpPanel.PanelState.ANCHORED) {
				slidingLayout.setPanelStateInternal(SlidingUpPanel.PanelState.EXPANDED);
			}
			slidingLayout.setPanelState(SlidingUpPanel.PanelState.EXPANDED);
			Log.i("OPEN BOTTOM PANEL", "opened");
		}
	}
}
