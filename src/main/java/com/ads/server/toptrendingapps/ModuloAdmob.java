/*
 * Wraps Google Mobile Ads behind IRedAnuncios: inicializar or inicializarAct stores the context
 * and ad unit ids and starts MobileAds. mostrarBanner puts an AdView in a container and, if it
 * fails, hands off to CommonAds.mostrarSiguienteBanner. mostrarInterstitial shows the interstitial
 * cached by cargarInterstitial, or hands off to CommonAds.mostrarSiguienteInterestitial. Banner
 * and interstitial requests both add "npa" = "1" when ConsentInformation places the user in the
 * EEA or an unknown location and consent is false. setNewConsent changes that flag and reloads the
 * interstitial under it.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class ModuloAdmob implements IRedAnuncios{
    /**
     * Set by inicializar or inicializarAct, and mostrarBanner builds its AdView with it, so one of
     * them must run first.
     */
    Context context;
    String banner_id ;
    String interstitial_id;
    String incentivado_id;
    String app_id;
    /**
     * The loaded interstitial, or null. It is cleared once shown, when loading fails, on a consent
     * change and when show throws, so each loaded ad is shown at most once.
     */
    InterstitialAd mInterstitialAd;
    RewardedAd mIncentivadoAd;
    /**
     * Starts false, so requests from the EEA or an unknown location stay non-personalized until
     * setNewConsent(true).
     */
    boolean consent = false;

    @Override
    public void inicializar(Context c, String banner, String interstitial, String app) {
        context = c;
        banner_id = banner;
        interstitial_id = interstitial;
        app_id = app;
        // The completion status is ignored, and nothing here waits for it before loading ads.
        MobileAds.initialize(c, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus initializationStatus) {}
        });
    }

    /**
     * Same as inicializar, plus the rewarded ad unit id.
     */
    public void inicializarAct(Context c, String banner, String interstitial, String incentivado, String app) {
        context = c;
        banner_id = banner;
        interstitial_id = interstitial;
        incentivado_id = incentivado;
        app_id = app;
        MobileAds.initialize(c, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(final InitializationStatus initializationStatus) {}
        });
    }

    /**
     * i is this network's place in the fallback chain. On failure, the same container and
     * identificador go to CommonAds.mostrarSiguienteBanner with i + 1, so 2 becomes 3.
     */
    @Override
    public void mostrarBanner(ViewGroup v, int i, String identificador) {
        try {
            // Clears the container so the new banner is its only child.
            v.removeAllViews();
            AdView view = new AdView(context);
            // Masking screenLayout leaves the size class: large and xlarge screens get
            // SMART_BANNER, and all others get the standard 320x50 BANNER.
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE){
                view.setAdSize(AdSize.SMART_BANNER);
            }else {
                view.setAdSize(AdSize.BANNER);
            }
            view.setAdUnitId(banner_id);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Load failure arrives asynchronously, after mostrarBanner has returned, and
                    // moves on to the next network.
                    CommonAds.mostrarSiguienteBanner(v,i +1, identificador);
                    Log.d("SDK_INFO","Error al cargar el banner de admob, cargando el siguiente");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });
            v.setVisibility(View.VISIBLE);
            AdRequest adRequest;
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                if(consent){
                    //Anuncio requerido y concentimiento dado
                    adRequest = new AdRequest.Builder().build();
                }else{
                    //Anuncio requerido y concentimiento no dado
                    Bundle extras = new Bundle();
                    // "npa" = "1" asks AdMob for non-personalized ads.
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
            } else {
                //Anuncio no requerido
                adRequest = new AdRequest.Builder().build();
            }

            view.loadAd(adRequest);
            v.addView(view,0);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the banner also moves to the next network.
            CommonAds.mostrarSiguienteBanner(v,i +1,identificador);
        }
    }

    /**
     * Loads asynchronously, and mInterstitialAd is set only when onAdLoaded runs, so a show right
     * after this call still finds null.
     */
    @Override
    public void cargarInterstitial(Activity a) {
        try{
            // Same consent rule as the banner: without consent in the EEA, non-personalized ads.
            AdRequest.Builder builder = new AdRequest.Builder();
            if (ConsentInformation.getInstance(a).isRequestLocationInEeaOrUnknown() && !consent) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = builder.build();
            InterstitialAd.load(a, interstitial_id, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.d("TAG", "The ad was dismissed.");
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    Log.d("TAG", "The ad failed to show.");
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Cleared once shown, and nothing here loads a new one, so
                                    // cargarInterstitial must run again before the next show.
                                    mInterstitialAd = null;
                                    Log.d("TAG", "The ad was shown.");
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Leaves null so the next mostrarInterstitial goes on to the next
                            // network.
                            mInterstitialAd = null;
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void cargarIncentivado(Activity a){
    }

    /**
     * The cached ad was requested under the old consent, so it is dropped and a new one is loaded
     * under the new rule.
     */
    public void setNewConsent(boolean c, Activity a){
        consent = c;
        Log.d("SDK_INFO",c+"");
        mInterstitialAd = null;
        cargarInterstitial(a);
    }

    @Override
    public void mostrarInterstitial(int i, String identificador, boolean ignorarTiempos, Activity a) {
        try {
            // null means the ad is not loaded yet, failed, was already shown or was dropped.
            if (mInterstitialAd != null) {
                mInterstitialAd.show(a);
                Log.d("InterInter", "Mostrando Teoricamente");
            } else {
                Log.d("InterInter","AdMob no cargado, cargando el siguiente");
                CommonAds.mostrarSiguienteInterestitial(i +1, identificador, ignorarTiempos,a);
            }
        }catch(Exception e){
            e.printStackTrace();
            // On a show error the ad is dropped and reloaded for a later call, and this call still
            // moves to the next network.
            mInterstitialAd = null;
            cargarInterstitial(a);
            Log.d("InterInter","Error al cargar el interstitial de admob, cargando el siguiente");
            CommonAds.mostrarSiguienteInterestitial(i +1, identificador, ignorarTiempos,a);
        }
    }

    public void mostrarIncentivado(int i, String identificador, Activity a, AuxiliarIncentivado recompensa) {
    }
}
