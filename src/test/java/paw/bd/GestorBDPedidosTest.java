/*
 * Tests the order manager against a database reset before each test. An order is built in memory
 * and stored as in progress, then either closed or cancelled. Closing turns it into a stored order
 * with stock and replenishment reservations, transit moves and delivery dates; cancelling keeps it
 * as a cancelled order. The helpers build closed orders, compute expected delivery days and let
 * lists of orders be compared regardless of order. Results are checked both on the returned
 * objects and on raw rows read with filas.
 */
package paw.bd;

import static org.junit.jupiter.api.Assertions.*;
import static paw.BD.*;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paw.model.Articulo;
import paw.model.Cliente;
import paw.model.Direccion;
import paw.model.ExcepcionDeAplicacion;
import paw.model.LineaAnulada;
import paw.model.Pedido;
import paw.model.PedidoAnulado;
import paw.model.PedidoEnRealizacion;
import paw.util.Calendario;

class GestorBDPedidosTest {
	/**
	 * Last digits of the current year as a string, used in order and line codes; a year ending in
	 * 07 gives "7", not "07".
	 */
	private static final String ANIO = "" + Calendar.getInstance().get(Calendar.YEAR) % 100;
	private final GestorBDPedidos gbdp = new GestorBDPedidos();
	private Cliente cliente;
	private Articulo horno;

	@BeforeEach
	void datos() throws Exception {
		// Each test starts from the base zones and warehouses, plus customer C1 with postal code
		// 48005 inside zone Z1 and an article H-1 priced 100.
		datosBase();
		cliente = cliente("C1", "48005");
		horno = articulo("H-1", "Horno", 100, "Horno", "Teka");
	}

	/** Cierra un pedido nuevo del cliente con una linea de cada articulo, por las cantidades dadas. */
	private Pedido cierra(Direccion direccion, Object... articulosYCantidades) throws Exception {
		PedidoEnRealizacion pedidoR = new PedidoEnRealizacion(cliente);
		for (int i = 0; i < articulosYCantidades.length; i += 2) {
			pedidoR.addLinea((Articulo) articulosYCantidades[i]);
			pedidoR.getLineas().get(i / 2).setCantidad((Integer) articulosYCantidades[i + 1]);
		}
		gbdp.aniadePedidoEnRealizacion(pedidoR);
		return gbdp.cierraPedido(pedidoR, direccion);
	}

	private static Calendar laborableTras(Calendar c) throws Exception {
		// The next working day after c, moved to midnight; comparisons then go through mismoDia,
		// so only the day matters.
		Calendar siguiente = Calendario.siguienteLaborable(c);
		Calendario.normaliza(siguiente);
		return siguiente;
	}

	private static List<String> codigos(List<Pedido> pedidos) {
		// Sorted codes let two lists be compared whatever order the manager returns them in.
		return pedidos.stream().map(Pedido::getCodigo).sorted().collect(Collectors.toList());
	}

	@Test
	void pedidoEnRealizacion() throws Exception {
		PedidoEnRealizacion p = new PedidoEnRealizacion(cliente);
		// An order not yet stored has number 000000, and each line appends its position, so the
		// second line ends in -1.
		assertEquals("P000000-" + ANIO, p.getCodigo());
		p.addLinea(horno);
		p.addLinea(articulo("P-1", "Placa", 50, "Placa", "Teka"));
		assertEquals("L000000-" + ANIO + "-1", p.getLineas().get(1).getCodigo());
		assertTrue(p.removeLinea("L000000-" + ANIO + "-0"));
		assertEquals(50, p.getImporte(), 0.001);
		gbdp.aniadePedidoEnRealizacion(p);
		assertEquals(p, gbdp.getPedidoEnRealizacion("C1"));
		p.addLinea(horno);
		gbdp.grabaPedidoEnRealizacion(p);
		assertEquals(p, gbdp.getPedidoEnRealizacion("C1"));
		gbdp.anulaPedido(p);
		assertNull(gbdp.getPedidoEnRealizacion("C1"));
	}

	@Test
	void noMasDeCienLineas() throws Exception {
		PedidoEnRealizacion p = new PedidoEnRealizacion(cliente);
		for (int i = 0; i < 100; i++)
			p.addLinea(horno);
		assertThrows(ExcepcionDeAplicacion.class, () -> p.addLinea(horno));
	}

	@Test
	void cierraPedido() throws Exception {
		ejecuta("INSERT INTO Stock VALUES ('S1','H-1','A1',5)");
		ejecuta("INSERT INTO Oferta VALUES ('H-1', 10)");
		Pedido p = cierra(null, horno, 2);
		// Two units at 100 with an offer of 10 give 2 × 100 × 0.9 = 180, and the two units are
		// reserved from the five in S1.
		assertEquals(180, p.getImporte(), 0.001);
		assertEquals(p, gbdp.getPedido(p.getCodigo()));
		assertNull(gbdp.getPedidoEnRealizacion("C1"));
		assertEquals(List.of("S1|2"), filas("SELECT codigoStock, cantidad FROM ReservaStock"));
		// With enough stock, the expected delivery is the first working day after today.
		Calendar prevista = laborableTras(Calendar.getInstance());
		assertTrue(Calendario.mismoDia(prevista, p.getLineas().get(0).getFechaEntregaPrevista()));
	}

	@Test
	void unCierreFallidoNoGuardaNiReservaNada() throws Exception {
		ejecuta("INSERT INTO Stock VALUES ('S1','H-1','A1',5)");
		PedidoEnRealizacion pedidoR = new PedidoEnRealizacion(cliente);
		pedidoR.addLinea(horno);
		gbdp.aniadePedidoEnRealizacion(pedidoR);
		// Ningun almacen sirve ese codigo postal
		assertThrows(ExcepcionDeAplicacion.class,
				() -> gbdp.cierraPedido(pedidoR, new Direccion("Calle", "99999", "Lejos", "Lejos")));
		// After the failed close nothing is stored as a closed order, and the in-progress order is
		// still there.
		assertNull(gbdp.getPedido(pedidoR.getCodigo()));
		assertEquals(pedidoR, gbdp.getPedidoEnRealizacion("C1"));
		// This close reserves one unit of S1, and the second, failing close must leave exactly
		// that reservation, S1|1.
		gbdp.cierraPedido(pedidoR, null);
		// Cerrarlo otra vez falla al grabar el pedido y deshace sus reservas
		assertThrows(ExcepcionDeAplicacion.class, () -> gbdp.cierraPedido(pedidoR, null));
		assertEquals(List.of("S1|1"), filas("SELECT codigoStock, cantidad FROM ReservaStock"));
	}

	@Test
	void cierraEnFestivoElSiguienteLaborableALasOcho() throws Exception {
		// Today is made a holiday, so the close date is expected on the next working day at 8:00.
		ejecuta("INSERT INTO Festivo VALUES (?)", new java.sql.Date(System.currentTimeMillis()));
		Calendar cierre = cierra(null, horno, 1).getFechaCierre();
		assertTrue(Calendario.mismoDia(Calendario.siguienteLaborable(Calendar.getInstance()), cierre));
		assertEquals(8, cierre.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cierre.get(Calendar.MINUTE));
	}

	@Test
	void reservaPorOrdenDeDisponibilidad() throws Exception {
		Articulo placa = articulo("P-1", "Placa", 50, "Placa", "Teka");
		Articulo campana = articulo("C-1", "Campana", 80, "Campana", "Teka");
		// Se entrega en Madrid: el almacen de servicio es A2
		ejecuta("INSERT INTO Stock VALUES ('S1','H-1','A2',4),('S2','H-1','A1',3),('S3','H-1','A3',5),('S4','C-1','A2',1)");
		// en5 and en20 are the arrival times of the two replenishments, 5 and 20 days from now.
		Calendar en5 = Calendar.getInstance(), en20 = Calendar.getInstance();
		en5.add(Calendar.DATE, 5);
		en20.add(Calendar.DATE, 20);
		ejecuta("INSERT INTO Reposicion VALUES ('R1','P-1','A2',5,?),('R2','P-1','A1',2,?)",
				new Timestamp(en20.getTimeInMillis()), new Timestamp(en5.getTimeInMillis()));
		// Ten ovens meet stock of 4 in A2, 3 in A1 and 5 in A3: A2 gives 4, A3 gives 5 and A1 the
		// remaining 1, with transits from A1 and A3 to A2. Three plates have no stock, so R2,
		// arriving after 5 days, gives its 2 and R1 the last 1. Two hoods find only 1 unit in S4
		// and no replenishment.
		Pedido p = cierra(new Direccion("Gran Via 2", "28004", "Madrid", "Madrid"), horno, 10, placa, 3, campana, 2);
		String l0 = p.getLineas().get(0).getCodigo(), l1 = p.getLineas().get(1).getCodigo();
		// Primero el almacen de servicio, despues los otros de mayor a menor, cada uno con su transito
		assertEquals(List.of("S1|4", "S2|1", "S3|5"),
				filas("SELECT codigoStock, cantidad FROM ReservaStock WHERE codigoLinea=? ORDER BY codigoStock", l0));
		assertEquals(List.of("A1|A2|1", "A3|A2|5"),
				filas("SELECT origen, destino, cantidad FROM TransitoMercancia WHERE codigoLinea=? ORDER BY origen", l0));
		// Las reposiciones por fecha
		assertEquals(List.of("R1|1", "R2|2"),
				filas("SELECT codigoReposicion, cantidad FROM ReservaReposicion WHERE codigoLinea=? ORDER BY codigoReposicion", l1));
		Pedido leido = gbdp.getPedido(p.getCodigo());
		assertEquals(p, leido);
		assertEquals("28004", leido.getDirEntrega().getCp());
		assertTrue(Calendario.mismoDia(laborableTras(Calendario.siguienteLaborable(Calendar.getInstance())),
				leido.getLineas().get(0).getFechaEntregaPrevista()));
		assertTrue(Calendario.mismoDia(laborableTras(en20), leido.getLineas().get(1).getFechaEntregaPrevista()));
		assertNull(leido.getLineas().get(2).getFechaEntregaPrevista());
	}

	@Test
	void leePedidos() throws Exception {
		Pedido pendiente = cierra(null, horno, 1);
		Pedido completado = cierra(null, horno, 2);
		// Setting the reception date on its lines is what makes the second order count as
		// completed.
		ejecuta("UPDATE Linea SET fechaRecepcion = NOW() WHERE codigoPedido = ?", completado.getCodigo());
		// An unknown code gives null rather than throwing.
		assertNull(gbdp.getPedido("P999999-99"));
		assertEquals(codigos(List.of(pendiente, completado)), codigos(gbdp.getPedidos("C1")));
		assertEquals(List.of(pendiente), gbdp.getPedidosPendientes("C1"));
		assertEquals(List.of(completado.getCodigo()), codigos(gbdp.getPedidosCompletados("C1")));
	}

	@Test
	void anulaPedido() throws Exception {
		ejecuta("INSERT INTO Stock VALUES ('S1','H-1','A2',5)");
		Pedido p = cierra(null, horno, 3);
		// StockPrevisto reads 5 − 3 = 2 while the order holds three units, and 5 again once the
		// order is cancelled.
		assertEquals(List.of("2"), filas("SELECT stockPrevisto FROM StockPrevisto"));
		gbdp.anulaPedido(p);
		// The cancelled order keeps the original code, the close date and its lines with article
		// and quantity, while every Linea, stock reservation and transit row for it is removed.
		PedidoAnulado esperado = new PedidoAnulado(p.getCodigo(), p.getFechaCierre(), Calendar.getInstance(), cliente);
		esperado.addLinea(new LineaAnulada(p.getLineas().get(0).getCodigo(), horno, 3));
		assertEquals(esperado, gbdp.getPedidoAnulado(p.getCodigo()));
		assertEquals(List.of(esperado), gbdp.getPedidosAnulados("C1"));
		assertNull(gbdp.getPedido(p.getCodigo()));
		assertEquals(List.of(), filas("SELECT codigo FROM Linea UNION SELECT codigoLinea FROM ReservaStock "
				+ "UNION SELECT codigoLinea FROM TransitoMercancia"));
		assertEquals(List.of("5"), filas("SELECT stockPrevisto FROM StockPrevisto"));
	}

	@Test
	void estadisticaDeVentas() throws Exception {
		// Four dishwashers L1 to L4 share type Lavavajillas; P1 falls in the queried year and P2 a
		// year later.
		for (String c : new String[] { "L1", "L2", "L3", "L4" })
			articulo(c, "Lava " + c, 300, "Lavavajillas", "Bosch");
		ejecuta("INSERT INTO Pedido VALUES ('P1','C1','2012-05-01','c','48005','x','y',0),('P2','C1','2013-05-01','c','48005','x','y',0)");
		// In P1 the dishwashers sell L1 10 + 40 = 50, L2 30, L3 20 and L4 25. With the top 2 asked
		// for, L1 and L2 are listed as name plus code, and L3 and L4 make up the rest, 20 + 25 =
		// 45. H-1 is of another type and P2's 100 lies outside the year, so neither counts.
		String[][] lineas = { { "P1", "L3", "20" }, { "P1", "L1", "10" }, { "P1", "L2", "30" }, { "P1", "L4", "25" },
				{ "P1", "L1", "40" }, { "P1", "H-1", "99" }, { "P2", "L4", "100" } };
		for (int i = 0; i < lineas.length; i++)
			ejecuta("INSERT INTO Linea (codigo, codigoPedido, codigoArticulo, cantidad, precioBase, precioReal) VALUES (?,?,?,?,0,0)",
					"L" + i, lineas[i][0], lineas[i][1], lineas[i][2]);
		assertEquals("[[\"Nombre\",\"Ventas\"],[\"Lava L1 (L1)\",50],[\"Lava L2 (L2)\",30],[\"Resto\",45]]",
				gbdp.getEstadisticaVentasJSON(2012, "Lavavajillas", 2));
	}
}
