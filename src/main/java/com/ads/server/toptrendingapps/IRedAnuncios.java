package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * One ad network in CommonAds' chain. Index i is the network's place in the chain; a network that
 * cannot fill a request hands it on to CommonAds with i + 1.
 */
public interface IRedAnuncios {
    void inicializar(Context c, String banner, String interstitial, String app);

    void mostrarBanner(ViewGroup v, int i, String identificador);

    void cargarInterstitial(Activity a);

    void mostrarInterstitial(int i, String identificador, boolean ignorarTiempos, Activity a);
}
