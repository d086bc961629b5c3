/*
 * Five-star rating control. A click on one star brings every star up to it into the selected state
 * and the stars after it out of it. voto holds the resulting rating, and getLayout shows the stars
 * in a right-aligned row.
 */
package com.pellaTia.apptc20.utils;

import android.app.ActionBar;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

//simula lo stato di selezione delle stelle
public class MoreStarWidget {
    private int voto=0;
    private StarWidget stars[]=new StarWidget[5];
    private Context context;

    public MoreStarWidget(Context context){
        for(int i=0;i<5;i++){
            stars[i]=new StarWidget(context);
            final int index=i;
            stars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // starClick is called only where getSelected differs from the target, so it
                    // acts as a toggle. Clicking the third star (index 2) selects stars 0–2,
                    // clears 3–4 and sets voto to 3.
                    for(int j=0;j<=index;j++){
                        if(!stars[j].getSelected()){
                            stars[j].starClick();
                        }
                        voto=index+1;
                    }
                    for(int j=index+1;j<5;j++){
                        if(stars[j].getSelected()){
                            stars[j].starClick();
                        }
                    }
                }
            });
        }
        this.context=context;
    }

    //dispone le stelle in un layout
   public LinearLayout getLayout(){
       LinearLayout linearLayout=new LinearLayout(context);
       linearLayout.setGravity(Gravity.RIGHT);
       for(int i=0;i<5;i++){
           ImageView imageView=stars[i].getImageView();
           ActionBar.LayoutParams layoutParams=new ActionBar.LayoutParams
                   (ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT,
                           Gravity.END);
           imageView.setLayoutParams(layoutParams);
           linearLayout.addView(imageView);
       }
       return linearLayout;
    }

    //ritorna il voto assegnato
    public int getVoto() {
        return voto;
    }

    /**
     * Expects 0 to 5. It calls starClick on the first voto stars without checking their state and
     * leaves the remaining stars as they are.
     */
    public void setVoto(int voto) {
        this.voto = voto;
        if(stars!=null){
            for(int i=0;i<voto;i++){
                stars[i].starClick();
            }
        }

    }
}
