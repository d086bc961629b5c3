package com.pellaTia.apptc20.touchimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

import customViews.ColorButton;

/**
 * View che permette trascinare e afre lo zoom zull'immagine come google maps
 */
@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends View implements View.OnTouchListener {
	/**
	 * Used unscaled for the balloon hit area and multiplied by density for the marker hit radius.
	 */
	private static float DELTA_MARCATORE = 20F; // area di pixel cliccabili intorno al bordo del marcatore
	//l'immagine mappa
	private Bitmap mBitmap, mBitmapMarcatore, mBitmapbaloon, mBitmapI;
	// fattore di scala
	private float mScale;
	//posizione x/y
	private Vettore2D mPosizione;
	//trasforma Matrix
	private Matrix mTrasformazione;
	// paint
	private Paint mPaint, mPaint2;
	// gestore tocchi
	private TouchHelper mTouchHelper;
	// xy del marcatore
	private float[] mMarcatore;
	//Cache, Punti del marcatote
	private float[] mMarcatoreDest;
	// pulsante del marcatore
	private OnMarkerClick mOnMarkerClick;
	// densita
	private final float mDensity;
	// rettangolo temporaneo
	private Rect mTempRect;
	// secondo rettangolo temporaneo
	private Rect mTempRect2;
	// balloon di info aperto
	private boolean balloonOpen = false;
	// colori personalizzati
	private int coloreTesto;
	private int coloreSecondario;
	private int darkerColor;
	// descrizione mostrata nel balloon
	private String mDescrizioneMarcatore = null;
	
	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		//Inizializzaione delle variabili
		mTrasformazione = new Matrix();
		mPaint = new Paint();
		mPaint2 = new Paint();
		// Density scales every size in dp below: text, balloon inset and icon size.
		mDensity = getContext().getResources().getDisplayMetrics().density;
		mPaint.setTextSize(20 * mDensity);
		mBitmap = null;
		// With two slots, the pointer ids used by TouchHelper must stay below 2.
		mTouchHelper = new TouchHelper(2, mDensity); // 2 dita nello schermo
		mMarcatoreDest = new float[2];
		mBitmapMarcatore =
				BitmapFactory.decodeResource(getResources(), R.drawable
						.plan_marker);
		mOnMarkerClick = null;
		mTempRect =
				new Rect();
		mTempRect2 =
				new Rect();
		mBitmapbaloon =
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bal2x);
		mBitmapI =
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.icon_info);
		
		//scopro i colori perzonalizzati
		SharedPreferences pref = context.getSharedPreferences
				("com.pellaTia.apptc20", Context.MODE_PRIVATE);
		// The multi-event app reads its colours under the suffix "0"; each lookup falls back to
		// the appMULTI key, then to the system light background.
		String appID = pref.getString
				("com.pellaTia.apptc20.ID_EVENTO", "");
		if ("appMULTI".equals(appID))
			appID = "0";
		coloreTesto = pref.getInt("com.pellaTia.apptc20.PRINCIPALE"+appID,
				pref.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						context.getResources().getColor(android.R.color.background_light)));
		coloreSecondario = pref.getInt("com.pellaTia.apptc20.SFONDO"+appID,
				pref.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						context.getResources().getColor(android.R.color.background_light)));
		darkerColor = ColorButton.getDarker(coloreTesto, coloreSecondario);
		
		//Reset e abilita onTouch
		reset();
		setOnTouchListener(this);
	}
	
	
	/**
	 * Resetta lo zoom e riporta la posizione originale
	 */
	public void reset() {
		// A position of 0,0 makes onDraw centre it on the bitmap again at the next draw.
		mScale = 1;
		mPosizione = new Vettore2D(0, 0);
		invalidate();
	}
	
	/**
	 * Imposta la bitmap, da disegnare
	 * @param bitmap Immagine, bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// Only the scale is reset; the pan position stays as it was for the previous bitmap.
		mScale = 1;
		invalidate();
	}
	
	/**
	 * Ritorna il bitmap, mappa inserita
	 * @return Mappa in bitmap
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Imposta i cordinate del maercatore disegnato
	 * @param x X sul bitmap
	 * @param y Y sul bitmap
	 */
	public void setMarcatore(float x, float y) {
		mMarcatore = new float[2];
		mMarcatore[0] = x;
		mMarcatore[1] = y;
		invalidate();
	}
	
	public void setBalloonOpen(Boolean balloon)
	{
		balloonOpen = balloon;
	}
	/**
	 * imopsta la descrizione del marcatore, aggiorna comunque le view, massimo 20carattteri
	 * @param marcString Stringa da inserire come  descrizione
	 */
	public void setDescrizioneMarcatore(String marcString)
	{
		// Longer strings become the first 20 characters followed by "...", for 23 in all; a null
		// argument throws.
		mDescrizioneMarcatore =
				marcString.length() > 20
						? marcString.substring(0, 20) + "..."
						: marcString;
		invalidate();
	}
	
	/**
	 * Interfaccia di chiamata, registra i click sulla vista
	 * @param markerClick
	 */
	public void setOnMarkerClick(OnMarkerClick markerClick) {
		mOnMarkerClick = markerClick;
	}
	
	/**
	 * The steps are: move the bitmap centre to the origin, scale, apply the pan, then centre the
	 * marker or the bitmap in the view.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		//Verifica se il bitmap è nullo
		if (mBitmap == null)
			return;
		
		//Se la posizione non è impostata parte dal centro del bitmap
		if (mPosizione.getX() == 0 && mPosizione.getY() == 0)
			mPosizione.set(mBitmap.getWidth() / 2,
					mBitmap.getHeight() / 2);
		
		//pulisce, applica le matrici di traformazioni disegna il bitmap
		mTrasformazione.reset();
		mTrasformazione.postTranslate(
				-mBitmap.getWidth() / 2, -mBitmap.getHeight() / 2);
		mTrasformazione.postScale(mScale, mScale);
		mTrasformazione.postTranslate(
				mPosizione.getX(), mPosizione.getY());
		
		if (mMarcatore != null) { //con marcatore
			// Shifts the view so that the marker's bitmap coordinates land on the view centre,
			// which keeps the marker centred while the pan applies.
			mTrasformazione.postTranslate(
					-mMarcatore[0] + getWidth() / 2,
					-mMarcatore[1] + getHeight() / 2);
		}
		else { //senza marcatore
			mTrasformazione.postTranslate(
					getWidth() / 2 - mBitmap.getWidth() / 2,
					getHeight() / 2 - mBitmap.getHeight() / 2);
		}
		
		
		canvas.drawBitmap(mBitmap, mTrasformazione, mPaint);
		
		//disegna il marcatore
		if (mMarcatore != null) {
			// Saves the marker's screen position for hit testing in onTouch, which therefore uses
			// the value from the last draw.
			mTrasformazione.mapPoints(mMarcatoreDest, mMarcatore);
			
			mTrasformazione.reset();
			// Anchors the marker image at its bottom centre, so the tip sits on the point.
			mTrasformazione.postTranslate(
					-mBitmapMarcatore.getWidth() / 2,
					-mBitmapMarcatore.getHeight());
			mTrasformazione.postTranslate(mMarcatoreDest[0], mMarcatoreDest[1]);
			
			canvas.drawBitmap(mBitmapMarcatore, mTrasformazione, mPaint);
			
			//Izia a disegnare il baloon di info
			if (mDescrizioneMarcatore != null) {
				// mTempRect keeps the balloon bounds after drawing, and onTouch reads them for the
				// balloon hit test.
				mPaint.getTextBounds(mDescrizioneMarcatore, 0, mDescrizioneMarcatore.length(), mTempRect);
				
				
				//sfondo balloon
				mTempRect.offset(
						(int) (mMarcatoreDest[0] +
								mBitmapMarcatore.getWidth() / 4),
						(int) (mMarcatoreDest[1] - mTempRect.height() * 2 -
								mTempRect.height() * 0.3));
				mTempRect.inset(
						(int) (-mDensity * 30),
						(int) (-mDensity * 19));
				
				// Moves the balloon left by half its width, plus 20 dp, so it sits roughly over
				// the marker.
				mTempRect.offset(-mTempRect.width() / 2
						+ (int) (20 * mDensity), 0);
				canvas.drawBitmap(mBitmapbaloon, null, mTempRect, mPaint);
				
				//descrizione
				canvas.drawText(mDescrizioneMarcatore,
						mTempRect.left + (int) (5 * mDensity),
						mTempRect.bottom - mTempRect.height() / 3 - (int) (11 * mDensity),
						mPaint);
				
				
				//icona info
				mTempRect2.set(
						(int) (mTempRect.right - 35 * mDensity),
						(int) (mTempRect.top),
						mTempRect.right,
						(int) (mTempRect.top + 35 * mDensity));
				
				//dai colori
				PorterDuffColorFilter coloratura = new PorterDuffColorFilter(darkerColor, PorterDuff.Mode.SRC_IN);
				mPaint2.setColorFilter(coloratura);
				
				canvas.drawBitmap(mBitmapI, null, mTempRect2, mPaint2);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mTouchHelper.processaEvento(event); // arriva un evento touch, lo processa
		
		// One finger pans by its delta; two fingers zoom by the ratio of the new spread to the
		// previous spread.
		if (mTouchHelper.getDitaPremute() == 1) {
			//Sposta l'immagine
			mPosizione.aggiungi(mTouchHelper.deltaMovimento(0));
			//Verifica se ho ricevuto dei touch sul marcatore
			if (mOnMarkerClick != null) {
				
				// While no marker has been drawn, mMarcatoreDest is still 0,0, so a touch near the
				// top-left corner can fire the marker callback.
				Vettore2D touchPosition = mTouchHelper.getPosizione(0);
				Vettore2D markerCenter =
						new Vettore2D(mMarcatoreDest[0], mMarcatoreDest[1]);
				// punto del marcatore
				if (balloonOpen) {
					// The balloon test runs on every one-finger event, including moves, not only
					// on taps.
					boolean isCorrectHeight = (mTempRect.top - DELTA_MARCATORE < touchPosition.getY())
							&& (touchPosition.getY() < mTempRect.bottom + DELTA_MARCATORE);
					boolean isCorrectWidth = (mTempRect.left - DELTA_MARCATORE < touchPosition.getX())
							&& (touchPosition.getX() < mTempRect.right + DELTA_MARCATORE);
					if (isCorrectHeight && isCorrectWidth) {
						mOnMarkerClick.onBalloonClick(markerCenter.getX(), markerCenter.getY());
						balloonOpen = true;
					}
				}
				
				if (Vettore2D.sottrai(touchPosition, markerCenter).getLength() <
						DELTA_MARCATORE * mDensity) {
					mOnMarkerClick.onMarkerClick(markerCenter.getX(), markerCenter.getY());
					balloonOpen = true;
				}
				
			}
			
			invalidate();
		}
		else if (mTouchHelper.getDitaPremute() == 2) { // premuto due dita
			float nuovaDistanza =
					Vettore2D.sottrai(
							mTouchHelper.getPosizione(1),
							mTouchHelper.getPosizione(0)).getLength();
			float distanzaPrecedente =
					Vettore2D.sottrai(
							mTouchHelper.getPosizionePrecedente(1),
							mTouchHelper.getPosizionePrecedente(0)).getLength();
			
			
			// ridimensiona l'immagine
			if (distanzaPrecedente != 0 && Math.abs(nuovaDistanza - distanzaPrecedente) < 64) {
				// Example: with a previous spread of 100 and a new one of 110, the scale is
				// multiplied by 1.1. The scale has no bounds.
				mScale *= nuovaDistanza / (float) distanzaPrecedente;
			}
			
			invalidate();
		}
		
		return true;
	}
	
	//Interfaccia per i touch
	public interface OnMarkerClick {
		void onMarkerClick(float x, float y);
		
		void onBalloonClick(float x, float y);
	}
}
