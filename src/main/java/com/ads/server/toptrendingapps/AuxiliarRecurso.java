package com.ads.server.toptrendingapps;

/**
 * One resource of a campaign: a page of the given tipo ("Banner", "Interstitial") at url.
 */
public class AuxiliarRecurso {
    String id;
    String url;
    String tipo;

    public AuxiliarRecurso(String id, String url, String tipo) {
        this.id = id;
        this.url = url;
        this.tipo = tipo;
    }
}
