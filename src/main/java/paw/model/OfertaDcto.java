/*
 * Adds a discount percentage to the inherited date range; the value is stored unchecked, so no
 * range is enforced.
 */
package paw.model;

import java.util.Date;

/**
 * Clase para controlar las Ofertas de Descuento
 *
 */

public class OfertaDcto extends Oferta{

    private double porcetaje;

    public OfertaDcto(double   porcentaje, Date fechaDesde, Date fechaHasta){
        super(fechaDesde, fechaHasta);
        porcetaje = porcentaje;
    }

    public double getPorcetaje(){
        return porcetaje;
    }
}
