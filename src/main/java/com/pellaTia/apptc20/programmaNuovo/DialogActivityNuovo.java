/*
 * Hosts SessioneDettaglioFragment in a dialog-styled window sized to the screen, using the intent
 * extras as the fragment's arguments. Fragments chosen inside it replace the content on the back
 * stack. goneToRels decides whether back pops that stack or closes the window. The "fine" button
 * follows the same back logic.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

public class DialogActivityNuovo extends Activity implements OnRowSelectedListener {
    /**
     * Becomes true once a child fragment has been pushed and false after one back press, so it
     * tracks a single level.
     */
    private boolean goneToRels = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences myPref = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
        String eventoCorrente = StringUtils.getIdEvento(myPref);
        int verdone = myPref.getInt("com.pellaTia.apptc20.PRINCIPALE" + eventoCorrente,
                myPref.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
        // Must precede setContentView, because window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.empty_layout);
        final Button btnFineDialog = (Button) findViewById(R.id.btn_fine_dialog);
        btnFineDialog.setVisibility(View.VISIBLE);
        btnFineDialog.setTextColor(verdone);
        btnFineDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A device counts as a tablet when the deviceName string resource contains "IPAD"; the
        // window then takes 70% of the width. For example, 1200 px gives 840 px.
        boolean istablet = getResources().getString(R.string.deviceName).contains("IPAD");
        float width = dm.widthPixels;
        if (istablet) {
            width *= 0.7;
        }
        getWindow().setLayout((int) width, LayoutParams.MATCH_PARENT);
        SessioneDettaglioFragment sdf = new SessioneDettaglioFragment();
        sdf.setArguments(getIntent().getExtras());
        // Not added to the back stack, so back from this first screen reaches finish().
        getFragmentManager().beginTransaction().replace(R.id.contain, sdf).commit();
    }

    @Override
    public void onFragmentItemSelected(Fragment fragment, Integer parentId, String query) {
        goneToRels = true;
        getFragmentManager().beginTransaction().replace(R.id.contain, fragment).addToBackStack(fragment.getClass().getName()).commit();
    }

    @Override
    public void onBackPressed() {
        if(goneToRels){
            goneToRels = false;
            // Pops the pushed fragment back to the session details.
            super.onBackPressed();
        } else {
            finish();
        }
    }
}
