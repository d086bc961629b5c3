package com.pellaTia.apptc20.utils.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Method;

/**
 * Il pannello scorrevole del menu in basso: lo SlidingUpPanelLayout della libreria (il suo
 * PanelState è SlidingUpPanel.PanelState) con lo ScrollableViewHelper del progetto, lo stato interno
 * impostabile da fuori e lo spostamento abilitabile.
 */
public class SlidingUpPanel extends SlidingUpPanelLayout {

	/**
	 * The project's ScrollableViewHelper replaces the library default here, so it is in place
	 * before the first touch reaches the panel.
	 */
	public SlidingUpPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScrollableViewHelper(new ScrollableViewHelper());
	}

	/**
	 * Imposta lo stato senza animazione, come il metodo privato della libreria: serve a sbloccare un
	 * pannello rimasto in DRAGGING, che setPanelState ignora.
	 */
	public void setPanelStateInternal(PanelState stato) {
		try {
			// The library method is found by name. If it is renamed, NoSuchMethodException goes to
			// handleException and the panel keeps its state.
			Method metodo = SlidingUpPanelLayout.class.getDeclaredMethod("setPanelStateInternal", PanelState.class);
			// The method is private in SlidingUpPanelLayout, so it cannot be invoked without this.
			metodo.setAccessible(true);
			metodo.invoke(this, stato);
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}
	}

	/**
	 * Con false il pannello non si trascina e ignora setPanelState.
	 */
	public void canChangePosition(boolean puoCambiare) {
		// This only toggles the enabled flag of the whole layout.
		setEnabled(puoCambiare);
	}
}
