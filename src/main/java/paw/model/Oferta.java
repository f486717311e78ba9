/*
 * Holds the start and end dates that bound an offer, stored as given without checks; subclasses
 * add the offer's own terms.
 */
package paw.model;

import java.util.Date;

/**
 * Clase padre para controlar las ofertas
 *
 */

public class Oferta {
    protected Date desde;
    protected Date hasta;

    public Oferta(Date fechaDesde, Date fechaHasta) {
        desde = fechaDesde;
        hasta = fechaHasta;
    }

    public Date getHasta() {
        return hasta;
    }

    public Date getDesde() {
        return desde;
    }
}
