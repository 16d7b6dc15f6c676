/*
 * A thank-you card inflated from the thanksforrate layout, with the app icon, a message and an
 * accept button that calls CommonAds.thanksHideRateUs. Both texts autosize from 10 px up to the
 * given textSize in px. After the first layout, resizeEqualy caps both at the smaller of their
 * sizes.
 */
package com.ads.server.toptrendingapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

public class ThanksForRate extends LinearLayout {

    TextView mainText,aceptar;
    ArrayList<TextView> textViews = new ArrayList<>();

    /**
     * textSize is in px and must be above 10, since autosize throws when its maximum is not above
     * the 10 px minimum.
     */
    public ThanksForRate(Context context, int textSize) {
        super(context);
        initView(textSize);
    }

    private void initView(int textSize){
        View linearLayoutCompat = inflate(getContext(), R.layout.thanksforrate, null);
        // Empty click listeners make the backdrop and card consume taps, so touches don't reach
        // the views below.
        linearLayoutCompat.findViewById(R.id.view).setOnClickListener(v ->{});
        try {
            Drawable dr = getContext().getPackageManager().getApplicationIcon(getContext().getPackageName());
            ((ImageView)linearLayoutCompat.findViewById(R.id.icon)).setImageDrawable(dr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        linearLayoutCompat.findViewById(R.id.cardView).setOnClickListener(v ->{});

        mainText = linearLayoutCompat.findViewById(R.id.mainText);
        aceptar = linearLayoutCompat.findViewById(R.id.aceptar);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mainText, 10, textSize, 1, TypedValue.COMPLEX_UNIT_PX);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(aceptar, 10, textSize, 1, TypedValue.COMPLEX_UNIT_PX);
        textViews.clear();
        textViews.add(mainText);
        textViews.add(aceptar);
        aceptar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        aceptar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Runs after layout, when getTextSize reports the autosized sizes.
                        resizeEqualy(textViews);


                    }
                });
        aceptar.setOnClickListener(v -> CommonAds.thanksHideRateUs());
        addView(linearLayoutCompat);
    }




    /**
     * Same rule as in RateUs: every view's autosize maximum is capped at the smallest current text
     * size in px, and above the 10 px minimum. Example: 24 and 20 px give a cap of 20 px.
     */
    public void resizeEqualy(ArrayList<TextView> textViewsArray){
        // Starts at 9999, which stays as the ceiling only for an empty list.
        float auxMax = 9999;
        for (int i = 0 ;i<textViewsArray.size();i++){
            if(textViewsArray.get(i).getTextSize() < auxMax){
                auxMax = textViewsArray.get(i).getTextSize();
            }
        }
        // The cast drops the fraction and 11 is the floor, so 10.5 px becomes 11 and 20.7 px
        // becomes 20.
        auxMax = Math.max((int) auxMax, 11);
        for (int i = 0 ;i<textViewsArray.size();i++){
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewsArray.get(i), 10, (int)auxMax , 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }

}
