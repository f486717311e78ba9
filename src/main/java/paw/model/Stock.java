package paw.model;

import java.io.Serializable;

@SuppressWarnings("serial")

/** Clase que modela el emparejamiento de n de unidades de un artículo en un almacén con el código
 *  de la propia relación.
 */
public class Stock implements Serializable {

	private String		codigo;

	private Articulo	articulo;

	private Almacen		almacen;

	private int			stock;


	/**
	 * No argument is checked. stock is the unit count of articulo held in almacen under this
	 * relation's code.
	 */
	public Stock(String cod, Articulo articulo, Almacen almacen, int stock) {
		codigo = cod;
		this.articulo = articulo;
		this.almacen = almacen;
		this.stock = stock;
	}


	/*------- Métodos típicos ------- */

	/** Devuelve el código de esta relación */
	public String getCodigo() {
		return codigo;
	}
	public Articulo getArticulo() {
		return articulo;
	}
	public Almacen getAlmacen() {
		return almacen;
	}
	public int getStock() {
		return stock;
	}

	@Override
	public String toString() {
		// Example output: "5 en <almacen>", where almacen is printed by its own toString.
		return "" + stock + " en " + almacen;
	}

}
