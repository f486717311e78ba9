/*
 * Cancelled order line holding only a code, an article and a positive quantity, with no dates or
 * prices.
 */
package paw.model;

import java.io.Serializable;

import paw.debug.Debug;

public class LineaAnulada implements Serializable{
	private String codigo;
	private Articulo articulo;
	private int cantidad;
	
		
	/**
	 * codigo must be non-blank, articulo non-null and cantidad above zero, or
	 * PreconditionException is thrown.
	 */
	public LineaAnulada(String codigo, Articulo articulo, int cantidad){
		Debug.prec(codigo,"Debes suministrar un c\u00c3\u00b3digo no nulo");
		Debug.prec(articulo,"Debes suministrar un articulo no nulo");
		Debug.prec(cantidad>0,"Debes suministrar una cantidad >0");
		this.codigo=codigo;
		this.articulo=articulo;
		this.cantidad=cantidad;
	}
	
	public String getCodigo() {
		return codigo;
	}

	public Articulo getArticulo() {
		return articulo;
	}

	public int getCantidad() {
		return cantidad;
	}
	
	public String toString(){
		return "  Linea: "+codigo+" | "+articulo.getCodigo()+" | "+cantidad;
	}
	
	public boolean equals(Object other){
		// Null gives false and any other type throws IllegalArgumentException. Equality needs the
		// same article, quantity and code.
		if (other==null)
			return false;
		
		if (!(other instanceof LineaAnulada))
			throw new IllegalArgumentException("Esperaba un objeto de tipo LineaAnulada");
		
		LineaAnulada otraLinea=(LineaAnulada)other;
		return (this.articulo.equals(otraLinea.getArticulo())&&
				this.cantidad==otraLinea.getCantidad()&&
				this.codigo.equals(otraLinea.getCodigo()));	
	}

}
