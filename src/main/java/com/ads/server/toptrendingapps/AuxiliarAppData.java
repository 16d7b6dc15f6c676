package com.ads.server.toptrendingapps;

import java.util.ArrayList;

/**
 * What the app tells the ad library about itself at its start: its id, its version and the
 * categories of campaigns it asks for.
 */
public class AuxiliarAppData {
    int id;
    String version;
    ArrayList<String> categorias;

    public AuxiliarAppData(int id, String version, ArrayList<String> categorias) {
        this.id = id;
        this.version = version;
        this.categorias = categorias;
    }

    public ArrayList<String> getCategories() {
        return categorias;
    }

    /**
     * A placement is an ad type in one of the app's blocks: ("Banner", "1") gives "Banner_1".
     */
    public String getIdUbicacion(String tipo, String bloque) {
        return tipo + "_" + bloque;
    }

    public String getVersion() {
        return version;
    }

    public int getId() {
        return id;
    }
}
