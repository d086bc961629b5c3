/*
 * Sets the button's text color to the darker of two colors read from shared preferences once, at
 * construction. The colors come from the stored background and main colors of the current event,
 * and brightness decides which one is darker.
 */
package customViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.pellaTia.apptc20.commons.R;

/**
 * Custom Button che come colore del text prende il piu scuro tra il principale
 * e lo sfondo
 */
public class ColorButton extends AppCompatButton {

    private final int coloreSfondo;
    private final int colorePrincipale;

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "com.pellaTia.apptc20", Context.MODE_PRIVATE);

        // An event id of "appMULTI" is mapped to "0", so the keys read become SFONDO0 and
        // PRINCIPALE0.
        String idEvento = mSharedPreferences.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        if("appMULTI".equals(idEvento)){
            idEvento="0";
        }

        // Lookup order is the event-specific key, then the appMULTI key, then the neretto resource
        // color.
        coloreSfondo = mSharedPreferences.getInt("com.pellaTia.apptc20.SFONDO"+idEvento, mSharedPreferences.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(R.color.neretto)));
        colorePrincipale = mSharedPreferences.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento, mSharedPreferences.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(R.color.neretto)));

        setTextColor(getDarker(coloreSfondo, colorePrincipale));
        setAllCaps(false);
    }

    /**
     * Torna il colore piu scuro
     */
    public static int getDarker(int color1, int color2) {
        // On equal brightness, color1 (the background in both callers) wins.
        return getBrightness(color1) <= getBrightness(color2) ? color1 : color2;
    }

    /**
     * Torna la luminosità del colore
     */
    public static int getBrightness(int color) {
        // Weighted channel root-mean-square; weights sum to 1, so results span 0–255, e.g. white
        // gives 255 and pure red gives sqrt(255²·0.299) ≈ 139.
        return (int) Math.sqrt(
                Color.red(color) * Color.red(color) * 0.299
                        + Color.green(color) * Color.green(color) * 0.587
                        + Color.blue(color) * Color.blue(color) * 0.114
        );
    }

    /**
     * Resetta i colori sulla base di colorePrincipale e colorSfondo
     */
    public void resetTextColor() {
        // Reapplies the colors captured in the constructor; preferences are not reread.
        setTextColor(getDarker(coloreSfondo, colorePrincipale));
    }
}
