package com.pellaTia.apptc20.sinottico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SinotticoView extends View implements OnTouchListener {
	
	/**
	 * Interfaccia richiamata ogni volta che viene cliccata una sessione nel sinottico.
	 */
	public interface OnSessioneClick{
		
		/***
		 * Richiamata quando viene cliccata una sessione
		 * 
		 * @param idSessione l'ID della sessione
		 */
		public void onSessioneClick(String idSessione);
		
	}
	
	/**
	 * Posizione corrente da cui iniziare a disegnare
	 */
	private Vettore2D mPosizione;
	
	/**
	 * Altezza delle celle in dp
	 */
	private final int ALTEZZA_CELLE = 100;
	/**
	 * Larghezza delle celle in dp
	 */
	private final int LARGHEZZA_CELLE = 200;
	/**
	 * Larghezza delle ore in dp
	 */
	private final int LARGHEZZA_ORE = 80;
	/**
	 * Altezza delle sale in dp
	 */
	private final int ALTEZZA_SALE = 50;
	
	/**
	 * Colore di sfondo delle sale
	 */
	private final int COLORE_BARRA_SALE = Color.DKGRAY;
	/**
	 * Colore del testo delle sale
	 */
	private final int COLORE_TXT_SALE = Color.WHITE;
	
	private int colorePrincipale = Color.BLUE;
	private int coloreTesti = Color.YELLOW;

	/**
	 * Colore di sfondo del sinottico
	 */
	private final int COLORE_SFONDO = getContext().getResources().getColor(android.R.color.background_light);

	
	/**
	 * Pennello usato per il drawing
	 */
	private Paint mPaint = new Paint();
	private Paint mPaintTick = new Paint();
	private Paint mPaintRect = new Paint();
	
	/**
	 * Densità dello schermo del dispositivo
	 */
	private final float mDensity;
	
	/**
	 * Altezza dello schermo
	 */
	private float screenHeight;
	/**
	 * Larghezza dello schermo 
	 */
	private float screenWidth;

	/**
	 * Gestore gli eventi touch
	 */
	private SimpleTouchHelper mTouchHelper;
	
	/**
	 * Listener degli eventi di click su una sessione
	 */
	private OnSessioneClick mOnSessioneClick;
	
	private ArrayList<String[]> sessioni;
	private ArrayList<String> sale;
	private int[] ore;
	
	/**
	 * Hasmap che contiene tutte le sessioni in cui è stata divisa la vista.
	 * Il primo campo è l'id della sessione,
	 * gli altri 4 campi sono 
	 *  0 = x iniziale
	 *  1 = y iniziale
	 *  2 = x finale 
	 *  3 = y finale
	 */
	private HashMap<String, int[]> sezioniPosizionate;
	
	private final TextView txtVSessioni;
	private final TextView txtVSale;
	private final TextView txtVOre;
	private final TextView txtVFillSale;
	private final TextView txtVFillOre;
	
	@SuppressLint("ClickableViewAccessibility")
	public SinotticoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaintRect.setColor(Color.BLUE);
		mPaintRect.setStyle(Style.FILL);
		
		mDensity = getContext().getResources().getDisplayMetrics().density;
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		
		mPaint.setStrokeWidth(mDensity);
		mPaintTick.setStrokeWidth(mDensity * 2);
		
		mTouchHelper = new SimpleTouchHelper(mDensity);
		
		sezioniPosizionate = new HashMap<String, int[]>();

		txtVSessioni = new TextView(this.getContext());
        txtVSessioni.setBackgroundResource(R.drawable.rounded_corners);
        
        // The cast requires R.drawable.rounded_corners to inflate to a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) txtVSessioni.getBackground();
        drawable.setStroke((int)(1*mDensity), coloreTesti);
        drawable.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
        txtVSessioni.setTextSize(18);
		
		txtVSale = new TextView(getContext());
		// These views are sized with the float density, as the drawing code is.
		txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int)(LARGHEZZA_CELLE*mDensity),(int)(ALTEZZA_SALE*mDensity)));
		txtVSale.layout(0, 0, (int)(LARGHEZZA_CELLE*mDensity), (int)(ALTEZZA_SALE*mDensity));
		txtVSale.setGravity(Gravity.CENTER);
		txtVSale.setTextSize(18);
		txtVSale.setTextColor(COLORE_TXT_SALE);
		txtVSale.setBackgroundColor(COLORE_BARRA_SALE);
		
		txtVOre = new TextView(getContext());
		txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int)(LARGHEZZA_ORE*mDensity), (int)(ALTEZZA_CELLE*2*mDensity)));
		txtVOre.layout(0, 0, (int)(LARGHEZZA_ORE*mDensity), (int)(ALTEZZA_CELLE*2*mDensity));
		txtVOre.setTextSize(18);
		txtVOre.setBackgroundColor(COLORE_SFONDO);
		
		txtVFillSale = new TextView(getContext());
		txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int)(LARGHEZZA_ORE*mDensity),(int)(ALTEZZA_SALE*mDensity)));
		txtVFillSale.layout(0, 0, (int)(LARGHEZZA_ORE*mDensity), (int)(ALTEZZA_SALE*mDensity));
		txtVFillSale.setGravity(Gravity.CENTER);
		txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);
		
		txtVFillOre = new TextView(getContext());
		txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int)(LARGHEZZA_ORE*mDensity), (int)(85*mDensity)));
		txtVFillOre.layout(0, 0, (int)(LARGHEZZA_ORE*mDensity), (int)(85*mDensity));
		txtVFillOre.setGravity(Gravity.CENTER);
		txtVFillOre.setBackgroundColor(COLORE_SFONDO);
		
		this.setOnTouchListener(this);
	}
	
	/**
	 * Per cambiare il colore dello sfondo delle sessioni
	 * @param nuovoColore				Il nuovo colore delle sessioni
	 * @param nuovoColoreTesti			Il nuovo colore dei testi
	 */
	public void setColori(Integer nuovoColore, Integer nuovoColoreTesti){
		if(nuovoColore!=null){
			colorePrincipale = nuovoColore.intValue();
		}
		if(nuovoColoreTesti!=null){
			coloreTesti = nuovoColoreTesti.intValue();
		}
	
        // This restyles the same drawable as the constructor, so the new colours apply from the
        // next draw.
        GradientDrawable drawable = (GradientDrawable) txtVSessioni.getBackground();
        drawable.setStroke((int)(1*mDensity), coloreTesti);
        drawable.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
	}
	
	/**
	 * Per mezzo di questo setter si inserisce il listener che verrà chiamato ogni volta
	 * che viene cliccata una sessione del sinottico.
	 * 
	 * @param onSessioneClick
	 */
	public void setOnSessioneClick(OnSessioneClick onSessioneClick){
		this.mOnSessioneClick = onSessioneClick;
	}
	
	/**
	 * Riporta la visuale alla posizione iniziale, azzerando lo scroll.
	 */
	public void reset(){
		// mPosizione is created only here. onDraw and onTouch dereference it once the data is set.
		mPosizione = new Vettore2D(0, 0);
		invalidate();
	}
	
	/**
	 * Metodo che esegue il drawing del componente
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(COLORE_SFONDO);
		
		if( this.sale != null ){
			//La traslazione è necessaria per lo scrolling sull'asse
			canvas.translate(mPosizione.getX(), mPosizione.getY());
			
			drawGrid(canvas);
			if( this.sessioni.size() > 0 ){
				drawSessioni(canvas);
			}
			// Hours and rooms are drawn after the sessions, so the headers cover any session
			// scrolled beneath them.
			drawOre(canvas);
			drawSale(canvas);
		}
	}

	/**
	 * Disegna la griglia con tutti gli assi delle ore
	 * 
	 * @param canvas
	 */
	private void drawGrid(Canvas canvas){
		//Disegna le linee per le sale
		for( int i=0; i<this.sale.size(); i++ ){
			// Room i ends at this x. With rooms 0 and 1 and a density of 2, the separators fall at
			// 560 and 960 px.
			float pos = LARGHEZZA_ORE + (i + 1) * LARGHEZZA_CELLE;
			canvas.drawLine(
					pos * mDensity, //x inizio
					ALTEZZA_SALE * mDensity - mPosizione.getY(), //y inizio
					pos * mDensity, //x fine
					Math.min( 
							//ALTEZZA_CELLE * ( this.ore.length * 2+1 ) è l'altezza del sinottico
							//calcolata come le ore per 2 più 1 perchè ci sono ora,+-mezz'ora,ora,ecc..
							(ALTEZZA_SALE + ALTEZZA_CELLE * ( this.ore.length * 2 + 1 )) * mDensity,  
							ALTEZZA_SALE * mDensity - mPosizione.getY() + screenHeight
					), //y fine
					mPaintTick);
		}
		
		//Disegna le linee con le ore
		for( int i=0; i<this.ore.length*2+1; i++ ){
			canvas.drawLine(
					LARGHEZZA_ORE * mDensity - mPosizione.getX(), //x inizio
					ALTEZZA_SALE * mDensity + ALTEZZA_CELLE * mDensity + i * ALTEZZA_CELLE * mDensity, //y inizio
					Math.min( 
							LARGHEZZA_ORE * mDensity + LARGHEZZA_CELLE * this.sale.size() * mDensity,  
							LARGHEZZA_ORE * mDensity - mPosizione.getX() + screenWidth
					), //x fine
					ALTEZZA_SALE * mDensity + ALTEZZA_CELLE * mDensity + i * ALTEZZA_CELLE * mDensity, //y fine
					(i % 2 == 1) ? mPaint : mPaintTick);
		}
	}
	
	/**
	 * Disegna le sale
	 * 
	 * @param canvas
	 */
	private void drawSale(Canvas canvas){
		canvas.save();
		// This cancels the vertical scroll, so the room bar stays pinned at the top while still
		// following horizontal scrolling.
		canvas.translate(0, -mPosizione.getY());
		
		// The filler covers the top-left corner where the room bar and the hour column meet.
		txtVFillSale.draw(canvas);
		canvas.translate(mDensity*LARGHEZZA_ORE, 0);
		
		for( String sala : this.sale ){
			//Inserisce la descrizione della sala
			this.txtVSale.setText(Html.fromHtml(sala).toString()); 
			this.txtVSale.draw(canvas);
			
			//Prosegue alla prossima sala
			canvas.translate(mDensity*LARGHEZZA_CELLE, 0);
		}
		
		canvas.restore();//TODO mettere in aree differenti
	}
	
	/**
	 * Disegna le ore
	 * 
	 * @param canvas
	 */
	private void drawOre(Canvas canvas){
		canvas.save();
		// This cancels the horizontal scroll, so the hour column stays pinned at the left, just
		// below the room bar.
		canvas.translate(-mPosizione.getX(), ALTEZZA_SALE*mDensity);	
		txtVFillOre.draw(canvas);
		// The first hour label starts 85 dp below the room bar. Each next label is two cells, or
		// one hour, further down.
		canvas.translate(0, 85*mDensity);
		for( int i=0; i<this.ore.length; i++ ){
			//Disegna l'ora corrente	
			this.txtVOre.setText(Integer.toString(this.ore[i]) + ":00");	//TODO formattare il formato dell'ora
			this.txtVOre.draw(canvas);
			canvas.translate(0, (ALTEZZA_CELLE*2)*mDensity);		
		}
		// A blank label is drawn after the last hour so the column background continues past it.
		this.txtVOre.setText(" ");	
		this.txtVOre.draw(canvas);		
		canvas.restore();//TODO mettere in aree differenti
	}
	
	/**
	 * Funzione che trasforma un array di informazioni compresse di una sessione nelle coordinate
	 * per disegnare la sessione stessa.
	 * 
	 * @param canvas			Il canvas su cui eseguire la rappresentazione
	 * L'array delle sessioni è così strutturato:
	 *  - 0 ID
	 *  - 1 Descrizione
	 *  - 2 Orario inizio
	 *  - 3 Orario Fine
	 *  - 4 Sala
	 *  - 5 Icone
	 */
	private void drawSessioni(Canvas canvas){
		
		for( String[] sessione : this.sessioni ){
			
			//Trova la sala
			int indx_sala_left = this.sale.indexOf(sessione[4]);
			
			//Disegna la base
			int left = LARGHEZZA_ORE * (int)mDensity + (int)(indx_sala_left * LARGHEZZA_CELLE * mDensity);
			int right = (int) (left + LARGHEZZA_CELLE * mDensity);
			
			//TODO: migliorare lo splitting in modo da evitare le ripetizioni
			//Calcola l'orario d'inizio
			String[] split = sessione[2].split(":");
			int ore_inizio = Integer.parseInt(split[0]);
			int min_inizio = Integer.parseInt(split[1]);			
			
			//Calcola la y del rettangolo in relazione all'orario d'inizio e alla prima ora
			int top = (int) ((ALTEZZA_SALE + ((ore_inizio - this.ore[0]) + 0.5) * ALTEZZA_CELLE * 2
					+ ((min_inizio / 30.0f) * ALTEZZA_CELLE))
					* mDensity);
			
			//Calcola l'orario di fine
			String[] split2 = sessione[3].split(":");//Orario fine
			int ore_fine = Integer.parseInt(split2[0]);
			int min_fine = Integer.parseInt(split2[1]);		
			
			//Calcola la y del rettangolo in relazione all'orario di fine e dell'orario iniziale
			int indx = ore_fine - this.ore[0];
			// The bottom edge uses the same scale as top. With ore[0]=9, an end of 11:00 and
			// density 2, this gives (50 + 200*2.5 + 0) * 2 = 1100. An end hour before ore[0]
			// yields a bottom above top.
			int bottom = (int) (ALTEZZA_SALE + (ALTEZZA_CELLE * 2 * ((indx) + 0.5) + (((min_fine / 30.0f) * ALTEZZA_CELLE)))* mDensity);
			
			//Controllo se la sessione è visibile
			if( ((left > mPosizione.getX() || right < mPosizione.getX() + screenWidth)
					&& (top > mPosizione.getY() || bottom < mPosizione.getY() + screenHeight))){
				
				//Salva il canvas attuale
				canvas.save();
				
				//Disegna la sessione traslando la view
				canvas.translate(left, top);

				//Disegno la sessione
				txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(right - left,bottom - top));
				txtVSessioni.layout(left, top, right, bottom);
  
				//Siccome i layout sono riutilizzati, se una sessione ha un drawable lo teniamo memorizzato
				//uno non ce l'ha in caso lo rimuoviamo
				if( sessione[5].startsWith("1") ){
					if( sessione[5].endsWith("1") ){
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract, 0, 0);
					}
					else{
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0, 0);
					}
				}
				else{
					if( sessione[5].endsWith("1") ){
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.sinottico_abstract, 0, 0);
					}
					else{
						txtVSessioni.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
					}
				}
				
				//Ottiene l'altezza dell'immagine
				int altezza_drawable = 0;
				// Index 1 is the top compound drawable, the only slot set above.
				if( txtVSessioni.getCompoundDrawables()[1] != null ){
					altezza_drawable = (int)txtVSessioni.getCompoundDrawables()[1].getIntrinsicHeight();
				}
				//Ottiene in quante righe virtuali può essere diviso il rettangolo (testo + immagine)
				float righe = (txtVSessioni.getHeight() - altezza_drawable) / txtVSessioni.getLineHeight();
				
				//Assegna il testo alla view
				txtVSessioni.setMaxLines((int) righe );
				txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
				txtVSessioni.setText(Html.fromHtml(sessione[1]));
			
				txtVSessioni.draw(canvas);
				canvas.restore();
			}
			
			//Invece di usare i metodios canvas.getClipBounds() uso i mie valori segnandomi i punti iniziali e finali
			int[] sessionePosizionata =	{
											(int) (left + mPosizione.getX()),
											(int) (top  + mPosizione.getY()),
											(int) (right + mPosizione.getX()),
											(int) (bottom + mPosizione.getY())
			};
			// If two sessions share an id, the later one overwrites the earlier rectangle.
			sezioniPosizionate.put(sessione[0], sessionePosizionata);
		
		}
	}
	
	/**
	 * Metodo che gestisce i movimenti del touch
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event is logged.
		Log.w("MOVE", "Evento: " + event.toString());
		
		mTouchHelper.processaEvento(event);
		
		// A click is resolved on release, using pointer 0's position against the rectangles from
		// the last draw.
		if(event.getAction() == MotionEvent.ACTION_UP){
			
			//Controlla se si tratta di un click e se c'è un listener registrato
			if( mTouchHelper.wasClick() ){
				
				String idSessione = getSessione( new Vettore2D(event.getX(0), event.getY(0)) );
				//Invalida lo stato di click
				mTouchHelper.setClick(false);
				if( mOnSessioneClick != null && idSessione != null ){
					mOnSessioneClick.onSessioneClick(idSessione);
				}
			}
			
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE && mPosizione != null){
			// Only pointer 0's movement scrolls the view.
			Vettore2D deltaMovimento = mTouchHelper.deltaMovimento(0);
			
			mPosizione.aggiungi(deltaMovimento);
			
			//Controllo se con il movimento ho fuoriescito dai bordi
			if(mPosizione.getX() > 0){
				mPosizione.set(0, mPosizione.getY());
			}
			
			if(mPosizione.getY() > 0){
				mPosizione.set(mPosizione.getX(), 0);
			}
			
			//Controllo i bordi
			
			if(mPosizione.getX() < -(LARGHEZZA_ORE * mDensity + LARGHEZZA_CELLE * sale.size() * mDensity) + screenWidth){
				mPosizione.set( -(LARGHEZZA_ORE * mDensity + LARGHEZZA_CELLE * sale.size() * mDensity) + screenWidth, mPosizione.getY());
			}
			
			// The lower y bound also subtracts the action bar and status bar heights. The context
			// must therefore be an Activity with an action bar.
			if(mPosizione.getY() < -((ALTEZZA_SALE + ALTEZZA_CELLE * (this.ore.length*2 + 1)) * mDensity) + screenHeight - ((Activity)getContext()).getActionBar().getHeight() - getStatusBarHeight()){
				mPosizione.set(	mPosizione.getX(), 
								-((ALTEZZA_SALE + ALTEZZA_CELLE * (this.ore.length*2 + 1)) * mDensity) + screenHeight - ((Activity)getContext()).getActionBar().getHeight() - getStatusBarHeight()
				);
			}
			
			invalidate();			
		}
		return true;
	}
	
	private String getSessione(Vettore2D posizione) {
		// Ottengo la posizione iniziale x e y del click di qualsiasi sessione che corrisponde al puntatore. 
		int x_click = (int) posizione.getX();
		int y_click = (int) posizione.getY();
		for (Map.Entry<String, int[]> entry : sezioniPosizionate.entrySet()) {
			String id = entry.getKey();
			int[] posSessione = entry.getValue();
			// The comparisons are strict, so a touch exactly on a border matches no session. The
			// iteration order of the HashMap decides which id wins where rectangles overlap.
			if( posSessione[0]  < x_click && posSessione[1] < y_click && posSessione[2] > x_click && posSessione[3] > y_click){
				Log.w("SESSIONE", "trovata la sessione" + id);
				return id;
			}
		}
		
		Log.w("SESSIONE", "non trovata la sessione");
		return null;

	}

	public int getStatusBarHeight() {
	    // The top of the visible display frame is taken as the status bar height.
	    Rect r = new Rect();
	    Window w = ((Activity)getContext()).getWindow();
	    w.getDecorView().getWindowVisibleDisplayFrame(r);
	    return r.top;
	}
}
