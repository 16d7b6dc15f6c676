/*
 * The launcher screen sets up the app's services on each start. It registers the three in-app
 * products, starts the ad library with the app's id, version name and privacy url, switches ads
 * off when the noads product is owned, and counts this start toward the rate-us prompt. Its two
 * buttons lead to the video chooser, which finishes this screen, or to the privacy page.
 */
package com.obronix.santadub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ads.server.toptrendingapps.CommonAds;
import com.ads.server.toptrendingapps.Privacity;

import java.util.ArrayList;

public class Splash extends Activity {

    // One flag per bundled clip: VIDEOS_BLOQUEADOS[2] is video_3. A locked clip needs "full" or
    // "resources".
    public static boolean[] VIDEOS_BLOQUEADOS = {
            false, false, false, false, false, false,
            true, false, true, false, true, false,
            true, true, false, true, true, false,
            true, true, true, true, true, true};

    // The app's id in the house campaign service: the number its version name starts with.
    private static final int ID_APP = 5831;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, or Android throws,
        // so these two calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Registers the products the app sells; the noads id from this list is read back just
        // below.
        In_InappManager.inicializar(this, new String[]{"com.obronix.santadub.full", "com.obronix.santadub.noads", "com.obronix.santadub.resources"}, new String[]{});

        // Builds the network chain and starts the first network loading an interstitial now; the
        // empty list asks for no campaign category.
        CommonAds.inicializar(this, "ca-app-pub-3940256099942544~3347511713", "ca-app-pub-3940256099942544/6300978111",
                "ca-app-pub-3940256099942544/1033173712", "ca-app-pub-3940256099942544/5224354917",
                ID_APP, BuildConfig.VERSION_NAME, "https://privacy-policy.example/" + BuildConfig.APPLICATION_ID + ".html",
                new ArrayList<String>());
        // CommonAds keeps this answer in a static flag that mostrarBanner and mostrarInterstitial
        // check first.
        CommonAds.setSinAnuncios(In_InappManager.isComprado("com.obronix.santadub.noads", this));
        // Adds one to the stored start count; from the third start on, RateUs is laid over this
        // screen.
        CommonAds.contarInicioRateUs(this);

        findViewById(R.id.empezar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser's back reopens this screen, so this one finishes.
                startActivity(new Intent(Splash.this, ElegirVideo.class));
                finish();
            }
        });

        findViewById(R.id.privacidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Privacity loads CommonAds.privacy, the url set above.
                startActivity(new Intent(Splash.this, Privacity.class));
            }
        });
    }
}
