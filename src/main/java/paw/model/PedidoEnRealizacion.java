package paw.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import paw.bd.GestorBD;
import paw.debug.Debug;
import paw.util.Calendario;

@SuppressWarnings("serial")

public class PedidoEnRealizacion implements Serializable {

	/**
	 * A single GestorBD shared by every instance. It provides the document numbers used in new
	 * codes.
	 */
	private static GestorBD gbd = new GestorBD();

	private String codigo;

	private Calendar inicio;

	private Cliente cliente;

	private List<LineaEnRealizacion> lineas;


	public PedidoEnRealizacion(Cliente cliente) throws ExcepcionDeAplicacion {
		Debug.prec(cliente, "No puedo crear un pedido con un cliente nulo");
		this.cliente = cliente;
		inicio = Calendar.getInstance();
		// Must run after inicio is set, because makeCodigo reads the year from it.
		codigo = makeCodigo();
		lineas = new ArrayList<>();
	}


	public PedidoEnRealizacion(String codigo, Cliente cliente, Calendar inicio) {
		Debug.prec(cliente, "No puedo crear un pedido con un cliente nulo");
		Debug.prec(codigo, "El código del pedido no puede ser nulo");
		Debug.prec(inicio, "La fecha de inicio no puede ser nula");
		this.cliente = cliente;
		this.inicio = inicio;
		this.codigo = codigo;
		lineas = new ArrayList<>();
	}


	private String makeCodigo() throws ExcepcionDeAplicacion {
		// Example: year 2024 with document number 123 gives "P123-24". substring(2) keeps the last
		// two digits of a four-digit year.
		int anyo = inicio.get(Calendar.YEAR);
		// El código lleva de origen el año y el nº de orden suministrados por el gestor de bd
		return "P" + gbd.getNumeroDoc(anyo) + "-" + ("" + anyo).substring(2);
	}


	/*------- Métodos típicos ------- */

	public String getCodigo() {
		return codigo;
	}
	public Calendar getInicio() {
		return inicio;
	}
	public Cliente getCliente() {
		return cliente;
	}


	public List<LineaEnRealizacion> getLineas() {
		return lineas;
	}


	/**
	 * addLinea: incorpora una línea ya construida, que lleva ya su número de orden.
	 */
	public void addLinea(LineaEnRealizacion l) {
		// Appends the line as given. Its order number is not checked against the existing lines.
		Debug.prec(l);
		lineas.add(l);
	}


	/**
	 * addLinea: incorpora una nueva LineaEnRealizacion, asignándole el número máximo de orden,
	 *   pero no una cantidad ni fecha de entrega (se les dan valores por defecto).
	 */
	public void addLinea(Articulo art) throws ExcepcionDeAplicacion {
		Debug.prec(art, "Debes proporcionar un artículo no nulo");
		// Asigna las primeras líneas por defecto
		int cantidad = 1;
		// Defaults are one unit, delivered tomorrow. Tomorrow is never before inicio, so the line
		// constructor's date check passes.
		Calendar fechaEntregaDeseada = Calendar.getInstance();
		fechaEntregaDeseada.add(Calendar.DATE, 1);
		addLinea(art, cantidad, fechaEntregaDeseada);
	}


	/**
	 * addLinea: incorpora una nueva LineaEnRealizacion, asignándole el número máximo de orden.
	 * El control del límite máximo de líneas sí lo hace.
	 */
	private void addLinea(Articulo art, int cantidad, Calendar fechaEntregaDeseada) throws ExcepcionDeAplicacion {
		Debug.prec(art, "Tratas de añadir un artículo null, inexistente");
		Debug.prec(cantidad > 0, "Debes especificar una cantidad positiva y distinta de cero");

		// El orden va de 0 al 99 y se usa como sufijo del código de línea
		int numOrden;
		// The next number is one more than the number of the last line in the list, not the
		// highest number present. Example: lines 0, 1, 2; removing 2 makes the next line 2 again.
		int size = lineas.size();
		if (size > 0) {
			LineaEnRealizacion linea = lineas.get(size - 1);
			numOrden = linea.getNumeroDeOrden() + 1;
		} else
			numOrden = 0;
		// Numbers 0 to 99 are allowed. Once the last line holds 99, no line can be added, even if
		// earlier lines were removed.
		if (numOrden >= 100)
			throw new ExcepcionDeAplicacion("Número máximo de líneas (100) excedido");

		LineaEnRealizacion linea = new LineaEnRealizacion(this, art, cantidad, fechaEntregaDeseada, numOrden);
		lineas.add(linea);
	}


	/**
	 * removeLinea: Elimina una línea del pedido. No renumera las demás.
	 */
	public boolean removeLinea(LineaEnRealizacion linea) {
		// Removes the first line that equals the given one. Other lines keep their numbers, so
		// gaps remain.
		return lineas.remove(linea);
	}


	public boolean removeLinea(String codLinea) {
		// An unknown code gives null here. If no null element is stored, nothing is removed and
		// the result is false.
		return removeLinea(getLinea(codLinea));
	}


	public LineaEnRealizacion getLinea(String codLinea) {
		Iterator<LineaEnRealizacion> itr = lineas.iterator();

		while (itr.hasNext()) {
			LineaEnRealizacion linea = itr.next();
			if (linea.getCodigo().equals(codLinea))
				return linea;
		}
		return null;
	}


	public double getImporte() {
		double importe = 0.0;
		Iterator<LineaEnRealizacion> it = lineas.iterator();
		while (it.hasNext()) {
			LineaEnRealizacion l = it.next();
			importe += l.getPrecio();
		}
		return importe;
	}


	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("PedidoR: " + codigo + " | " + cliente.getCodigo() + " | "
				+ inicio.getTime());

		Iterator<LineaEnRealizacion> it = lineas.iterator();
		while (it.hasNext()) {
			buf.append('\n');
			LineaEnRealizacion lin = it.next();
			buf.append(lin);
		}

		return buf.toString();
	}


	/**
	 * equals: compara la fecha de inicio sólo por día, con Calendario.mismoDia.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (! (o instanceof PedidoEnRealizacion))
			throw new IllegalArgumentException("Esperaba un objeto de tipo PedidoEnRealizacion");

		PedidoEnRealizacion pedido = (PedidoEnRealizacion) o;
		// inicio is compared by day only. Lines are matched by code, so their order is not
		// compared.
		boolean igual = cliente.equals(pedido.getCliente()) && codigo.equals(pedido.getCodigo())
				&& Calendario.mismoDia(inicio, pedido.getInicio()) &&
				lineas.size() == pedido.getLineas().size();

		Iterator<LineaEnRealizacion> it = lineas.iterator();
		while (it.hasNext() && igual) {
			LineaEnRealizacion linea = it.next();
			igual = igual && linea.equals(pedido.getLinea(linea.getCodigo()));
		}

		return igual;
	}
}
