/*
 * Tracks one touch from the MotionEvents given to processaEvento, always reading pointer 0, and
 * keeps the current and previous point so callers can read the movement per event and whether the
 * last release was a click. A non-null mPunti marks a press in progress. A release or a cancel
 * clears both points. wasClick clears the click flag as it reads it.
 */
package com.pellaTia.apptc20.sinottico;

import android.view.MotionEvent;

import com.pellaTia.apptc20.touchimage.Vettore2D;

public class SimpleTouchHelper {

	private long momentoClick;
	private Vettore2D posizioneClick;
	/**
	 * Scaled by the density given to the constructor. With density 2 the limit is 40, so a release
	 * 300 ms after the press whose getLength from the press point is 25 is a click, while a
	 * release after 1000 ms or more never is.
	 */
	private float MAX_CLICK_DISTANCE;
	private final static int MAX_CLICK_DURATION = 1000;
	private boolean isClick = Boolean.FALSE;
	
	public SimpleTouchHelper(float densita)
	{
		MAX_CLICK_DISTANCE = 20*densita;
	}
	
	private Vettore2D mPunti = null;
	private Vettore2D mPuntiPrecedenti = null;
	
	public boolean isPremuto()
	{
		return mPunti != null;
	}
	
	public Vettore2D deltaMovimento(int index)
	{
		if (isPremuto())
		{
			Vettore2D ultimoPuntoPremuto = null;
			if (mPuntiPrecedenti != null) ultimoPuntoPremuto = mPuntiPrecedenti;
			else ultimoPuntoPremuto = mPunti;
			// Gives zero on the first event after a press because no previous point exists yet;
			// the index argument is not read.
			return Vettore2D.sottrai(mPunti, ultimoPuntoPremuto);
		}
		else return new Vettore2D(0, 0);
	}
	
	public Vettore2D deltaFineMovimento()
	{
		long now = System.currentTimeMillis();
		// Gives the displacement from the press point only while the press is still held and
		// within 100 ms of it; otherwise it gives zero.
		if (mPunti != null && now - momentoClick < 100) return Vettore2D.sottrai(mPunti, posizioneClick);
		else return new Vettore2D(0, 0);
	}
	
	public Vettore2D getPosizione()
	{
		if (mPunti == null) return new Vettore2D(0, 0);
		return mPunti;
	}
	
	public Vettore2D getPosizionePrecedente()
	{
		if (mPuntiPrecedenti == null) return new Vettore2D(0, 0);
		return mPuntiPrecedenti;
	}
	
	public void processaEvento(MotionEvent event)
	{
		int azione = event.getAction() & MotionEvent.ACTION_MASK;
		 switch (azione) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				momentoClick = System.currentTimeMillis();
				posizioneClick = new Vettore2D(event.getX(0), event.getY(0));
				gestisciDitoPremuto(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				long now = System.currentTimeMillis();
				Vettore2D deltaUltimoMovimento = Vettore2D.sottrai(new Vettore2D(event.getX(0), event.getY(0)), posizioneClick);
				if (now - momentoClick < MAX_CLICK_DURATION && deltaUltimoMovimento.getLength() < MAX_CLICK_DISTANCE) setClick(Boolean.TRUE);
				else setClick(Boolean.FALSE);
				gestisciDitoRilasciato(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				setClick(Boolean.FALSE);
				gestisciDitoRilasciato(event);
				break;
			default:
				gestisciDitoPremuto(event);
				break;
		}
	}
	
	private void gestisciDitoRilasciato(MotionEvent event)
	{
		mPuntiPrecedenti = null;
		mPunti = null;
	}
	
	private void gestisciDitoPremuto(MotionEvent event)
	{
		Vettore2D nuovoPunto;
		try {
			int index = 0;
			nuovoPunto = new Vettore2D(event.getX(index), event.getY(index));
		} 
		catch (IllegalArgumentException e)
		{
			return;
		}
		
		if (mPunti == null)
		{
			mPunti = nuovoPunto;
		}
		else
		{
			// The previous point takes the current one before the update, but on the first move
			// after a press it is a copy of the new point. A jump with getLength of 64 or more
			// leaves mPunti unchanged, so the next delta is zero.
			if (mPuntiPrecedenti != null) mPuntiPrecedenti = mPunti;
			else mPuntiPrecedenti = new Vettore2D(nuovoPunto);
			if (Vettore2D.sottrai(mPunti, nuovoPunto).getLength() < 8*8) mPunti = nuovoPunto; // Aggiorno solo se lo spostamento è minore di una certa magnitudine
		}
	
	}

	public boolean wasClick() {
		boolean clickTemp = isClick;
		// A second call returns false until another release sets the flag again.
		isClick = Boolean.FALSE;
		return clickTemp;
	}

	public void setClick(boolean wasClick) {
		isClick = wasClick;
	}
}
