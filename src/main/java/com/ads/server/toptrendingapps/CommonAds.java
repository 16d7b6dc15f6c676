package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The app's entry to the ad library. Banners and interstitials run down the network chain,
 * ModuloAdmob first and ModuloNuestra last, each network handing on to the next when it has no ad.
 */
public class CommonAds {
    public static int id_app;
    public static String version_app;
    public static String privacy;
    /**
     * Name of a bundled asset with the policy, shown by Privacity when offline. May stay null.
     */
    public static String urlPrivacyAssets;
    public static AuxiliarAppData app_data;

    /**
     * Minimum time between the close of an interstitial and the next one.
     */
    static final long TIEMPO_ENTRE_INTERSTITIALS = 60 * 1000;
    /**
     * Starts counted before the rate-us prompt shows.
     */
    static final int INICIOS_RATE_US = 3;

    static ArrayList<IRedAnuncios> redes = new ArrayList<>();
    static ModuloNuestra nuestra;
    static boolean sinAnuncios = false;
    // No interstitial closed yet counts as one closed a whole gap ago.
    static long lastTime = -TIEMPO_ENTRE_INTERSTITIALS;
    static View rateUsView, thanksView;

    /**
     * Sets the ads going for the whole app. Called once by the app's first screen.
     */
    public static void inicializar(Activity a, String admobApp, String admobBanner, String admobInterstitial, String admobIncentivado, int id, String version, String urlPrivacy, ArrayList<String> categorias) {
        id_app = id;
        version_app = version;
        privacy = urlPrivacy;
        app_data = new AuxiliarAppData(id, version, categorias);

        ModuloAdmob admob = new ModuloAdmob();
        admob.inicializarAct(a, admobBanner, admobInterstitial, admobIncentivado, admobApp);
        admob.cargarInterstitial(a);
        nuestra = new ModuloNuestra();
        nuestra.inicializarAct(a, a);

        redes.clear();
        redes.add(admob);
        redes.add(nuestra);
    }

    /**
     * True while the app's "no ads" purchase is paid: no banner and no interstitial is shown.
     */
    public static void setSinAnuncios(boolean comprado) {
        sinAnuncios = comprado;
    }

    public static void mostrarBanner(ViewGroup v, String identificador, Activity a) {
        if (sinAnuncios) return;
        nuestra.activity = a;
        mostrarSiguienteBanner(v, 0, identificador);
    }

    public static void mostrarSiguienteBanner(ViewGroup v, int i, String identificador) {
        if (i < redes.size()) redes.get(i).mostrarBanner(v, i, identificador);
    }

    public static void mostrarInterstitial(String identificador, Activity a) {
        if (sinAnuncios || System.currentTimeMillis() - lastTime < TIEMPO_ENTRE_INTERSTITIALS) return;
        mostrarSiguienteInterestitial(0, identificador, false, a);
    }

    public static void mostrarSiguienteInterestitial(int i, String identificador, boolean ignorarTiempos, Activity a) {
        if (i < redes.size()) redes.get(i).mostrarInterstitial(i, identificador, ignorarTiempos, a);
    }

    public static void setLastTime() {
        lastTime = System.currentTimeMillis();
    }

    public static void mostrarInterstitialMoreApps(String identificador, Activity a) {
        nuestra.activity = a;
        nuestra.masApps(identificador);
    }

    public static boolean isOnline(Context c) {
        NetworkInfo red = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    //***************************  RATE US  ***************************

    /**
     * Counts this start and shows RateUs over the activity once the count reaches
     * INICIOS_RATE_US.
     */
    public static void contarInicioRateUs(Activity a) {
        int contador = a.getSharedPreferences("CommonAds", Context.MODE_PRIVATE).getInt("contadorRateUs", 0) + 1;
        setContadorRateUs(a, contador);
        if (contador >= INICIOS_RATE_US) {
            rateUsView = new RateUs(a, a);
            ((ViewGroup) a.findViewById(android.R.id.content)).addView(rateUsView);
        }
    }

    public static void setContadorRateUs(Context c, int contador) {
        c.getSharedPreferences("CommonAds", Context.MODE_PRIVATE).edit().putInt("contadorRateUs", contador).commit();
    }

    public static void hideRateUs() {
        quitar(rateUsView);
    }

    public static void thanksShowRateUs(Activity a, int textSize) {
        thanksView = new ThanksForRate(a, textSize);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(thanksView);
    }

    public static void thanksHideRateUs() {
        quitar(thanksView);
    }

    /**
     * Opens the app's store listing. The counter can never reach the threshold again.
     */
    public static void rateUs(Context c) {
        setContadorRateUs(c, Integer.MIN_VALUE);
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.getPackageName())));
    }

    private static void quitar(View v) {
        if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
    }
}
