package paw.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import paw.debug.Debug;
import paw.util.Calendario;

/**
 * A line of an order still being built. Its code and order number are kept in step: the number is
 * the suffix after the last '-' of the code.
 */
public class LineaEnRealizacion implements Serializable {

	private String				codigo;

	private PedidoEnRealizacion	pedido;

	private Articulo			articulo;

	private int					cantidad;

	private Calendar			fechaEntregaDeseada;

	private int					orden;

	private static SimpleDateFormat	sdf = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * LineaEnRealizacion: constructor con sólo los datos fundamentales
	 */
	public LineaEnRealizacion(PedidoEnRealizacion pedido, Articulo art, int cantidad,
			Calendar fechaEntregaDeseada, int numOrden) {
		Debug.prec(pedido, "El pedido no puede ser nulo");
		Debug.prec(art, "El articulo no puede ser nulo");
		Debug.prec(cantidad > 0, "La cantidad debe ser > 0");
		// A null delivery date skips the check. Otherwise the date must be on or after the order's
		// start.
		if (fechaEntregaDeseada != null)
			Debug.prec(pedido.getInicio().before(fechaEntregaDeseada) || pedido.getInicio().equals(fechaEntregaDeseada),
					"La fecha de entrega debe ser posterior a la del pedido");

		// Built from pedido.getCodigo(), so pedido must be non-null before this call.
		codigo = makeCodigo(pedido, numOrden);
		this.pedido = pedido;
		this.fechaEntregaDeseada = fechaEntregaDeseada;
		articulo = art;
		this.cantidad = cantidad;
		orden = numOrden;
	}


	/**
	 * LineaEnRealizacion: construye una línea del pedido obteniendo los datos del número de orden
	 *    a partir del código
	 * */
	public LineaEnRealizacion(String codigo, PedidoEnRealizacion pedido, Articulo art, int cantidad,
			Calendar fechaEntregaDeseada) {
		Debug.prec(codigo, "El código no puede ser nulo");
		Debug.prec(pedido, "El pedido no puede ser nulo");
		Debug.prec(art, "El articulo no puede ser nulo");
		Debug.prec(cantidad > 0, "La cantidad debe ser > 0");

		this.codigo = codigo;
		this.pedido = pedido;
		this.fechaEntregaDeseada = fechaEntregaDeseada;
		articulo = art;
		this.cantidad = cantidad;
		// The order number is read back from the code, so the code must end in "-<digits>". This
		// constructor does not check the delivery date against the order's start.
		orden = sacaNumeroOrden(codigo);
	}


	/**
	 * Calcula el número de orden a partir de un código de línea de pedido en realización
	 * TODO: ¿Por qué es statica, debiera serlo?
	 */
	private static int sacaNumeroOrden(String codigo) {
		// Example: "L00123-24-5" gives 5. Anything after the last '-' that is not an integer makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(codigo.substring(codigo.lastIndexOf('-') + 1));
	}


	/**
	 * Recibe un código de pedido en realización y un número de orden y devuelve el código de línea
	 *  de pedido correspondiente
	 *  
	 * TODO: Debiera ser statica
	 */
	private String makeCodigo(PedidoEnRealizacion pedido, int numOrden) {
		// Drops the leading "P" and appends the order number. Example: "P00123-24" with number 5
		// gives "L00123-24-5".
		String codPedido = pedido.getCodigo();

		// El código del pedido es P#####-##
		// El código de línea es: L#####-##-#
		return "L" + codPedido.substring(1) + "-" + numOrden;
	}


	public Articulo getArticulo() {
		return articulo;
	}


	public int getCantidad() {
		return cantidad;
	}


	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}


	/*------- Métodos típicos ------- */

	public String getCodigo() {
		return codigo;
	}


	public int getNumeroDeOrden() {
		return orden;
	}


	public Calendar getFechaEntregaDeseada() {
		return fechaEntregaDeseada;
	}


	public void setFechaEntregaDeseada(Calendar fed) {
		fechaEntregaDeseada = fed;
	}


	public double getPrecio() {
		// Unit price times quantity. Example: pvp 2.5 and cantidad 3 give 7.5.
		return articulo.getPvp() * cantidad;
	}


	@Override
	public String toString() {
		synchronized (sdf) {
			return "  LineaR: " + codigo + " | " + articulo.getCodigo() + " | "
					+ cantidad + " | " + getPrecio()
					+ " | " + (fechaEntregaDeseada == null ? "---" : "" + sdf.format(fechaEntregaDeseada.getTime()));
		}
	}


	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof LineaEnRealizacion))
			throw new IllegalArgumentException("Esperaba un objeto de tipo LineaEnRealizacion");

		LineaEnRealizacion linea = (LineaEnRealizacion) o;
		// Prices are compared with exact ==. Delivery dates are compared by day only.
		return
		articulo.equals(linea.getArticulo()) && cantidad == linea.getCantidad() && codigo.equals(linea.getCodigo())
				&& getPrecio() == linea.getPrecio()
				&& Calendario.mismoDia(fechaEntregaDeseada, linea.getFechaEntregaDeseada());
	}
}
