/*
 * Warehouse record holding a code, a zone, a postal address and two coordinates kept as text. It
 * has no setters.
 */
package paw.model;

import java.io.Serializable;

import paw.debug.Debug;

public class Almacen implements Serializable {
	private String codigo, zona;
	private Direccion direccion;
	private String coordX, coordY;

	/**
	 * Every argument must be non-blank, or PreconditionException is thrown. The parameter order
	 * differs from Direccion's, which takes the postal code before the city.
	 */
	public Almacen(String codigo, String calle, String ciudad, String codigoPostal, String provincia, String zona, String coordX, String coordY) {
		Debug.prec(codigo, "C\u00c3\u00b3digo de almac\u00c3\u00a9n nulo");
		Debug.prec(calle, "Calle de almac\u00c3\u00a9n nula");
		Debug.prec(ciudad, "Ciudad de almac\u00c3\u00a9n nula");
		Debug.prec(codigoPostal, "C\u00c3\u00b3digo postal de almac\u00c3\u00a9n nulo");
		Debug.prec(zona, "La zona es nula");
		Debug.prec(provincia, "provincia de almac\u00c3\u00a9n nulo");
		Debug.prec(coordX, "coordX de almac\u00c3\u00a9n nulo");
		Debug.prec(coordY, "coordY de almac\u00c3\u00a9n nulo");

		this.codigo = codigo;
		this.zona = zona;
		// The address parts are packed into a new Direccion, and getDireccion returns that same
		// object.
		this.direccion = new Direccion(calle, codigoPostal, ciudad, provincia);
		this.coordX = coordX;
		this.coordY = coordY;
	}

	public Direccion getDireccion() {
		return direccion;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getZona() {
		return zona;
	}

	public String getCoordY() {
		return coordY;
	}

	public String getCoordX() {
		return coordX;
	}

	/**
	 * Any non-Almacen argument, null included, throws IllegalArgumentException instead of
	 * returning false. Address and code must match, and zona is compared null-safely; the
	 * coordinates are ignored.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof Almacen)) {
			throw new IllegalArgumentException("Esperaba un objeto de tipo Almacen");
		}
		Almacen otroAlmacen = (Almacen) other;
		return (otroAlmacen.getDireccion().equals(this.direccion) 
				&& otroAlmacen.getCodigo().equals(this.getCodigo()) 
				&& java.util.Objects.equals(otroAlmacen.getZona(), this.getZona()));
	}

	public String toString() {
		return codigo + " / " + direccion + ". Zona " + zona + " (" + coordX + "," + coordY + ")";
	}
}
