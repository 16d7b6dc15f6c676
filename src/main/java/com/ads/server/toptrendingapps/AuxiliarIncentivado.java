package com.ads.server.toptrendingapps;

/**
 * The reward handed to ModuloAdmob.mostrarIncentivado.
 */
public class AuxiliarIncentivado {
}
