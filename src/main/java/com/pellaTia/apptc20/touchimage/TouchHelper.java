package com.pellaTia.apptc20.touchimage;

import android.view.MotionEvent;

/**
 * Viene usato per gestire il comportamento dei tocchi multipli
 * <p>
 * Invia questo oggetto l'evento di onTouch, onReceive
 * poi puoi provare a sapere se è stato premuto il primo/secondo dito
 * per lo spostamento del vettore movimento, 0
 * per ridimensioanre quantoè la distanza 1-0
 */
public class TouchHelper {
	/**
	 * Maximum time between the press and the release for the touch to count as a click, in
	 * milliseconds.
	 */
	private static final int MAX_CLICK_DURATION = 1000; // il tocco dura meno
	// di 1 secondo ?
	
	private final Vettore2D[] mPunti;
	private final Vettore2D[] mPuntiPrecedenti;
	private final int mNumeroDita;
	private boolean isClick = false;
	private float MAX_CLICK_DISTANCE; // il tocco e' fermo ?
	private long momentoClick;
	private Vettore2D posizioneClick;
	
	/**
	 * numeroDita sets the array size; pointers whose id is at or above it are ignored.
	 */
	public TouchHelper(int numeroDita, float density) {
		mNumeroDita = numeroDita;
		mPunti = new Vettore2D[numeroDita];
		mPuntiPrecedenti = new Vettore2D[numeroDita];
		// Density scales the 20 dp threshold to pixels, so on a density of 2 a click may move at
		// most 40 px.
		MAX_CLICK_DISTANCE = 20 * density; // 20 dp per la massima estensione
	}
	
	/**
	 * @param index
	 *            indice del dito da provare
	 * @return True se quel dito sta premendo lo schermo
	 */
	public boolean isPremuto(int index) {
		return mPunti[index] != null;
	}
	
	/**
	 * @return Il numero di dita che hanno premuto lo schermo
	 */
	public int getDitaPremute() {
		int payload = 0;
		
		for (int i = 0; i < mPunti.length; i++)
			if (isPremuto(i)) {
				payload++;
			}
		
		return payload;
	}
	
	/**
	 * @param index
	 *            indice del dito da calcolare
	 * @return Quanto si è spostato il dito dall'ultimo tocco, ritorn 0,0
	 * si non sta premendo lo schermo
	 */
	public Vettore2D deltaMovimento(int index) {
		// A finger that is not pressed reports no movement, so callers can add the result without
		// checking.
		if (!isPremuto(index))
			return new Vettore2D(0, 0);
		
		// On the first move there is no previous point yet, so the delta comes out as 0,0 instead
		// of a jump from the origin.
		Vettore2D puntoPrecedente =
				mPuntiPrecedenti[index] != null
						? mPuntiPrecedenti[index]
						: mPunti[index];
		
		return Vettore2D.sottrai(mPunti[index], puntoPrecedente);
	}
	
	/**
	 * @param index
	 *            indice
	 * @return La posizionde dell'ultimo tocco registrato
	 */
	public Vettore2D getPosizione(int index) {
		Vettore2D vector = mPunti[index];
		if (vector == null)
			return new Vettore2D(0, 0);
		else
			return vector;
	}
	
	public Vettore2D getPosizionePrecedente(int index) {
		Vettore2D vector = mPuntiPrecedenti[index];
		if (vector == null)
			return new Vettore2D(0, 0);
		else
			return vector;
	}
	
	/**
	 * gestisce l'evento di un tocco
	 * @param event
	 *            Il movemntevento
	 */
	public void processaEvento(MotionEvent event) {
		// The mask strips the pointer index from the action, so POINTER_DOWN and POINTER_UP
		// compare equal whichever finger caused them.
		int actionType = event.getAction() & MotionEvent.ACTION_MASK;
		if (actionType == MotionEvent.ACTION_POINTER_UP ||
				actionType == MotionEvent.ACTION_UP) {
			// The click test always uses pointer 0, not the finger that was lifted, and compares
			// it with the position saved at the last press.
			long clickDuration = System.currentTimeMillis() - momentoClick;
			Vettore2D currentPoint = new Vettore2D(event.getX(0), event.getY(0));
			Vettore2D vectorClick = Vettore2D.sottrai(currentPoint, posizioneClick);
			
			if (clickDuration < MAX_CLICK_DURATION &&
					vectorClick.getLength() < MAX_CLICK_DISTANCE)
				setClick(true);
			else
				setClick(false);
			
			// On any release every pointer in the event is cleared, so the fingers still down
			// count as new touches on the next move.
			gestisciDitoRilasciato(event);
		}
		else {
			if (actionType == MotionEvent.ACTION_POINTER_DOWN || actionType == MotionEvent.ACTION_DOWN) {
				momentoClick = System.currentTimeMillis();
				// posizioneClick is set only here, so an UP that arrives before any DOWN passes
				// null to sottrai.
				posizioneClick = new Vettore2D(event.getX(0), event.getY(0));
			}
			gestisciDitoPremuto(event);
		}
		
	}
	
	private void gestisciDitoRilasciato(MotionEvent event) {
		for (int i = 0; i < event.getPointerCount(); i++) {
			int pointerId = event.getPointerId(i);
			if (pointerId >= mPunti.length)
				continue;
			
			mPuntiPrecedenti[pointerId] = null;
			mPunti[pointerId] = null;
		}
	}
	
	private void gestisciDitoPremuto(MotionEvent event) {
		for (int i = 0; i < mNumeroDita; i++) {
			// Slots past the pointer count are cleared so that getDitaPremute drops when a finger
			// leaves.
			if (i >= event.getPointerCount()) { // nessun dito
				mPunti[i] = null;
				mPuntiPrecedenti[i] = null;
			}
			
			if (i < event.getPointerCount()) {
				Vettore2D p;
				int pointerID;
				try {
					pointerID = event.getPointerId(i);
					p = new Vettore2D(event.getX(i), event.getY(i));
					// XXX: IllegalArgumentException qualche volta viene lanciata
				} catch (IllegalArgumentException e) {
					// Returning here leaves the slots after this one as they were for this event.
					return;
				}
				if (pointerID >= mPunti.length)
					continue;
				
				// Points are stored by pointer id while the loop runs over the index, so the two
				// can differ after a finger is lifted.
				if (mPunti[pointerID] == null) {
					//Nuovo Tocco
					mPunti[pointerID] = p;
				}
				else {
					//In movimento
					if (mPuntiPrecedenti[pointerID] != null)
						mPuntiPrecedenti[pointerID].set(mPunti[pointerID]);
					else
						mPuntiPrecedenti[pointerID] = new Vettore2D(p);
					
					// ignora i salti troppo grandi
					Vettore2D difference = Vettore2D.sottrai(mPunti[pointerID], p);
					// A jump of 64 px or more is dropped: the previous point is still updated, but
					// the current point keeps its old value, so the next delta is 0.
					if (difference.getLength() < 64) {
						mPunti[pointerID].set(p);
					}
				}
			}
		}
		
	}
	
	/**
	 * Reading the flag also clears it, so each click is reported once.
	 */
	public boolean wasClick() {
		boolean actualValue = isClick;
		isClick = false;
		return actualValue;
	}
	
	public void setClick(boolean mIsClick) {
		this.isClick = mIsClick;
	}
}
