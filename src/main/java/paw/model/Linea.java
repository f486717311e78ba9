/*
 * Order line holding an article, a quantity, four optional delivery dates and a real price. The
 * real price starts as the base price and can be overridden. toString formats the dates and equals
 * compares them by day through Calendario.
 */
package paw.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import paw.debug.Debug;
import paw.util.Calendario;

public class Linea implements Serializable{
	private String codigo;
	private Articulo articulo;
	private int cantidad;
	private Calendar fechaEntregaDeseada,fechaEntregaPrevista,fechaEntregaReal,fechaRecepcion;
	private double precioReal;
	private static SimpleDateFormat sdf;

	static{
		// One formatter is shared by all instances and used only by toString, which locks it.
		sdf=new SimpleDateFormat("yyyy-MM-dd");
	}
	
	/**
	 * codigo must be non-blank, articulo non-null and cantidad positive. fechaEntregaDeseada is
	 * not checked and may be null.
	 */
	public Linea(String codigo, Articulo articulo, int cantidad, Calendar fechaEntregaDeseada){
		Debug.prec(codigo,"Debes suministrar un c\u00c3\u00b3digo no nulo");
		Debug.prec(articulo,"Debes suministrar un articulo no nulo");
		Debug.prec(cantidad>0,"Debes suministrar una cantidad >0");
		this.codigo=codigo;
		this.articulo=articulo;
		this.cantidad=cantidad;
		this.fechaEntregaDeseada=fechaEntregaDeseada;
		// Snapshot of the base price at creation: a pvp of 12.5 times a cantidad of 3 gives 37.5.
		// Later changes to the article's pvp change getPrecioBase, which recomputes on each call,
		// but not this value.
		this.precioReal=getPrecioBase();
	}

	/**
	 * Copies the code, article, quantity and desired date. The other dates start null, and the
	 * real price starts at the base price.
	 */
	public Linea(LineaEnRealizacion le){
		this(le.getCodigo(),le.getArticulo(),le.getCantidad(),le.getFechaEntregaDeseada());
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
	
	public double getPrecioBase() {
		return articulo.getPvp()*cantidad; 
	}

	public double getPrecioReal(){
		return precioReal;
	}

	public Calendar getFechaEntregaDeseada() {
		return fechaEntregaDeseada;
	}

	public Calendar getFechaEntregaPrevista() {
		return fechaEntregaPrevista;
	}

	public void setFechaEntregaPrevista(Calendar gc) {
		fechaEntregaPrevista = gc;
	}

	public Calendar getFechaEntregaReal() {
		return fechaEntregaReal;
	}

	public void setFechaEntregaReal(Calendar gc) {
		fechaEntregaReal = gc;
	}

	public Calendar getFechaRecepcion() {
		return fechaRecepcion;
	}

	public void setFechaRecepcion(Calendar gc) {
		fechaRecepcion = gc;
	}

	public void setPrecioReal(double precio){
		// Zero is allowed; a negative price throws PreconditionException.
		Debug.prec(precio>=0,"El precio real debe ser >= 0");
		this.precioReal=precio;
	}
	
	public String toString(){
		synchronized (sdf) {
			// Null dates print as "---". The middle price is the base price, and the real price
			// comes last.
			return "  Linea: "+codigo+" | "+articulo.getCodigo()+" | "+cantidad+" | "+getPrecioBase()+" | "
			            +(fechaEntregaDeseada==null?"---":""+sdf.format(fechaEntregaDeseada.getTime())) 
						+" | "+(fechaEntregaPrevista==null?"---":""+sdf.format(fechaEntregaPrevista.getTime())) 
						+" | "+(fechaEntregaReal==null?"---":""+sdf.format(fechaEntregaReal.getTime())) 
						+" | "+(fechaRecepcion==null?"---":""+sdf.format(fechaRecepcion.getTime())) 
						+" | "+precioReal;
		}
	}
	
	public boolean equals(Object other){
		// Null gives false, but any other non-Linea object throws IllegalArgumentException. Prices
		// count as equal when they differ by less than 0.01, which absorbs floating-point
		// rounding.
		if (other==null)
			return false;
		
		if (!(other instanceof Linea))
			throw new IllegalArgumentException("Esperaba un objeto de tipo Linea");
		
		Linea otraLinea=(Linea)other;
		return (this.articulo.equals(otraLinea.getArticulo())&&
				this.cantidad==otraLinea.getCantidad()&&
				this.codigo.equals(otraLinea.getCodigo())&&
				Math.abs(this.getPrecioBase()-otraLinea.getPrecioBase())<0.01 &&
				Math.abs(this.getPrecioReal()-otraLinea.getPrecioReal())<0.01 && 
				Calendario.mismoDia(this.fechaEntregaDeseada,otraLinea.getFechaEntregaDeseada()) &&
				Calendario.mismoDia(this.fechaEntregaPrevista,otraLinea.getFechaEntregaPrevista()) &&
				Calendario.mismoDia(this.fechaEntregaReal,otraLinea.getFechaEntregaReal()) &&
				Calendario.mismoDia(this.fechaRecepcion,otraLinea.getFechaRecepcion()));	
	}

}
