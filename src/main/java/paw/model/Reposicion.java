/*
 * Records a restocking: a quantity of an article sent to a destination warehouse on a given date.
 * All values are stored as passed, with no checks.
 */
package paw.model;

import java.io.Serializable;
import java.util.Calendar;

@SuppressWarnings("serial")

public class Reposicion implements Serializable {

	private String		codigo;

	private Articulo	articulo;

	private Almacen		destino;

	private int			cantidad;

	private Calendar	fecha;


	public Reposicion(String cod, Articulo articulo, Almacen destino, int cantidad, Calendar fecha) {
		codigo = cod;
		this.articulo = articulo;
		this.destino = destino;
		this.cantidad = cantidad;
		this.fecha = fecha;
	}


	/*------- Métodos típicos ------- */

	public String getCodigo() {
		return codigo;
	}
	public Articulo getArticulo() {
		return articulo;
	}
	public Almacen getDestino() {
		return destino;
	}
	public int getCantidad() {
		return cantidad;
	}
	public Calendar getFecha() {
		return fecha;
	}

	@Override
	public String toString() {
		// Code and article are left out; destino prints through its own toString, and a null fecha
		// throws.
		return "" + cantidad + " para " + destino + " el " + fecha.getTime();
	}

}
