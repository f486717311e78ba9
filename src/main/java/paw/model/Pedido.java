package paw.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import paw.debug.Debug;
import paw.util.Calendario;

@SuppressWarnings("serial")

public class Pedido implements Serializable {

	private String	codigo;

	private Calendar	fechaCierre;

	private Cliente	cliente;

	private List<Linea>	lineas;

	private boolean	cursado = false;

	/**
	 * Dirección específica de entrega distinta a la del cliente.
	 *   Si se deja a null se considera la del cliente
	 */
	private Direccion dirEntrega;		// Si se deja nula se usará la del cliente


	/**
	 * Only this constructor sets cursado. The other constructors leave it false.
	 */
	public Pedido(String codigo, Calendar fecha, Cliente cliente, boolean cursado) {
		Debug.prec(codigo, "El código del pedido no puede ser nulo");
		Debug.prec(cliente, "No puedo crear un pedido con un cliente nulo");
		Debug.prec(fecha, "No puedo crear un pedido con una fechaCierre nula");
		this.codigo = codigo;
		this.cliente = cliente;
		fechaCierre = fecha;
		this.cursado = cursado;
		lineas = new ArrayList<>();
	}


	public Pedido(String codigo, Calendar fecha, Cliente cliente) {
		Debug.prec(codigo, "El código del pedido no puede ser nulo");
		Debug.prec(cliente, "No puedo crear un pedido con un cliente nulo");
		Debug.prec(fecha, "No puedo crear un pedido con una fechaCierre nula");
		this.codigo = codigo;
		this.cliente = cliente;
		fechaCierre = fecha;
		lineas = new ArrayList<>();
	}


	/**
	 * Pedido: recibe un pedido en realización, toma su código y crea un pedido con la fecha
	 * actual como su Fecha de Cierre. Si ésta es festivo o pasa de las 13 h la lleva al
	 * siguiente laborable, a las 8:00.
	 * 
	 * Las líneas en realización se transforman en líneas de pedido.
	 */
	public Pedido(PedidoEnRealizacion pedido) throws ExcepcionDeAplicacion {

		// Reuses the in-progress order's code, so the final order keeps the same "P..." code.
		codigo = pedido.getCodigo();
		fechaCierre = Calendar.getInstance();
		// HOUR_OF_DAY > 13 means 14:00 or later. An order closed at 13:59 keeps today's date and
		// time.
		if (Calendario.isFestivo(fechaCierre) || fechaCierre.get(Calendar.HOUR_OF_DAY) > 13) {
			// Nos pasamos
			fechaCierre = Calendario.siguienteLaborable(fechaCierre);
			// Only hour and minute are reset. Seconds and milliseconds keep their current values.
			fechaCierre.set(Calendar.HOUR_OF_DAY, 8);
			fechaCierre.set(Calendar.MINUTE, 0);
		}
		cliente = pedido.getCliente();
		lineas = new ArrayList<>(pedido.getLineas().size());

		// Transfiere sus líneas a las de este otro tipo
		dirEntrega = null; // Se toma la del cliente
		makeLineas(pedido.getLineas());
	}


	public void setCursado(boolean c) {
		cursado = c;
	}


	/**
	 * isCursado: true si ha sido o no cursado a Fabricación.
	 */
	public boolean isCursado() {
		return cursado;
	}


	/*------- Métodos típicos ------- */

	public Cliente getCliente() {
		return cliente;
	}


	public String getCodigo() {
		return codigo;
	}


	/**
	 * A null dirEntrega means the client's address. Callers always get an address from here, never
	 * the null field.
	 */
	public Direccion getDirEntrega() {
		return dirEntrega == null ? cliente.getDireccion() : dirEntrega;
	}


	public Calendar getFechaCierre() {
		return fechaCierre;
	}


	public List<Linea> getLineas() {
		return lineas;
	}


	public void addLinea(Linea l) {
		lineas.add(l);
	}


	/**
	 * Método para construir líneas de pedidos en realización al pasarlos a definitivos
	 */
	private void makeLineas(List<LineaEnRealizacion> lineasR) {
		Iterator<LineaEnRealizacion> itr = lineasR.iterator();

		while (itr.hasNext()) {
			addLinea(new Linea(itr.next()));
		}
	}


	public Linea getLinea(String codLinea) {
		Iterator<Linea> itr = lineas.iterator();

		while (itr.hasNext()) {
			Linea linea = itr.next();
			if (linea.getCodigo().equals(codLinea))
				return linea;
		}
		return null;
	}


	/**
	 * Sums getPrecioReal of each line. An order with no lines totals 0.0.
	 */
	public double getImporte() {
		double importe = 0.0;
		Iterator<Linea> it = lineas.iterator();
		while (it.hasNext()) {
			Linea l = it.next();
			importe += l.getPrecioReal();
		}
		return importe;
	}


	/**
	 * Fija la dirección específica de entrega
	 */
	public void setDirEntrega(Direccion entrega) {
		dirEntrega = entrega;
	}


	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("Pedido: " + codigo + " | " + cliente.getCodigo() + " | "
				+ fechaCierre.getTime() + " | " + cliente.getDireccion().getCalle() + " | " + cliente.getDireccion().getCp()
				+ " | " + cliente.getDireccion().getProvincia() + " | " + cliente.getDireccion().getCiudad() + " | "
				+ cursado);
		Iterator<Linea> it = lineas.iterator();
		while (it.hasNext()) {
			buf.append('\n');
			Linea lin = it.next();
			buf.append(lin);
		}

		return buf.toString();

	}


	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof Pedido))
			throw new IllegalArgumentException("Esperaba un objeto de tipo Pedido");

		// Sería mejor comprobar referencias en local
		Pedido pedido = (Pedido) o;
		// Totals count as equal within 0.01 to absorb double rounding. Delivery addresses are
		// compared after the fallback to the client's address.
		boolean igual = cliente.equals(pedido.getCliente()) && codigo.equals(pedido.getCodigo())
				&& getDirEntrega().equals(pedido.getDirEntrega())
				&& Math.abs(getImporte() - pedido.getImporte()) < 0.01 && cursado == pedido.isCursado()
				&& Calendario.mismoDia(fechaCierre, pedido.getFechaCierre()) && lineas.size() == pedido.getLineas().size();

		// Lines are matched by code, not position, so their order does not matter. The size check
		// above guarantees no extra lines on the other side.
		Iterator<Linea> it = lineas.iterator();
		while (it.hasNext() && igual) {
			Linea linea = it.next();
			igual = igual && linea.equals(pedido.getLinea(linea.getCodigo()));
		}

		return igual;
	}
}
