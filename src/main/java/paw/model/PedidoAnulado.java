/*
 * Models a cancelled order with its code, closing and cancellation dates, client, and cancelled
 * lines added afterwards through addLinea. Lines are found by code with getLinea, which equals
 * uses to pair lines; dates are compared by day only.
 */
package paw.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import paw.debug.Debug;
import paw.util.Calendario;

@SuppressWarnings("serial")

public class PedidoAnulado implements Serializable {

	private String codigo;

	private Calendar fechaCierre;

	private Calendar fechaAnulacion;

	private Cliente cliente;

	private List<LineaAnulada> lineas;


	/**
	 * A null code, client or either date fails the Debug preconditions; the line list always
	 * starts empty.
	 */
	public PedidoAnulado(String codigo, Calendar fechCierre, Calendar fechAnulacion,  Cliente cliente) {
		Debug.prec(codigo, "El código del pedido no puede ser nulo");
		Debug.prec(cliente, "No puedo crear un pedido con un cliente nulo");
		Debug.prec(fechCierre, "No puedo crear un pedido con una fechaCierre nula");
		Debug.prec(fechAnulacion, "No puedo crear un pedido con una fechaAnulacion nula");

		this.codigo = codigo;
		this.cliente = cliente;
		this.fechaCierre = fechCierre;
		this.fechaAnulacion = fechAnulacion;
		lineas = new ArrayList<>();
	}


	/*------- Métodos típicos ------- */

	public Cliente   getCliente() {
		return cliente;
	}


	public String getCodigo() {
		return codigo;
	}


	public Calendar getFechaCierre() {
		return fechaCierre;
	}

	public Calendar getFechaAnulacion() {
		return fechaAnulacion;
	}

	/**
	 * Returns the live list, so changes made by callers alter this order directly.
	 */
	public List<LineaAnulada> getLineas() {
		return lineas;
	}


	public void addLinea(LineaAnulada l) {
		lineas.add(l);
	}


	/**
	 * Linear search by line code; returns the first match, or null when none has that code.
	 */
	public LineaAnulada getLinea(String codLinea) {
		Iterator<LineaAnulada> itr = lineas.iterator();

		while (itr.hasNext()) {
			LineaAnulada linea = itr.next();
			if (linea.getCodigo().equals(codLinea))
				return linea;
		}
		return null;
	}



	@Override
	public String toString() {
		// Prints only street, postal code and city of the client's address, then each line on its
		// own row.
		StringBuffer buf = new StringBuffer("Pedido anulado el " + fechaAnulacion.getTime() + ": " + codigo +
			" | " + cliente.getCodigo() + " | " + fechaCierre.getTime() +
			" | " + cliente.getDireccion().getCalle() + " | " + cliente.getDireccion().getCp() +
			" | " + cliente.getDireccion().getCiudad() + " | ");
		Iterator<LineaAnulada> it = lineas.iterator();
		while (it.hasNext()) {
			buf.append('\n');
			LineaAnulada lin = it.next();
			buf.append(lin);
		}

		return buf.toString();

	}


	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		// Null compares unequal, but an object of any other type throws instead of returning
		// false.
		if (! (o instanceof PedidoAnulado))
			throw new IllegalArgumentException("Esperaba un objeto de tipo PedidoAnulado");

		PedidoAnulado pedido = (PedidoAnulado) o;
		// Dates match when they fall on the same day, so 10:00 and 18:00 of one day count as
		// equal.
		boolean igual = cliente.equals(pedido.getCliente()) &&
			codigo.equals(pedido.getCodigo())  &&
			Calendario.mismoDia(fechaAnulacion, pedido.getFechaAnulacion()) &&
			Calendario.mismoDia(fechaCierre, pedido.getFechaCierre()) &&
			lineas.size() == pedido.getLineas().size();

		Iterator<LineaAnulada> it = lineas.iterator();
		// Each line here must find an equal line by code in the other order; a missing code hands
		// null to equals. The loop stops at the first mismatch.
		while (it.hasNext() && igual) {
			LineaAnulada linea = it.next();
			igual = igual && linea.equals(pedido.getLinea(linea.getCodigo()));
		}

		return igual;
	}

}
