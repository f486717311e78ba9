/*
 * Tests the general manager against a database reset to the base zones and warehouses before each
 * test. It covers catalogue lists, searches and paging, article inserts and deletes, customer
 * registration, login and password recovery, and warehouses by postal code. It also covers offer
 * and customer prices and document numbers. Price rules run on both managers through the small
 * functional interfaces, so the two must agree, and raw rows read with filas show what a call left
 * in the tables.
 */
package paw.bd;

import static org.junit.jupiter.api.Assertions.*;
import static paw.BD.*;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import paw.model.Almacen;
import paw.model.Articulo;
import paw.model.Cliente;
import paw.model.Direccion;
import paw.model.ExcepcionDeAplicacion;
import ric.debug.PreconditionException;

class GestorBDTest {
	/**
	 * Two-digit year suffix expected at the end of customer codes; a year ending in 07 gives "7".
	 */
	private static final String ANIO = "" + Calendar.getInstance().get(Calendar.YEAR) % 100;
	private final GestorBD gbd = new GestorBD();
	private final GestorBDPedidos gbdp = new GestorBDPedidos();

	/**
	 * Each interface matches one price method, so method references to GestorBD and
	 * GestorBDPedidos run through the same assertions.
	 */
	interface PrecioOferta { double de(String codigo, int cantidad) throws Exception; }
	interface PrecioLinea { double de(String codigo, int cantidad, String cliente) throws Exception; }

	@BeforeEach
	void vaciaTablas() throws Exception {
		datosBase();
	}

	/**
	 * Names are chosen for word search: only A-1 and A-4 contain both rojo and azul, A-2 contains
	 * only azul and A-3 only rojo.
	 */
	private void catalogo() throws Exception {
		articulo("A-1", "Lavavajillas rojo azul", 300, "Lavavajillas", "Bosch");
		articulo("A-2", "Horno azul", 20, "Horno", "Balay");
		articulo("A-3", "Frigorifico rojo", 500, "Frigorifico", "Bosch");
		articulo("A-4", "Horno rojo y azul", 40, "Horno", "Teka");
	}

	private static List<String> codigos(List<Articulo> articulos) {
		return articulos.stream().map(Articulo::getCodigo).collect(Collectors.toList());
	}

	private static Cliente nuevoCliente(String cp) {
		return new Cliente("-", "12345678Z", "Ana", "Calle Mayor 1", cp, "Bilbao", "ana@correo.es", "Bizkaia", "944000000");
	}

	@Test
	void listasDelCatalogo() throws Exception {
		catalogo();
		// Types and manufacturers come back once each and in alphabetical order, although Horno
		// and one manufacturer appear on two articles.
		assertEquals(List.of("Frigorifico", "Horno", "Lavavajillas"), gbd.getTiposArticulos());
		assertEquals(List.of("Balay", "Bosch", "Teka"), gbd.getFabricantes());
		assertEquals(Set.of("Balay", "Teka"), Set.copyOf(gbd.getFabricantesTipo("Horno")));
		// Un tipo sin articulos, o ninguno, da todos los fabricantes
		assertEquals(3, gbd.getFabricantesTipo("Placa").size());
		assertEquals(3, gbd.getFabricantesTipo(null).size());
	}

	@Test
	void buscaPorPalabrasDelNombre() throws Exception {
		catalogo();
		// Articles with only one of the two words are left out, and A-4 is expected before A-1.
		assertEquals(List.of("A-4", "A-1"), codigos(gbd.getArticulosLike("rojo azul")));
	}

	@Test
	void buscaConCriteriosYPaginas() throws Exception {
		catalogo();
		CriteriosArticulo c = new CriteriosArticulo();
		c.setCodigo("A-");
		c.setTipo("Horno");
		c.setFabricante("Teka");
		c.setPrecio("10-50");
		c.setNombre("rojo");
		// All the criteria apply at once: A-4 is the only article matching code A-, type Horno,
		// that manufacturer, a price of 40 within 10-50 and rojo in its name.
		assertEquals(List.of("A-4"), codigos(gbd.getArticulos(c)));
		c = new CriteriosArticulo();
		c.setOrden("PVP", false);
		// Four articles at three per page make two pages; sorted by PVP descending, page 1 holds
		// 500, 300 and 40, and page siguiente(1) = 2 holds the 20 article.
		Paginador p = gbd.getPaginadorArticulos(c, 3);
		assertEquals(2, p.getNumPaginas());
		assertEquals(List.of("A-3", "A-1", "A-4"), codigos(gbd.getArticulos(c, 1, 3)));
		assertEquals(List.of("A-2"), codigos(gbd.getArticulos(c, p.siguiente(1), 3)));
	}

	@Test
	void criteriosSinCondicionYRangoAbierto() throws Exception {
		catalogo();
		CriteriosArticulo c = new CriteriosArticulo();
		// The values -1 and a blank mean no condition for that field, and "300-" leaves the upper
		// price open while still including 300, so A-1 at 300 and A-3 at 500 remain.
		c.setTipo("-1");
		c.setFabricante(" ");
		c.setNombre("-1");
		c.setPrecio("300-");
		c.setOrden("codigo", true);
		assertEquals(List.of("A-1", "A-3"), codigos(gbd.getArticulos(c)));
		assertEquals(2, gbd.getPaginadorArticulos(c, 10).getNumRegistros());
		// An order column carrying extra SQL is refused by setOrden with PreconditionException.
		assertThrows(PreconditionException.class, () -> c.setOrden("nombre; delete from Articulo", true));
	}

	@Test
	void paginador() {
		// 23 records at 10 per page make 3 pages, and siguiente past the last page or anterior
		// before the first gives 0. Each expected window of adjacent pages runs from the page
		// before to three pages after, cut to the existing pages, and a page beyond the last gives
		// null.
		Paginador p = new Paginador(23, 10);
		assertEquals(3, p.getNumPaginas());
		assertEquals(0, p.siguiente(3));
		assertEquals(2, p.anterior(3));
		assertEquals(0, p.anterior(1));
		assertArrayEquals(new int[] { 1, 2, 3 }, p.adyacentes(2));
		assertNull(p.adyacentes(4));
		Paginador q = new Paginador(120, 10);
		assertArrayEquals(new int[] { 6, 7, 8, 9, 10 }, q.adyacentes(7));
		assertArrayEquals(new int[] { 11, 12 }, q.adyacentes(12));
	}

	@Test
	void leeArticulosYStock() throws Exception {
		catalogo();
		Articulo a = articulo("A-5", "Placa", 90, "Placa", "Teka");
		assertEquals(a, gbd.getArticulo("A-5"));
		assertNull(gbd.getArticulo("A-9"));
		assertEquals(5, gbd.getArticulos().size());
		assertEquals(Set.of("A-1", "A-2", "A-3", "A-4", "A-5"), Set.copyOf(gbd.getIdsArticulos()));
		ejecuta("INSERT INTO Stock VALUES ('S1','A-5','A1',4),('S2','A-5','A2',3),('S3','A-1','A2',1)");
		// Stock adds the rows of every warehouse for the article, 4 + 3 = 7, and an article with
		// no rows gives 0.
		assertEquals(7, gbd.getStockArticulo("A-5"));
		assertEquals(0, gbd.getStockArticulo("A-2"));
	}

	@Test
	void insertaArticuloConCodigoNuevo() throws Exception {
		Articulo a = gbd.insertaArticulo(new Articulo(null, "Lavavajillas X", 300, "Lavavajillas", "Bosch", "x.jpg", "Blanco"));
		// The insert builds the code and writes it back into the returned article, and the number
		// inside it goes 001, 002, 003 across types.
		assertEquals("Bos-001LV", a.getCodigo());
		assertEquals(a, gbd.getArticulo("Bos-001LV"));
		// Otro tipo: sus dos primeras letras en mayusculas
		assertEquals("Te-002SE", gbd.insertaArticulo(new Articulo(null, "S", 9, "Secadora", "Te", null, null)).getCodigo());
		// Tras borrar uno, el numero nuevo no repite el de otro articulo
		gbd.borraArticulo("Bos-001LV", false);
		assertEquals("Te-003SE", gbd.insertaArticulo(new Articulo(null, "S", 9, "Secadora", "Te", null, null)).getCodigo());
	}

	@Test
	void borraArticulo() throws Exception {
		articulo("A-1", "Horno", 100, "Horno", "Teka");
		// Deleting returns the photo name of the removed article, and null once the code no longer
		// exists.
		assertEquals("A-1.jpg", gbd.borraArticulo("A-1", false));
		assertNull(gbd.getArticulo("A-1"));
		assertNull(gbd.borraArticulo("A-1", false));
	}

	@Test
	void registraCliente() throws Exception {
		Cliente c = gbd.insertaCliente(nuevoCliente("48005"), "ana", "secreta");
		// The customer code is the first two digits of the postal code, a counter and the year
		// suffix. The counter is shared across provinces, so the second customer gets 0001. The
		// new user gets the role cliente.
		assertEquals("480000-" + ANIO, c.getCodigo());
		assertEquals(c, gbd.getCliente(c.getCodigo()));
		assertTrue(gbd.comprobarLogin("ana", "secreta"));
		assertEquals(List.of("ana|cliente"), filas("SELECT userName, rol FROM RolesUsuario"));
		assertEquals("280001-" + ANIO, gbd.insertaCliente(nuevoCliente("28005"), "bea", "otra").getCodigo());
		// Tras quitar uno, el numero nuevo no repite el de otro cliente
		ejecuta("DELETE FROM Cliente WHERE codigo = ?", c.getCodigo());
		assertEquals("280002-" + ANIO, gbd.insertaCliente(nuevoCliente("28005"), "eva", "otra").getCodigo());
	}

	@Test
	void editaCliente() throws Exception {
		Cliente c = cliente("C1", "48005");
		c.setDireccion(new Direccion("Gran Via 2", "28004", "Madrid", "Madrid"));
		c.setNombre("Ana Maria");
		// editaCliente reports success, and reading the customer again returns the new address and
		// name.
		assertTrue(gbd.editaCliente(c));
		assertEquals(c, gbd.getCliente("C1"));
	}

	@Test
	void rechazaCodigoPostalSinAlmacenYCambioSinRecuerdo() throws Exception {
		// A postal code that no zone serves is rejected and leaves neither a customer nor a user
		// name behind. An edit to such a code fails and keeps 48005. Changing the password of a
		// user with no recovery record fails and leaves the stored password as it was.
		assertThrows(ExcepcionDeAplicacion.class, () -> gbd.insertaCliente(nuevoCliente("99999"), "ana", "secreta"));
		assertEquals(List.of(), gbd.getClientes());
		assertFalse(gbd.comprobarNombreUsuario("ana"));
		Cliente c = cliente("C1", "48005");
		c.setDireccion(new Direccion("Calle", "99999", "Lejos", "Lejos"));
		assertThrows(ExcepcionDeAplicacion.class, () -> gbd.editaCliente(c));
		assertEquals("48005", gbd.getCliente("C1").getDireccion().getCp());
		ejecuta("INSERT INTO Usuario VALUES ('usuC1','x')");
		assertThrows(ExcepcionDeAplicacion.class, () -> gbd.cambiaContrasenia("usuC1", "nueva"));
		assertEquals(List.of("x"), filas("SELECT password FROM Usuario"));
	}

	@Test
	void buscaClientes() throws Exception {
		Cliente c = cliente("C1", "48005");
		cliente("C2", "28005");
		assertEquals(c, gbd.getCliente("C1"));
		assertEquals(c, gbd.getClienteByCIF("CIFC1"));
		assertEquals(c, gbd.getClienteByUserName("usuC1"));
		assertNull(gbd.getCliente("C9"));
		assertEquals(Set.of("C1", "C2"), Set.copyOf(gbd.getClientes()));
	}

	@Test
	void compruebaLogin() throws Exception {
		gbd.insertaCliente(nuevoCliente("48005"), "ana", "secreta");
		assertFalse(gbd.comprobarLogin("ana", "otra"));
		assertTrue(gbd.comprobarNombreUsuario("ana"));
		assertFalse(gbd.comprobarNombreUsuario("bea"));
		// comprobarContrasenia takes only a password and is expected to be true for the one just
		// stored and false for another.
		assertTrue(gbd.comprobarContrasenia("secreta"));
		assertFalse(gbd.comprobarContrasenia("otra"));
	}

	@Test
	void recuerdaYCambiaContrasenia() throws Exception {
		gbd.insertaCliente(nuevoCliente("48005"), "ana", "secreta");
		gbd.insertaRecuerdoContrasenia("ana", "R1");
		// A recovery token maps to its user name until it is used: changing the password removes
		// it, and borraRecuerdoContrasenia removes one directly.
		assertEquals("ana", gbd.getUserNameDeRecuerdo("R1"));
		gbd.cambiaContrasenia("ana", "nueva");
		assertTrue(gbd.comprobarLogin("ana", "nueva"));
		assertFalse(gbd.comprobarLogin("ana", "secreta"));
		assertNull(gbd.getUserNameDeRecuerdo("R1"));
		gbd.insertaRecuerdoContrasenia("ana", "R2");
		gbd.borraRecuerdoContrasenia("R2");
		assertNull(gbd.getUserNameDeRecuerdo("R2"));
	}

	@Test
	void almacenes() throws Exception {
		// The warehouse read back carries the zone's name, Norte, where its row stores Z1; 48500
		// falls in that zone's range 48000-48999.
		Almacen a1 = new Almacen("A1", "Calle 1", "Bilbao", "48001", "Bizkaia", "Norte", "1", "2");
		assertEquals(a1, gbd.getAlmacen("A1"));
		assertEquals(3, gbd.getAlmacenes().size());
		assertEquals(a1, gbd.getAlmacenDeCP("48500"));
		assertNull(gbd.getAlmacenDeCP("99999"));
	}

	@Test
	void provinciaDeCodigoPostal() throws Exception {
		// The province also comes from the postal range, and a code outside every range gives
		// null.
		assertEquals("Bizkaia", gbd.getProvinciaDeCp("48500"));
		assertNull(gbd.getProvinciaDeCp("99999"));
	}

	@Test
	void precioDeOferta() throws Exception {
		articulo("A-1", "Horno", 200, "Horno", "Teka");
		articulo("A-2", "Placa", 10, "Placa", "Teka");
		ejecuta("INSERT INTO Oferta VALUES ('A-1', 15)");
		ejecuta("INSERT INTO Oferta3x2 VALUES ('A-2', 3, 2)");
		// Two units at 200 with an offer of 15 give 400 × 0.85 = 340. With 3x2 on A-2 at 10, 7
		// units make two groups of three paid as two each plus one single unit, 2 × 2 + 1 = 5 paid
		// units, so 50.
		for (PrecioOferta p : List.<PrecioOferta>of(gbd::getPrecioOferta, gbdp::getPrecioOferta)) {
			assertEquals(340, p.de("A-1", 2), 0.001);
			assertEquals(50, p.de("A-2", 7), 0.001);
		}
	}

	@Test
	void precioDeLineaDeCliente() throws Exception {
		articulo("A-1", "Horno", 100, "Horno", "Teka");
		int anio = Calendar.getInstance().get(Calendar.YEAR);
		// All four preferred customers have value 10; C2 and C3 both go from 1000 last year to
		// 1200 this year, while C4 has only this year. The test expects 10% off, 180 instead of
		// 200, for C1, whose third column is NULL, and for C2, whose third value is 10. It expects
		// no discount for C3 with 20, for C4, or for C9, which is not preferred.
		ejecuta("INSERT INTO ClientePreferente VALUES ('C1',10,NULL),('C2',10,10),('C3',10,20),('C4',10,10)");
		ejecuta("INSERT INTO Facturacion VALUES (?,'C2',1000),(?,'C2',1200),(?,'C3',1000),(?,'C3',1200),(?,'C4',1200)",
				anio - 1, anio, anio - 1, anio, anio);
		List<PrecioLinea> gestores = List.of(gbd::getPrecioLineaCliente, gbdp::getPrecioLineaCliente);
		for (PrecioLinea p : gestores) {
			assertEquals(180, p.de("A-1", 2, "C1"), 0.001);
			assertEquals(180, p.de("A-1", 2, "C2"), 0.001);
			assertEquals(200, p.de("A-1", 2, "C3"), 0.001);
			assertEquals(200, p.de("A-1", 2, "C4"), 0.001);
			assertEquals(200, p.de("A-1", 2, "C9"), 0.001);
		}
		ejecuta("INSERT INTO Oferta VALUES ('A-1', 15)");
		// With an offer of 15, C1's expected 170 is 200 × 0.85, so the preferred 10 is not applied
		// on top of it, which would give 153.
		for (PrecioLinea p : gestores)
			assertEquals(170, p.de("A-1", 2, "C1"), 0.001);
	}

	@Test
	void numerosDeDocumento() throws Exception {
		// Numbers are six zero-padded digits counted per year: the second request in a year gets
		// 000001, and another year starts again at 000000.
		assertEquals("000000", gbd.getNumeroDoc(2030));
		assertEquals("000001", gbd.getNumeroDoc(2030));
		assertEquals("000000", gbd.getNumeroDoc(2031));
	}
}
