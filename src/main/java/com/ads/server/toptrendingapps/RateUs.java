/*
 * A rating card view. It inflates the rateus layout with the app icon, a prompt naming the app,
 * five stars set by touches on a bar, and cancel and rate buttons. Each touch becomes a star
 * count, and setXStar redraws the stars when the count changes and calls changeInterface, which
 * rewires the rate button by score. The three texts share one autosize ceiling, set by
 * resizeEqualy after the first layout and after each score change.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

public class RateUs extends LinearLayout {

    TextView mainText,cancel,rate;
    ImageView star1,star2,star3,star4,star5;
    ConstraintLayout seekBar;
    /**
     * Star count last drawn. It starts at 0, and a touch giving the same count as before changes
     * nothing.
     */
    int lastX = 0;
    /**
     * Shared autosize ceiling in px from the last resizeEqualy. It is 9999 until that runs, and it
     * is passed on to the thanks screen.
     */
    float auxMax = 9999;
    /**
     * The three views that share one ceiling.
     */
    ArrayList<TextView> textViews = new ArrayList<>();

    /**
     * a is captured by the listeners and later handed to CommonAds.thanksShowRateUs.
     */
    public RateUs(Context context, Activity a) {
        super(context);
        initView(a);
    }

    private void initView(Activity a ){
        View linearLayoutCompat = inflate(getContext(), R.layout.rateus, null);
        // An empty click listener makes the view consume taps, so touches on the backdrop and card
        // don't reach the views below.
        linearLayoutCompat.findViewById(R.id.view).setOnClickListener(v ->{});
        try {
            Drawable dr = getContext().getPackageManager().getApplicationIcon(getContext().getPackageName());
            ((ImageView)linearLayoutCompat.findViewById(R.id.icon)).setImageDrawable(dr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        linearLayoutCompat.findViewById(R.id.cardView).setOnClickListener(v ->{});
        // The "disfrutando" string gets the app name from getApplicationName.
        String notBold = String.format(getResources().getString(R.string.disfrutando), RateUs.getApplicationName(getContext()));
        String boldie = getResources().getString(R.string.vota);
        SpannableStringBuilder builder = new SpannableStringBuilder(notBold+"\n"+boldie);
        // The bold span ends at notBold.length(), so only the first line is bold, and the newline
        // and the "vota" line stay plain.
        builder.setSpan( new StyleSpan(Typeface.BOLD), 0, notBold.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mainText = linearLayoutCompat.findViewById(R.id.mainText);
        cancel = linearLayoutCompat.findViewById(R.id.cancel);
        rate = linearLayoutCompat.findViewById(R.id.rate);
        star1 = linearLayoutCompat.findViewById(R.id.star1);
        star2 = linearLayoutCompat.findViewById(R.id.star2);
        star3 = linearLayoutCompat.findViewById(R.id.star3);
        star4 = linearLayoutCompat.findViewById(R.id.star4);
        star5 = linearLayoutCompat.findViewById(R.id.star5);
        seekBar = linearLayoutCompat.findViewById(R.id.seekBar);
        mainText.setText(builder);
        star5.setImageResource(R.drawable.emptystar);
        star4.setImageResource(R.drawable.emptystar);
        star3.setImageResource(R.drawable.emptystar);
        star2.setImageResource(R.drawable.emptystar);
        star1.setImageResource(R.drawable.emptystar);
        seekBar.setEnabled(true);
        // La posición horizontal del toque se convierte en número de estrellas
        seekBar.setOnTouchListener((v, event) ->{
            // Stars = 1 + floor(5·x/width) for x ≥ 0. The first fifth of the width gives 1, 60%
            // gives 4, and the last fifth gives 5. At or past the right edge it stays 5; left of
            // the bar it is 0.
            setXStar(Math.min((int) (((event.getX()/seekBar.getWidth()+0.2))*5), 5),a);
            // Consuming the down event keeps move events coming, so dragging updates the stars.
            return true;
        });
        // Cancel keeps this action throughout, and changeInterface only relabels it.
        cancel.setOnClickListener(v -> {
            CommonAds.setContadorRateUs(getContext(),-3);
            CommonAds.hideRateUs();
        });
        // Until a star is chosen, rate only hides the card, and changeInterface then replaces this
        // action.
        rate.setOnClickListener(v -> {
            CommonAds.hideRateUs();
        });
        // Starting range of 10 to 30 sp, which resizeEqualy later replaces with a px ceiling.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mainText, 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(rate, 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(cancel, 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        textViews.clear();
        textViews.add(mainText);
        textViews.add(rate);
        textViews.add(cancel);
        rate.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Removed first so the resize runs only once, after the first layout, when
                        // getTextSize reflects the autosized sizes.
                        rate.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        resizeEqualy(textViews);


                    }
                });
        addView(linearLayoutCompat);
    }

    /**
     * y is the star count from the touch listener, 0 to 5.
     */
    private void setXStar(int y,Activity a){
        if(y != lastX){
            lastX = y;
            star5.setImageResource(R.drawable.emptystar);
            star4.setImageResource(R.drawable.emptystar);
            star3.setImageResource(R.drawable.emptystar);
            star2.setImageResource(R.drawable.emptystar);
            star1.setImageResource(R.drawable.emptystar);
            // No case has a break, so each falls through: 4 fills stars 4, 3 and 2, and star 1 is
            // filled below, giving four. Star 1 is filled for every count, 0 included.
            switch (y){
                case 5: star5.setImageResource(R.drawable.fullstar);
                case 4: star4.setImageResource(R.drawable.fullstar);
                case 3: star3.setImageResource(R.drawable.fullstar);
                case 2: star2.setImageResource(R.drawable.fullstar);
            }
            star1.setImageResource(R.drawable.fullstar);
            changeInterface(y,a);
        }
    }

    private void changeInterface(int y,Activity a){

        mainText.setText(getResources().getText(R.string.onrate));
        // Both branches set the same labels, and only the rate action differs. Three stars or
        // fewer hide the card and open the thanks screen with the current ceiling, while four or
        // five call CommonAds.rateUs.
        if(y<=3){
            rate.setText(getResources().getText(R.string.enviar));
            rate.setOnClickListener(v -> {
                CommonAds.hideRateUs();
                CommonAds.thanksShowRateUs(a,(int)auxMax);
            });
            cancel.setText(getResources().getText(R.string.cancel));
        }else{
            rate.setText(R.string.enviar);
            rate.setOnClickListener(v -> {
                CommonAds.rateUs(getContext());
                CommonAds.hideRateUs();
            });
            cancel.setText(getResources().getText(R.string.cancel));
        }


        resizeEqualy(textViews);




    }

    /**
     * Caps every view's autosize maximum at the smallest current text size, so none ends up larger
     * than the others. Example: sizes 36, 28 and 30 px give a cap of 28 px. Both 10 and the cap are
     * pixels. The cap is a whole number above the 10 px minimum, which autosize requires, so a text
     * shrunk to 10 or 10.5 px gives 11. With an empty list the cap stays 9999.
     */
    public void resizeEqualy(ArrayList<TextView> textViewsArray){
        auxMax = 9999;
        for (int i = 0 ;i<textViewsArray.size();i++){
            if(textViewsArray.get(i).getTextSize() < auxMax){
                auxMax = textViewsArray.get(i).getTextSize();
            }
        }
        auxMax = Math.max((int) auxMax, 11);
        for (int i = 0 ;i<textViewsArray.size();i++){
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewsArray.get(i), 10, (int)auxMax , 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }

    /**
     * labelRes is 0 when the label is a literal string, which then comes from nonLocalizedLabel.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
