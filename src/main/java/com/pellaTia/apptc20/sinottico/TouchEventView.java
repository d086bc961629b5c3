/*
 * Draws a zoomable, pannable day timetable: one column per room name, hour rows split into two
 * half-hour cells, and each session as a coloured box placed by its start and end times. setDati
 * parses the day range, sets the zoom limits and must run before any data is drawn. onDraw scales
 * the canvas, shifts it by mPosizione and paints the grid, the sessions, the hour column and the
 * room bar, with the last two counter-shifted so they stay pinned. Each draw records the session
 * boxes in sezioniPosizionate, which onTouchEvent reads on a short tap to pass the session id to
 * OnSessioneClick; drags move mPosizione and pinches change mScaleFactor.
 */
package com.pellaTia.apptc20.sinottico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * View della schermata sinottico
 *
 */

public class TouchEventView extends View {
    private static final int MAX_CLICK_DURATION = 300;           //durata massima di un click normale
    private OnSessioneClick mOnSessioneClick;                    //interfaccia per gestire il click su una sessione
    /**
     * Offset applied to the canvas after scaling; null until reset(), and onTouchEvent keeps both
     * coordinates at or below zero.
     */
    private Vettore2D mPosizione;                                //posizione della View
    /**
     * Lower bound used by ScaleListener; setDati sets it so the whole grid fits inside the screen.
     */
    private float minScaleFactor;                                //scala minima per il fattore di zoom
    private long momentoClick;                                   //momento in cui è stato eseguito un click
    /**
     * Consecutive whole hours from the start hour to the end hour, which may be rounded up; each
     * entry spans two cells vertically.
     */
    private int[] ore;                                           //range di ore delle sessioni
    private Vettore2D posizioneClick;                            //punto in cui è stato eseguito un click
    private ArrayList<String> sale;                              //Nomi delle sale
    /**
     * Each entry is read by index: 0 id, 1 HTML title, 2 start time, 3 end time, 4 room name
     * matched against sale, 5 icon flags, and an optional 6 with comma-separated tag colours.
     */
    private ArrayList<String[]> sessioni;                        //Dati sulle sessioni della giornata


    /**
     * Last touch point, so each ACTION_MOVE pans by the change since the previous event rather
     * than since the press.
     */
    private float xPrecedente, yPrecedente;                         //posizione precedente
    /**
     * Sizes in this block are in dp; every use multiplies them by mDensity. A cell is half an hour
     * high, so one hour takes 200 dp.
     */
    private final int ALTEZZA_CELLE=100;                            //altezza di una cella
    private final int LARGHEZZA_CELLE=200;                          //larghezza di una cella
    private final int LARGHEZZA_ORE=80;                             //larghezza della sezione delle ore
    private final int ALTEZZA_SALE=50;                              //altezza della sezione delle sale
    private final int COLORE_BARRA_SALE=Color.DKGRAY;               //colore di sfondo della barra delle sale
    private final int COLORE_TXT_SALE=Color.WHITE;                  //colore del testo della barra delle sale
    /**
     * Session box fill colour and text/border colour, replaceable through setColori.
     */
    private int colorePrincipale=Color.BLUE;
    private int coloreTesti=Color.YELLOW;
    /**
     * Canvas zoom; set by setMScaleFactor, then kept between minScaleFactor and 2 by
     * ScaleListener.
     */
    private float mScaleFactor = 1.f;
    /**
     * Set by setDati when the start time is on the hour; it moves sessions and hour labels down by
     * one cell.
     */
    private boolean disegnaMezzoraIniziale = false;            //true se c'è bisogno di aggiungere mezz'ora

    private ScaleGestureDetector mScaleDetector;                 //rivelatore di eventi di scaling
    private final int COLORE_SFONDO;                                //colore di sfondo della view
    private final int COLORE_TXT_ORE;                               //colore delle ore
    private Paint mPaint;                                        //Paint del disegno
    private Paint mPaintTick;                                    //Paint linee grasse
    private Paint mPaintRect;                                    //paint dei rettangoli


    private final float mDensity;                                   //densità dello schermo
    /**
     * Holds 20 dp converted to pixels, compared with the distance between the press and release
     * points.
     */
    private float MAX_CLICK_DISTANCE;                            //spostamento massimo effettuato tra un'aggresione e un rilascio del tocco in un click normale
    /**
     * Display size in pixels, not the view size; used for the zoom fits and for the session
     * visibility test.
     */
    private float screenHeight;                                  //altezza dello schemo del dispositivo
    private float screenWidth;                                   //larghezza dello schermo del dispositivo
    /**
     * Rectangles are {left, top, right, bottom} in unscaled pixels with mPosizione already added,
     * keyed by session id.
     */
    private HashMap<String, int[]> sezioniPosizionate;           //mappa contenente le posizioni e le dimensioni delle sezioni
    /**
     * These views are never attached to a layout; they are sized by hand and drawn straight onto
     * the canvas, one item at a time.
     */
    private final TextView txtVSessioni;
    private final TextView txtVSale;
    private final TextView txtVOre;
    private final TextView txtVFillSale;
    private final TextView txtVFillOre;
    private final LinearLayout tagLayout;

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    /*
     * Costruttore di base
     */
    public TouchEventView(Context context, AttributeSet attrs) {
        // Costruttore della superclasse View
        super(context, attrs);

        // ScaleListener receives the scale gestures and changes mScaleFactor; onTouchEvent
        // forwards every event here first.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        COLORE_SFONDO = getContext().getResources().getColor(android.R.color.background_light);
        COLORE_TXT_ORE = getContext().getResources().getColor(R.color.neretto);

        // Inizializza l'oggetto di tipo Paint
        mPaint = new Paint();
        mPaintTick = new Paint();
        mPaintRect = new Paint();
        mPaintRect.setColor(Color.BLUE);
        mPaintRect.setStyle(Paint.Style.FILL);
        
        mDensity = getContext().getResources().getDisplayMetrics().density;
        // A tap may drift up to 20 dp, for example 40 px on a density-2 screen.
        MAX_CLICK_DISTANCE = 20*mDensity;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        
        //Modifica lo spessore delle linee
        mPaint.setStrokeWidth(mDensity);
        mPaintTick.setStrokeWidth(2*mDensity);

        sezioniPosizionate = new HashMap<String, int[]>();

        txtVSessioni = new TextView(getContext());
        txtVSessioni.setBackgroundResource(R.drawable.rectangle);
        // The cast assumes the rectangle drawable inflates as a GradientDrawable; setColori later
        // changes this same instance.
        GradientDrawable shape = (GradientDrawable) txtVSessioni.getBackground();
        shape.setStroke((int)(1*mDensity), coloreTesti);
        shape.setColor(colorePrincipale);

        txtVSessioni.setTextColor(coloreTesti);
        txtVSessioni.setTextSize(18);

        txtVSale = new TextView(getContext());
        // Detached views get no layout pass, so layout() is called explicitly to give draw() real
        // bounds; layout params alone do not size them.
        txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_CELLE*mDensity), (int) (ALTEZZA_SALE*mDensity)));
        txtVSale.layout(0,0,(int) (LARGHEZZA_CELLE*mDensity),(int) (ALTEZZA_SALE*mDensity));
        txtVSale.setGravity(Gravity.CENTER); txtVSale.setTextSize(18);
        txtVSale.setTextColor(COLORE_TXT_SALE); txtVSale.setBackgroundColor(COLORE_BARRA_SALE);

        txtVOre = new TextView(getContext());
        // The height is LARGHEZZA_CELLE dp, equal to two cell heights, so each hour label fills
        // one hour of rows.
        txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (LARGHEZZA_CELLE*mDensity)));
        txtVOre.layout(0,0,(int) (LARGHEZZA_ORE*mDensity),(int) (LARGHEZZA_CELLE*mDensity));
        txtVOre.setTextSize(18); txtVOre.setBackgroundColor(COLORE_SFONDO);

        txtVFillSale = new TextView(getContext());
        // Fills the corner above the hour column so the room bar spans the full width.
        txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_SALE*mDensity)));
        txtVFillSale.layout(0,0,(int) (LARGHEZZA_ORE*mDensity),(int) (ALTEZZA_SALE*mDensity));
        txtVFillSale.setGravity(Gravity.CENTER); txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);

        txtVFillOre = new TextView(getContext());
        // One cell high; drawn at the top of the hour column when the day starts with the extra
        // half hour.
        txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE*mDensity), (int) (ALTEZZA_CELLE*mDensity)));
        txtVFillOre.layout(0,0,(int) (LARGHEZZA_ORE*mDensity),(int) (ALTEZZA_CELLE*mDensity));
        txtVFillOre.setGravity(Gravity.CENTER); txtVFillOre.setBackgroundColor(COLORE_SFONDO);

        // Draws the coloured tag strips at the left edge of session boxes.
        tagLayout = new LinearLayout(getContext());
        tagLayout.setBackgroundColor(Color.BLUE);
        tagLayout.setOrientation(LinearLayout.VERTICAL);

    }

    //modifica i colori della sessione
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setColori(Integer coloreSfondoSessione, Integer coloreTesto){
        // A null argument keeps the current colour, so either colour can be changed alone; both
        // are then reapplied to the shared session background.
        if(coloreSfondoSessione!=null)
            colorePrincipale = coloreSfondoSessione;
        if(coloreTesto!=null)
            coloreTesti = coloreTesto;

        GradientDrawable shape = (GradientDrawable) txtVSessioni.getBackground();
        shape.setStroke((int)(1*mDensity), coloreTesti);
        shape.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
    }

    /**
     * True once setDati has supplied both lists; onDraw checks only sale.
     */
    public boolean isDatiSetted(){
        return sessioni!=null&&sale!=null;
    }

    /**
     * Example: "9:00" to "17:45" gives minutiInizio 0, so the extra half hour is drawn, and
     * minutiFine 45 > 30 raises the end hour to 18, so ore holds 9..18, ten hours.
     */
    public void setDati(ArrayList<String> sale, String oraInizio, String oraFine, ArrayList<String[]> sessioni){
        this.sale = sale;
        this.sessioni = sessioni;
        // Both times must be 24-hour "H:MM". A missing ":" throws on the index 1 access.
        String[] oraI = oraInizio.split(":");
        String[] oraF = oraFine.split(":");

        int oraInizioOre = Integer.parseInt(oraI[0]);
        // AM/PM suffixes are only removed; the hour is not shifted by twelve.
        int minutiInizio = Integer.parseInt(oraI[1].replace(" AM","").replace(" PM",""));
        int oraFineOre = Integer.parseInt(oraF[0]);
        int minutiFine = Integer.parseInt(oraF[1].replace(" AM","").replace(" PM",""));

        if(minutiInizio==0)
            disegnaMezzoraIniziale = true;
        else
            disegnaMezzoraIniziale = false;

        // An end time past the half hour rounds up to the next hour; :30 or earlier keeps its
        // hour.
        if(minutiFine>30)
            oraFineOre++;

        // If the end hour comes before the start hour, the size is negative and this throws
        // NegativeArraySizeException.
        this.ore = new int[oraFineOre - oraInizioOre + 1];
        for(int i=0; i<ore.length; i++)
            ore[i]=oraInizioOre + i;

        // The initial zoom fits up to three room columns across the screen.
        setMScaleFactor(3);

        float valoreLarghezza = (LARGHEZZA_CELLE*sale.size() + LARGHEZZA_ORE)*mDensity;
        // Total grid height: the room bar plus two cells per hour and three more cells.
        float valoreAltezza = (ALTEZZA_SALE + ALTEZZA_CELLE*((ore.length*2) + 3))*mDensity;

        // Smallest zoom at which the whole grid fits both ways. Example at density 2, five rooms,
        // ten hours, 1080x1920 screen: width (1000+80)*2 = 2160, height (50+2300)*2 = 4700, so
        // min(0.5, 0.4085) = 0.4085.
        minScaleFactor = Math.min((screenWidth/(valoreLarghezza)), (screenHeight/(valoreAltezza)));
        reset();
    }

    @SuppressLint("NewApi")
	public void setMScaleFactor(int max_sale_visualizzabili_statiche){
    	// Requires sale to be set, since it reads sale.size().
    	float valoreLarghezzaIniziale = 0f;
    	
    	// With more rooms than the limit, half a column more is fitted. At density 2 and width
    	// 1080, five rooms with limit 3 give (200*3.5+80)*2 = 1560 and a scale near 0.69; two
    	// rooms give (400+80)*2 = 960 and 1.125.
    	if (sale.size() <= max_sale_visualizzabili_statiche )
        	valoreLarghezzaIniziale = (LARGHEZZA_CELLE*sale.size() + LARGHEZZA_ORE)*mDensity;
        else	
        	valoreLarghezzaIniziale = (LARGHEZZA_CELLE*(max_sale_visualizzabili_statiche+0.5f) + LARGHEZZA_ORE)*mDensity ;
    	
        mScaleFactor = screenWidth/(valoreLarghezzaIniziale);
    }
    
    /**
     * imposta un gestore del click per il TouchEventView
     * @param onSessioneClick gestore del click
     */
    public void setOnSessioneClick(OnSessioneClick onSessioneClick) {
        this.mOnSessioneClick = onSessioneClick;
    }
    
    /**
     * resetta gli oggetti del TouchEventView riportando tutto allo stato originario
     */
    public void reset(){
        // Returns the view to the top-left corner of the grid.
        mPosizione = new Vettore2D(0, 0);
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /*
     * onDraw
     */
    @SuppressLint("NewApi")
	@Override
    public void onDraw(Canvas canvas) {
        // Scaling comes first, so the later translate and every dp size are in unscaled units,
        // multiplied by mScaleFactor on screen.
        canvas.scale(mScaleFactor,mScaleFactor);
        canvas.drawColor(COLORE_SFONDO);

        if(mPosizione!=null){
            Log.d("POSIZIONE SCHERMATA", "X: " + Float.toString(mPosizione.getX()) + " Y: " + Float.toString(mPosizione.getY()));
        }

        //Se esistono delle sale
        //disegna tutti gli elementi del grafico
        if(sale!=null) {
            // setDati sets sessioni and, through reset, mPosizione together with sale.
            canvas.translate(mPosizione.getX(), mPosizione.getY());
            drawGrid(canvas);
            if(sessioni.size()>0) {
	            drawSessioni(canvas);
            }
            // The hour column and room bar are drawn last so they cover the grid and sessions
            // scrolled beneath them.
            drawOre(canvas);
            drawSale(canvas);
        }
    }

    /**
     * disegna la griglia divisa in celle
     * @param canvas la tela dove verrà disegnata
     */
    private void drawGrid(Canvas canvas){
        //disegna le verticali
        for(int i=0; i<sale.size(); i++)
            canvas.drawLine(((LARGHEZZA_ORE+LARGHEZZA_CELLE) + i*LARGHEZZA_CELLE)*mDensity, (ALTEZZA_SALE)*mDensity - mPosizione.getY(),
                    ((LARGHEZZA_ORE+LARGHEZZA_CELLE) + i*LARGHEZZA_CELLE)*mDensity,
                    (ALTEZZA_SALE+ALTEZZA_CELLE*(ore.length*2+1))*mDensity, mPaintTick);

        //disegna le orizzontali
        for(int j=0; j<(ore.length*2)+(this.disegnaMezzoraIniziale?1:0); j++)
            canvas.drawLine(LARGHEZZA_ORE*mDensity - mPosizione.getX(), ALTEZZA_SALE*mDensity + ALTEZZA_CELLE*mDensity + j*ALTEZZA_CELLE*mDensity,
                    (LARGHEZZA_ORE+LARGHEZZA_CELLE*sale.size())*mDensity,
                    ALTEZZA_SALE*mDensity + ALTEZZA_CELLE*mDensity + j*ALTEZZA_CELLE*mDensity ,
                    ((j%2==1)?(!this.disegnaMezzoraIniziale):this.disegnaMezzoraIniziale)?mPaintTick:mPaint);
    }

    /**
     * disegna la sezione delle sale (parte sopra)
     * @param canvas la tela dove verrà disegnato
     */
    private void drawSale(Canvas canvas){
        canvas.save();
        // Cancelling the vertical offset keeps the room bar at the top while it still scrolls
        // sideways with the grid.
        canvas.translate(0, -mPosizione.getY());
        txtVFillSale.draw(canvas);
        canvas.translate((int)(LARGHEZZA_ORE*mDensity), 0);
        for(String sala: sale){
            // Html.fromHtml strips the markup so the label shows plain text.
            txtVSale.setText(Html.fromHtml(sala).toString());
            txtVSale.draw(canvas);
            canvas.translate((int)(LARGHEZZA_CELLE*mDensity), 0);
        }
        canvas.restore();
    }

    /**
     * disegna la sezione delle ore (parte a sinistra)
     * @param canvas il contesto grafico dove viene disegnato
     */
    private void drawOre(Canvas canvas){
        canvas.save();
        // Cancelling the horizontal offset pins the hour column at the left while it scrolls
        // vertically, starting just under the room bar.
        canvas.translate(-mPosizione.getX(), (int)(ALTEZZA_SALE*mDensity));
        if(this.disegnaMezzoraIniziale)
        {
        	txtVFillOre.draw(canvas);
        	// After the half-hour filler, the labels move down one cell, less half the text size
        	// and the top padding.
        	canvas.translate (0, (int)(ALTEZZA_CELLE*mDensity - this.txtVOre.getTextSize()/2 - this.txtVOre.getPaddingTop()));
        }
        
        for(int i=0; i<ore.length;i++){
            txtVOre.setText(Integer.toString(ore[i]) + ":00");
            txtVOre.setTextColor(COLORE_TXT_ORE);
            txtVOre.draw(canvas);
            // Each label advances two cells, one hour.
            canvas.translate(0, (int)(2*ALTEZZA_CELLE*mDensity));
        }
        // One more blank label paints the hour column background below the last hour.
        txtVOre.setText(" ");
        txtVOre.draw(canvas);
        canvas.restore();
    }

    /**
     * disegna le sessioni della giornata
     * @param canvas la tela dove si disegna
     */
    private void drawSessioni(Canvas canvas){
        // A fresh map on each pass means taps only match sessions laid out in the most recent
        // draw.
        this.sezioniPosizionate = new HashMap<String, int[]>();
    	for(String[] sessione: sessioni) {
        	            
            // The column comes from the room's position in sale; a room not in the list gives
            // index -1 and shifts the box one cell width left of the first room column.
            int left = (int)(LARGHEZZA_ORE*mDensity) + (int)(sale.indexOf(sessione[4])*LARGHEZZA_CELLE*mDensity);
            int right = (int)(LARGHEZZA_CELLE*mDensity + left);

            // Times are 24-hour and may use "." or ":" as separator.
            String[] oraInizioS = sessione[2].replace(".", ":").replace(" AM", "").replace(" PM", "").split(":");
            String[] oraFineS = sessione[3].replace(".", ":").replace(" AM", "").replace(" PM", "").split(":");
            int oraInizio = 0; int mezzeOreInizio = 0; int oraFine = 0; int mezzeOreFine = 0;
            // A value with a separator splits into hour and minutes; otherwise the last three
            // characters are parsed as minutes and the rest as the hour. Non-numeric text throws
            // NumberFormatException here, uncaught.
            if (oraInizioS.length == 2) {
	            oraInizio = Integer.parseInt(oraInizioS[0]);
	            mezzeOreInizio = Integer.parseInt(oraInizioS[1]);
            }
            else {
	            oraInizio = Integer.parseInt(oraInizioS[0].substring(0, oraInizioS[0].length() -3));
	            mezzeOreInizio = Integer.parseInt(oraInizioS[0].substring(oraInizioS[0].length() - 3, oraInizioS[0].length()));
            }
            if (oraFineS.length == 2) {
	            oraFine = Integer.parseInt(oraFineS[0]);
	            mezzeOreFine = Integer.parseInt(oraFineS[1]);
            }
            else {
	            oraFine = Integer.parseInt(oraFineS[0].substring(0, oraFineS[0].length() -3));
	            mezzeOreFine = Integer.parseInt(oraFineS[0].substring(oraFineS[0].length() - 3, oraFineS[0].length()));
            }
            // ogni ora occupa due celle, ogni mezz'ora una cella
            int top = (int)((ALTEZZA_SALE + 2*ALTEZZA_CELLE*((oraInizio - ore[0]) 
            		+ (this.disegnaMezzoraIniziale?0.5:0)) + ((mezzeOreInizio)/30f)*ALTEZZA_CELLE )* mDensity);
            // Top and bottom share one formula: two cells per hour from ore[0], one more cell when
            // the half hour is added, plus minutes/30 cells. Example at density 2, ore[0] 9, half
            // hour added, 10:30 to 11:15: top (50+300+100)*2 = 900, bottom (50+500+50)*2 = 1200.
            int bottom = (int)((ALTEZZA_SALE + 2*ALTEZZA_CELLE*((oraFine - ore[0]) 
            		+ (this.disegnaMezzoraIniziale?0.5:0)) + ((mezzeOreFine)/30f)*ALTEZZA_CELLE )* mDensity);
        	// Boxes failing this test against the current offset and screen size are skipped: they
        	// are neither drawn nor added to sezioniPosizionate, so they cannot be tapped until a
        	// later draw includes them.
        	if ( !((left > (mPosizione.getX()) || right < (mPosizione.getX()+screenWidth)) &&
        			(top > (mPosizione.getY()) || bottom < (mPosizione.getY()+screenHeight))) ) {
        		continue;
        	}
                        
            canvas.save();
            // The shared TextView draws at the canvas origin, so the canvas moves to the box
            // corner; the restore at the end undoes this and the tag moves.
            canvas.translate(left, top);
            txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(
		                        (int)(right-left), (int)(bottom-top)));
            // layout() sets the size that draw() and getHeight() use, since the view is detached.
            txtVSessioni.layout(left, top, right, bottom);
            // The flag string picks the top icon by its first and last characters: both '1', first
            // only, last only, or neither for no icon, which also clears the previous session's
            // icon.
            if (sessione[5].startsWith("1"))
            	if (sessione[5].endsWith("1"))
            		txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract, 0, 0);
            	else 
            		txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0, 0);
            else if (sessione[5].endsWith("1"))
        		txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_abstract, 0, 0);
        	else
        		txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        
            // Lines that fit below the icon: box height minus icon height, integer-divided by line
            // height. Example: 200 px box, 48 px icon, 50 px lines gives 152/50 = 3 lines, with
            // longer titles ending in an ellipsis.
            float numeroDiRighe = ((txtVSessioni.getHeight() - ((txtVSessioni.getCompoundDrawables()[1]!=null)?txtVSessioni.getCompoundDrawables()[1].getIntrinsicHeight():0))/txtVSessioni.getLineHeight());
            txtVSessioni.setMaxLines((int)numeroDiRighe);
            txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
            txtVSessioni.setText(sessione[1] != null?Html.fromHtml(sessione[1]):"");
            // A left padding of a tenth of the width leaves room for the tag strips drawn over
            // that edge.
            txtVSessioni.setPadding(((int) (right - left)/10), 0, 0, 0);
            // A drawing failure for one session is logged and the loop continues; its rectangle is
            // still recorded below.
            try {
                txtVSessioni.draw(canvas);
            }
            catch(Exception e){
                Log.d("ERRORE SESSIONE", "Sessione " + sessione[1]+" errore " + e.getStackTrace());
            }
            
            // Stored with the offset added, so pos times mScaleFactor matches the touch
            // coordinates getSessione gets; a duplicate id keeps only the last box.
            int[] sezione = {(int)(left + mPosizione.getX()), (int)(top + mPosizione.getY()), (int)(right + mPosizione.getX()), (int)(bottom + mPosizione.getY())};
            sezioniPosizionate.put(sessione[0],sezione);
            if(sessione.length>6) {
	            if(sessione[6] != null && !"".equals(sessione[6])) {
		            // The box height is split evenly among the comma-separated colours, each a
		            // strip one tenth of the box wide, stacked top to bottom. Example:
		            // "#FF0000,,#00FF00" on a 300 px box gives three 100 px strips, the middle one
		            // white.
		            String[] bColors = sessione[6].split(",");
		            int bHeight = (int)((bottom - top)/bColors.length);
		            int i = 0;
		            for(String bColor : bColors) {
		            	// Strips after the first move the canvas down one strip height; these
		            	// moves add up until the restore below.
		            	if (i != 0)
		            		canvas.translate (0, bHeight);		      		
		            	tagLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(right-left)/10,(int)(bottom-top)));
		                tagLayout.layout(left, bHeight*i, left+(int)(right-left)/10, bHeight*(i+1));
		                if (bColor != null && bColor.length() > 0) {		                
		                	try {
		                		// A string Color.parseColor rejects is reported to
		                		// ContainerActivity, and that strip falls back to white.
		                		tagLayout.setBackgroundColor(Color.parseColor(bColor));
		                	} catch (Exception ex) {
		                		ContainerActivity.handleException(ex);
		                		tagLayout.setBackgroundColor(Color.WHITE);
		                	}
		                } else
		                	tagLayout.setBackgroundColor(Color.WHITE);
		                tagLayout.draw(canvas);
		            	i++;
		            }
	            }
            }
            canvas.restore();
        }
        
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, including those the switch ignores.
        mScaleDetector.onTouchEvent( event );

        float x = event.getX();
        float y = event.getY();
        Vettore2D spostamento;
        String sessione;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xPrecedente = x;
                yPrecedente = y;
                // Press time and point are kept to tell a tap from a drag on release.
                momentoClick = System.currentTimeMillis();
                posizioneClick = new Vettore2D(x, y);
                // Returning true on the press is what lets this view receive the later move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Without data there is nothing to pan; break still leads to invalidate.
                if(mPosizione==null || sale==null) break;
                spostamento = new Vettore2D(x-xPrecedente, y-yPrecedente);
                // The finger movement in screen pixels is added straight to the offset.
                mPosizione.aggiungi(spostamento);

                // Clamping keeps the offset between zero (top-left) and a lower limit: one cell
                // width per room across, and down the hour rows plus one cell, extended by the
                // action bar and status bar heights. Both need an Activity context.
                if(mPosizione.getX()>0) mPosizione.set(0, mPosizione.getY());
                if(mPosizione.getY()>0) mPosizione.set(mPosizione.getX(), 0);
                if(mPosizione.getX()<-sale.size()*LARGHEZZA_CELLE*mDensity) mPosizione.set((-sale.size()*LARGHEZZA_CELLE*mDensity), mPosizione.getY());
                if(mPosizione.getY()<-((ore.length*2*ALTEZZA_CELLE)+ALTEZZA_CELLE)*mDensity - ((Activity)getContext()).getActionBar().getHeight()-getStatusBarHeight()){
                	mPosizione.set(mPosizione.getX(), (-((ore.length*2*ALTEZZA_CELLE)+ALTEZZA_CELLE)*mDensity) - ((Activity)getContext()).getActionBar().getHeight()-getStatusBarHeight());
                }
                xPrecedente = x;
                yPrecedente = y;
                break;
            case MotionEvent.ACTION_UP:
                Vettore2D posizioneRilascioClick = new Vettore2D(x, y);
                // Example: a press at (100,100) released at (110,105) after 200 ms moves about 11
                // px, under the 40 px limit on a density-2 screen, so it counts as a tap.
                if(Vettore2D.sottrai(posizioneRilascioClick, posizioneClick).getLength() < MAX_CLICK_DISTANCE) {
                    if ((System.currentTimeMillis() - momentoClick) < MAX_CLICK_DURATION) {
                        //click della durata e spostamento corretto quindi identifica la sessione cliccata
                        sessione = getSessione(posizioneRilascioClick);
                        if(mOnSessioneClick!=null && sessione!=null)
                            mOnSessioneClick.onSessioneClick(sessione);
                    }
                }
                break;
            // Other action codes, such as cancel or multi-pointer actions, return false without a
            // redraw.
            default:
                return false;
        }

        // Down returns early; move and up fall through to this redraw.
        invalidate();
        return true;
    }

    /**
     * identifica l'id della sessione cliccata
     * @param punto punto in cui è stata rilasciata
     * @return id della sessione
     */
    private String getSessione(Vettore2D punto) {
        int x = (int)punto.getX();
        int y = (int)punto.getY();


        // The first rectangle that strictly contains the point wins; HashMap order is unspecified,
        // so overlapping boxes may resolve to either, and points on an edge match none.
        for (Map.Entry<String, int[]> sezione : sezioniPosizionate.entrySet()) {

            int[] pos = sezione.getValue();
          if ((pos[0]*mScaleFactor)<x && (pos[1]*mScaleFactor)<y && (pos[2]*mScaleFactor)>x && (pos[3]*mScaleFactor)>y){
                Log.w("SESSIONE", "trovata la sessione" + sezione.getKey());
                return sezione.getKey();             
            }
        }
        Log.w("SESSIONE", "non trovata la sessione");
        // Null tells onTouchEvent not to call the listener.
        return null;
    }

    /**
     * trova l'altezza della barra di stato
     * @return altezza della barra di stato
     */
    public int getStatusBarHeight() {
        Rect rectgle= new Rect();
        Window window= ((Activity)getContext()).getWindow();
        // The top of the window's visible frame, the space taken above it, is returned as the
        // status bar height; the context must be an Activity.
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

    /**
     * Gestore dell'evento di zoom
     *
     */
    private class ScaleListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Example: 1.5 times a step of 1.6 gives 2.4, clamped to 2.0; if minScaleFactor were
            // above 2, the max would win.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(minScaleFactor, Math.min(mScaleFactor, 2.0f));
            invalidate();
            return true;
        }
    }

    /**
     *   interfaccia per la gestione generale delle sessioni
     *
     */
    public interface OnSessioneClick {
        /**
         * Receives the id stored at index 0 of the tapped session.
         */
        void onSessioneClick(String id);
    }

}
