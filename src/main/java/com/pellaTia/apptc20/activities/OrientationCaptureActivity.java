/*
 * Opens the barcode capture screen, locking it to landscape when the display measures exactly 1280
 * by 800 dp in either orientation.
 */
package com.pellaTia.apptc20.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.journeyapps.barcodescanner.CaptureActivity;

public class OrientationCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float density = dm.density;

        // Pixels divided by density give dp; 2560 by 1600 px at density 2.0 gives 1280 by 800 dp.
        float dpHeight = dm.heightPixels / density;
        float dpWidth = dm.widthPixels / density;

        float smallestWidth = Math.min(dpWidth, dpHeight);

        // schermi da 1280x800 dp: forza l'orientamento orizzontale
        if((((double) dpHeight) == 1280.0 && dpWidth == 800.0) || (dpWidth == 1280.0 && ((double) dpHeight) == 800.0))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The orientation is requested before the base capture setup runs.
        super.onCreate(savedInstanceState);
    }
}
