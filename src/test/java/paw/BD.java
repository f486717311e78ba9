/*
 * Seeds and reads the test database through plain JDBC. datosBase clears every listed table and
 * loads the zones, warehouses and postal ranges the tests rely on. articulo and cliente each
 * insert one row and return the matching model object for equality checks. ejecuta and filas run
 * any statement with positional values, each call opening and closing its own connection.
 */
package paw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import paw.bd.ConnectionManager;
import paw.model.Articulo;
import paw.model.Cliente;

/**
 * Filas de prueba de los tests en la base de datos que arranca db/start.sh.
 */
public class BD {
	/**
	 * datosBase deletes these tables in this order; a table missing from the list keeps its rows
	 * from one test to the next.
	 */
	private static final String[] TABLAS = { "Articulo", "Cliente", "Usuario", "RolesUsuario",
			"RecuerdoContrasenia", "Zona", "Almacen", "CodigoPostal", "Festivo", "Oferta", "Oferta3x2",
			"ClientePreferente", "Facturacion", "NumDoc", "Stock", "ReservaStock", "Reposicion",
			"ReservaReposicion", "TransitoMercancia", "PedidoEnRealizacion", "LineaEnRealizacion", "Pedido",
			"Linea", "PedidoAnulado", "LineaAnulada" };

	public static void ejecuta(String sql, Object... valores) throws SQLException {
		// Values bind to the placeholders in order, the first to parameter 1; try-with-resources
		// closes the statement and connection even when the update throws.
		try (Connection c = ConnectionManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			ps.executeUpdate();
		}
	}

	/** Cada fila, con sus columnas unidas por '|'. */
	public static List<String> filas(String sql, Object... valores) throws SQLException {
		List<String> filas = new ArrayList<>();
		try (Connection c = ConnectionManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// The first column seeds the builder, so it must not be NULL, while a later NULL
				// column prints as null; a row with S1 and 2 becomes "S1|2".
				StringBuilder fila = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					fila.append('|').append(rs.getString(i));
				filas.add(fila.toString());
			}
		}
		return filas;
	}

	/** Vacia todas las tablas y guarda tres zonas, cada una con su almacen y sus codigos postales. */
	public static void datosBase() throws SQLException {
		for (String tabla : TABLAS)
			ejecuta("DELETE FROM " + tabla);
		ejecuta("INSERT INTO Zona VALUES ('Z1','Norte'),('Z2','Centro'),('Z3','Sur')");
		// Each warehouse belongs to the zone of the same number, and each postal range below maps
		// to that zone, so a code such as 48500 is served by A1 and one such as 99999 by none.
		ejecuta("INSERT INTO Almacen VALUES ('A1','Calle 1','Bilbao','48001','Bizkaia','Z1','1','2'),"
				+ "('A2','Calle 2','Madrid','28001','Madrid','Z2','3','4'),('A3','Calle 3','Sevilla','41001','Sevilla','Z3','5','6')");
		ejecuta("INSERT INTO CodigoPostal VALUES ('48000','48999','Bizkaia','Z1'),('28000','28999','Madrid','Z2'),"
				+ "('41000','41999','Sevilla','Z3')");
	}

	public static Articulo articulo(String codigo, String nombre, double pvp, String tipo, String fabricante)
			throws SQLException {
		// The photo is the code plus ".jpg" and the description stays NULL, so the returned object
		// can be compared with the article read back.
		ejecuta("INSERT INTO Articulo VALUES (?,?,?,?,?,?,NULL)", codigo, nombre, pvp, tipo, fabricante, codigo + ".jpg");
		return new Articulo(codigo, nombre, pvp, tipo, fabricante, codigo + ".jpg", null);
	}

	public static Cliente cliente(String codigo, String cp) throws SQLException {
		// The CIF is "CIF" plus the code, and the last column holds the user name "usu" plus the
		// code, which the returned Cliente does not carry.
		ejecuta("INSERT INTO Cliente VALUES (?,?,'Ana','Calle Mayor 1',?,'Bilbao','ana@correo.es','Bizkaia',NULL,?)",
				codigo, "CIF" + codigo, cp, "usu" + codigo);
		return new Cliente(codigo, "CIF" + codigo, "Ana", "Calle Mayor 1", cp, "Bilbao", "ana@correo.es", "Bizkaia", null);
	}
}
