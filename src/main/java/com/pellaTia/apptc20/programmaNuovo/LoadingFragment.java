/*
 * Polls a condition after the view is created and reports success or failure to a subclass. A
 * handler runs a Runnable that calls condition(); while it is false, the Runnable calls
 * faiQuandoNonVaBene, shows an indeterminate progress dialog and posts itself again after 10 ms.
 * Success (or isPDF) dismisses the dialog and calls riuscita; exceeding nIterazioniMax polls calls
 * fallimento instead. prepara runs once before the first poll. Once successful, a recreated view
 * pops the back stack instead of polling again.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;

import java.util.ArrayList;

public abstract class LoadingFragment extends BasicFragment {

	private ProgressDialog pDial;
	private boolean sonoRiuscito = false; // qualche volta il fragment viene
											// ricostruito da android ma non
											// richiamo questo metodo perche'
											// sono gia' stato riempito
	public boolean isPDF = false;
	/**
	 * A null value becomes 300 on first use, so it must be set before the view is created to take
	 * effect.
	 */
	Integer nIterazioniMax;
	private Handler pollHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.empty_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (!sonoRiuscito) {
			final Handler handler = new Handler();
			pollHandler = handler;
			// Used only as a counter, with one entry per failed poll.
			final ArrayList<String> iterazioni = new ArrayList<String>();

			if (nIterazioniMax == null)
				nIterazioniMax = 300;

			final Runnable r = new Runnable() {
				public void run() {

					// When isPDF is true, success is reported on the first run without waiting for
					// condition.
					if (condition() || isPDF) {

						if (pDial != null && pDial.isShowing())
							pDial.dismiss();
						sonoRiuscito = true;
						riuscita();
					} else {

						// Because the test is strict, with 300 as the limit fallimento runs on the
						// poll after 301 misses have been recorded; polling then stops because
						// nothing is reposted.
						if (iterazioni.size() > nIterazioniMax) {
							if (pDial != null && pDial.isShowing())
								pDial.dismiss();
							fallimento();
						} else {
							scrivi();
						}
					}

				}

				private void scrivi() {
					iterazioni.add("giro");
					faiQuandoNonVaBene();
					// The next poll is queued before the dialog is checked, and a new dialog is
					// created only when none is showing.
					handler.postDelayed(this, 10);
					if (pDial == null || !pDial.isShowing()) {
						pDial = new ProgressDialog(getActivity());
						pDial.setIndeterminate(true);
						pDial.show();
					}
				}
			};

			prepara();
			// Even with zero delay, the first poll runs after onViewCreated returns.
			handler.postDelayed(r, 0);

		} else {

			FragmentManager fm = getActivity().getFragmentManager();
			fm.popBackStack();

		}
	}

	@Override
	public void onDestroyView() {
		// Pending polls are cleared so that the Runnable cannot fire or show a dialog after the
		// view is gone.
		if (pollHandler != null)
			pollHandler.removeCallbacksAndMessages(null);
		if (pDial != null && pDial.isShowing())
			pDial.dismiss();
		super.onDestroyView();
	}

	/**
	 * il metodo chiamato quando tutto e' a posto
	 * */
	protected abstract void riuscita();

	/**
	 * mentre aspetto se non va bene
	 * */
	protected abstract void faiQuandoNonVaBene();

	/**
	 * 
	 * tutto ok?
	 * */
	protected abstract boolean condition();

	/**
	 * se fallisco
	 * */
	protected abstract void fallimento();

	/**
	 * No-op by default; subclasses can override it to start work before the first poll.
	 */
	protected void prepara() {
	}
	
}
