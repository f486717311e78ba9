/*
 * Adds to the inherited date range two counts: units bought and units paid for.
 */
package paw.model;

import java.util.Date;

/**
 * Clase para controlar las oferta 3x2
 *
 */
public class Oferta3x2 extends Oferta{
    private int pague;
    private int compre;

    /**
     * The constructor takes compre before pague, so swapping the arguments silently inverts the
     * offer.
     */
    public Oferta3x2(int compre, int pague, Date fechaDesde, Date fechaHasta){
        super(fechaDesde, fechaHasta);
        this.compre = compre;
        this.pague = pague;
    }

    public int getPague(){
        return pague;
    }

    public int getCompre() {
        return compre;
    }

}
