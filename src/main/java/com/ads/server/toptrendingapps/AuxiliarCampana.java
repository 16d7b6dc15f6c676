package com.ads.server.toptrendingapps;

import java.util.ArrayList;

/**
 * One campaign read from the campaign list. Only its id, its app and its resources are used.
 */
public class AuxiliarCampana {
    String _id;
    int id_app;
    ArrayList<AuxiliarRecurso> recursos;

    public AuxiliarCampana(String _id, int id_app, String nombre, String user, String version_app, String plataforma, int objetivo, String activa, ArrayList<String> paises, ArrayList<String> idiomas, ArrayList<String> categorias, ArrayList<AuxiliarRecurso> recursos) {
        this._id = _id;
        this.id_app = id_app;
        this.recursos = recursos;
    }

    /**
     * The urls of the resources of that tipo, in the order of the resources.
     */
    public ArrayList<String> getUrlsByType(String tipo) {
        ArrayList<String> urls = new ArrayList<>();
        for (AuxiliarRecurso r : recursos) {
            if (r.tipo.compareTo(tipo) == 0) urls.add(r.url);
        }
        return urls;
    }

    /**
     * The ids of the resources of that tipo, in the same order as getUrlsByType.
     */
    public ArrayList<String> get_idByType(String tipo) {
        ArrayList<String> ids = new ArrayList<>();
        for (AuxiliarRecurso r : recursos) {
            if (r.tipo.compareTo(tipo) == 0) ids.add(r.id);
        }
        return ids;
    }

    public String get_id() {
        return _id;
    }

    public int getId_app() {
        return id_app;
    }
}
