/*
 * Reads and writes a shop's articles, clients, warehouses, users, password reminders, prices and
 * document numbers through MySQL-style SQL. Most public methods borrow a Connection from
 * ConnectionManager, or a Statement through getStatement. They run their queries, hand the
 * connection or statement back in a finally block, and wrap any SQLException in
 * ExcepcionDeAplicacion. Package-private overloads that take a Connection run the same lookups on
 * a caller's connection, so a write can validate data and generate ids inside its own transaction.
 * Writes turn autocommit off, commit at the end and roll back on SQLException. Inserts that derive
 * a new code from the current maximum lock the tables first. Line prices are built in a chain:
 * getPrecioUnitarioOferta feeds getPrecioOferta, which feeds getPrecioLineaCliente.
 */
package paw.bd;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import paw.debug.Debug;
import paw.model.Almacen;
import paw.model.Articulo;
import paw.model.Cliente;
import paw.model.ExcepcionDeAplicacion;
import paw.util.UtilesString;

/**
 * Clase que se encarga de acceder a la base de datos utilizando un pool de
 * conexiones. Implementa los métodos de consulta relacionados con artículos y clientes.
 *
 */
public class GestorBD {

    /**
     * @ensures getFabricantesTipo(tipoArticulo) == fabricantes distintos de la base
     * de datos (o los de un tipoArticulo en caso de estar indicado por 
     * parámetro).
     * La lista devuelta está inicializada aunque no contenga nada
     */
    public List<String> getFabricantesTipo(String tipoArticulo) throws ExcepcionDeAplicacion {
        List<String> result = new ArrayList<String>();
        Connection conexion = null;
        try {
            // recupera los fabricantes de la bd
            conexion = ConnectionManager.getConnection();
            ResultSet resultados;
            PreparedStatement ps = null;
            String sqlTodos = "SELECT distinct(fabricante) FROM articulo";
            // A null or empty tipo selects every distinct manufacturer. Any other value binds it
            // as the single parameter of the filtered query.
            if (tipoArticulo == null || tipoArticulo.isEmpty()) {
                ps = conexion.prepareStatement(sqlTodos);
                
            }else{
                ps = conexion.prepareStatement("SELECT distinct(fabricante) FROM articulo a where tipo = ?");
                ps.setString(1, tipoArticulo);
            }
            // When a tipo is given but no article has it, this first query returns no rows, and
            // the branch below falls back to the unfiltered list.
            resultados = ps.executeQuery();
            // The first next() has already moved to row one, so the else branch uses do-while to
            // keep that row. If the filtered query is empty, it is closed and replaced by the
            // query for all manufacturers. An unknown tipo therefore yields every manufacturer,
            // not an empty list. The list comes back empty only when the articulo table itself has
            // no rows. No ORDER BY is used, so the order is whatever the database returns.
            if (!resultados.next()) {// si no hay ninguno los paso todos
                resultados.close();
                ps.close();
                ps = conexion.prepareStatement(sqlTodos);
                resultados = ps.executeQuery();
                while (resultados.next()) {
                    result.add(resultados.getString(1));
                }
            } else {
                do {
                    result.add(resultados.getString(1));
                } while (resultados.next());
            }

            resultados.close();
            ps.close();

        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            // Runs on success and on failure, so the pooled connection is handed back in both
            // cases. A failure while returning it is only printed, and the caller still receives
            // the list.
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * @require codigoArt != null
     * @ensures getStockArticulo(codigoArt) == stock de ese artículo
     */
    public int getStockArticulo(String codigoArt) throws ExcepcionDeAplicacion {
        Debug.prec(codigoArt, "Parametro codigoArt no puede ser nulo");
        // GROUP BY codigoArticulo gives at most one row, summing cantidad over every stock row of
        // that article. For example, rows with 3 and 5 give 8. An unknown code gives no row at
        // all, so stock stays at its initial 0.
        String sqlStock = "SELECT sum(cantidad) FROM stock where codigoArticulo = ? group by codigoArticulo";
        int stock = 0;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            PreparedStatement ps = conexion.prepareStatement(sqlStock);
            ps.setString(1, codigoArt);
            ResultSet resultados = ps.executeQuery();
            if (resultados.next()) {
                // getInt turns a SQL NULL into 0, so a sum over NULL quantities also reads as 0.
                stock = resultados.getInt(1);
            }

            resultados.close();

        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return stock;
    }

    /**
     * @require parteNombre != null
     * @ensures getArticulos(parteNombre) == artículos cuyo nombre contiene
     * parteNombre
     */
    public List<Articulo> getArticulosLike(String parteNombre) throws ExcepcionDeAplicacion {
        Debug.prec((parteNombre != null), "Parametro parteNombre no puede ser nulo");
        // Splits the search text on spaces and drops empty tokens. For example, "  lava  seca "
        // becomes ["lava", "seca"].
        ArrayList<String> pals = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(parteNombre, " ");
        while (st.hasMoreElements()) {
            pals.add(st.nextToken());
        }
        String where = "";
        // Adds one "nombre like ?" per word, joined by "and", so an article must contain every
        // word. For two words this gives "nombre like ? and nombre like ? ".
        for (int i = 0; i < pals.size(); i++) {
            where += "nombre like ? ";
            if (i != pals.size() - 1) {
                where += "and ";
            }
        }
        String query = "select * from articulo ";
        // When the input is empty or only spaces, no WHERE is added and every article is returned,
        // ordered by name.
        if (pals.size() > 0) {
            query += "where " + where + " ";
        }
        query += "order by nombre";
        List<Articulo> articulos = new ArrayList<Articulo>();
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();

            PreparedStatement ps = conexion.prepareStatement(query);
            for (int i = 0; i < pals.size(); i++) {
                // Parameters are 1-based, so word i binds to placeholder i+1. Each word is
                // upper-cased and wrapped in % so it matches anywhere in the name. For example,
                // "lava" binds as "%LAVA%".
                ps.setString(i + 1, "%" + pals.get(i).toUpperCase() + "%");
            }
            ResultSet arts = ps.executeQuery();

            while (arts.next()) {
                // Copies the seven article columns by name into an Articulo, keeping the name
                // order set by the query's ORDER BY.
                String codigo = arts.getString("codigo");
                String nombre = arts.getString("nombre");
                double pvp = arts.getDouble("PVP");
                String tipo = arts.getString("tipo");
                String fabricante = arts.getString("fabricante");
                String foto = arts.getString("foto");
                String descripcion = arts.getString("descripcion");
                Articulo art = new Articulo(codigo, nombre, pvp, tipo,
                        fabricante, foto, descripcion);
                articulos.add(art);
            }
            // A SQLException at any point is wrapped in ExcepcionDeAplicacion. The finally block
            // below still returns the connection.
            arts.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return articulos;
    }

    /**
     * Borra el articulo de código <tt>codigoArticulo</tt> de la base de datos.
     * Devuelve el nombre de la foto del articulo, o null si no existe.
     * @require codigoArticulo != null
     * @ensures getArticulo(codigoArticulo) == null
     */
    public String borraArticulo(String codigoArticulo, boolean stock) throws ExcepcionDeAplicacion {
        Debug.prec(codigoArticulo, "Me has enviado un articulo nulo");
        Connection conexion = null;

        try {
            conexion = ConnectionManager.getConnection();
            // The delete runs in its own transaction on this connection, so it can be rolled back
            // if the statement fails.
            conexion.setAutoCommit(false);
            // The article is read first, through the public getArticulo, which borrows a second
            // pooled connection. This captures its photo name before the row disappears.
            Articulo art = getArticulo(codigoArticulo);
            PreparedStatement ps = conexion.prepareStatement(
                    "DELETE FROM ARTICULO WHERE codigo = ?");
            ps.setString(1, codigoArticulo);
            // Deleting a code that does not exist affects zero rows and raises no error. The
            // commit still happens and the method returns null, because art was null.
            ps.executeUpdate();
            ps.close();
            conexion.commit();
            // Returns the photo file name so the caller can remove the file. It returns null when
            // the article did not exist.
            return art == null ? null : art.getFoto();
        } catch (SQLException e) {
            // Undoes the uncommitted delete when any step fails. A failure of the rollback itself
            // is only logged, so the original SQLException is the one wrapped and thrown.
            try {
                if (conexion != null) {
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Devuelve el resumen de un tipo
     */
    private String getResumenTipo(String tipo) {
        // Maps each known appliance type, ignoring case, to a fixed two-letter code. getIdArticulo
        // appends this code to the end of every generated article id.
        if (tipo.equalsIgnoreCase("Lavavajillas")) {
            return "LV";
        } else {
            if (tipo.equalsIgnoreCase("Frigorifico")) {
                return "FO";
            }
            if (tipo.equalsIgnoreCase("Microondas")) {
                return "MO";
            }
            if (tipo.equalsIgnoreCase("Horno")) {
                return "HO";
            }
            if (tipo.equalsIgnoreCase("Placa")) {
                return "PA";
            }
            if (tipo.equalsIgnoreCase("Aspirador")) {
                return "AR";
            }
            if (tipo.equalsIgnoreCase("Lavadora")) {
                return "LD";
            }
            if (tipo.equalsIgnoreCase("Campana")) {
                return "CA";
            }
            if (tipo.equalsIgnoreCase("Cocina")) {
                return "CN";
            } else {
                // Fallback for any type not listed above: the first two characters, upper-cased.
                // For example, "Secadora" gives "SE", and a one-character type such as "x" gives
                // "X".
                String aux = tipo.toUpperCase();
                return aux.substring(0, (aux.length() > 1) ? 2 : aux.length());
            }
        }
    }


    /**
     * Devuelve el id con el que sera guardado el articulo
     */
    private String getIdArticulo(
            Connection conexion, Articulo art)
            throws SQLException, ExcepcionDeAplicacion {
        // The manufacturer prefix keeps at most three characters, followed by a dash. For example,
        // "Bosch" gives "Bos-", and "LG" gives "LG-" because it is shorter than three.
        String fab = art.getFabricante();
        fab = fab.substring(0, fab.length() > 2 ? 3 : fab.length()) + '-';

        int val = 0;
        Statement st = conexion.createStatement();
        // Takes the text after the last '-' of each code and casts its leading digits to an
        // unsigned number. It adds 1 to the largest of these. For example, "Bos-041LV" contributes
        // 41, so val becomes 42. On an empty table, ifnull turns the missing max into 0, so val is
        // 1.
        ResultSet rs = st.executeQuery("select ifnull(max(cast(substring_index(codigo, '-', -1) as unsigned)), 0) + 1 from articulo");
        if (rs.next()) {
            val = rs.getInt(1);
        }
        rs.close();
        st.close();
        String id;
        // Pads the number to three digits. For example, 7 gives "007" and 42 gives "042". Values
        // of 100 and above, including 1000 and beyond, are used as they are.
        if (val < 10) {
            id = fab + "00" + val;
        } else {
            if (val < 100) {
                id = fab + "0" + val;
            } else {
                id = fab + val;
            }
        }

        // Completes the id with the type code. For example, "Bos-" + "042" + "LV" for a
        // Lavavajillas gives "Bos-042LV".
        return id + getResumenTipo(art.getTipo());
    }

    /**
     * Inserta el articulo a la base de datos y devuelve dicho articulo PERO con
     * el id sustiruido por uno adecuado.
     * @require art != null
     * @ensures getArticulo(art.getCodigo()) == art
     */
    public Articulo insertaArticulo(Articulo art)
            throws ExcepcionDeAplicacion {
        Debug.prec(art, "Me has enviado un articulo nulo");
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            // Turns off autocommit so the id query and the insert commit together.
            conexion.setAutoCommit(false);
            Statement st = conexion.createStatement();
            // The write lock keeps other sessions from inserting between reading the maximum
            // number in getIdArticulo and inserting the new row. Without it, two inserts could
            // compute the same id.
            st.executeUpdate("lock tables Articulo WRITE");

            // Mutates the caller's Articulo: its codigo is replaced by the generated id, and the
            // same object is returned.
            String id = getIdArticulo(conexion, art);
            art.setCodigo(id);
            PreparedStatement ps = conexion.prepareStatement(
                    "INSERT INTO ARTICULO VALUES (?,?,?,?,?,?,?)");
            ps.setString(1, id);
            ps.setString(2, art.getNombre());
            ps.setDouble(3, art.getPvp());
            ps.setString(4, art.getTipo());
            ps.setString(5, art.getFabricante());
            ps.setString(6, art.getFoto());
            ps.setString(7, art.getDescripcion());
            ps.executeUpdate();
            ps.close();
            // The tables are unlocked before the commit. The finally block below issues the unlock
            // again, which has no effect when no lock is held.
            st.executeUpdate("unlock tables");
            st.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    // On failure, the insert is rolled back and the lock released. Errors during
                    // this cleanup are logged so that the original exception is the one wrapped.
                    conexion.rollback();
                    Statement st = conexion.createStatement();
                    st.executeUpdate("unlock tables");
                    st.close();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    // Unlocks again in every outcome before the connection goes back to the pool,
                    // so a pooled connection is not handed on while holding table locks.
                    Statement st = conexion.createStatement();
                    st.executeUpdate("unlock tables");
                    st.close();
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return art;
    }

    /**
     * @require cliente != null
     * @ensures getCliente(cliente.getCodigo()) == cliente
     */
    public boolean editaCliente(Cliente cliente)
            throws ExcepcionDeAplicacion {
        Debug.prec(cliente,
                "Me has enviado un cliente nulo");
        Connection conexion = null;
        int retorno = 0;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);
            // Checks the client's postal code on the same connection. A code for which no
            // warehouse zone is found is rejected before any row is touched.
            Almacen almacen = getAlmacenDeCP(conexion,
                    cliente.getDireccion().getCp());
            if (almacen == null) {// por si no es valido
                // This exception is not a SQLException, so the rollback block is skipped. Nothing
                // has been written yet at this point. The finally block still returns the
                // connection.
                throw new ExcepcionDeAplicacion("El cÃ³digo postal del cliente no es vÃ¡lido");
            }
            PreparedStatement ps = conexion.prepareStatement(
                    "UPDATE CLIENTE SET cif=?,nombre=?,calle=?,cp=?,ciudad=?,email=?,provincia=?,tfno=? WHERE codigo=?");
            // Placeholder 9 is the WHERE codigo. Placeholders 1 to 8 follow the SET list in order,
            // and the client's own code is never changed.
            ps.setString(9, cliente.getCodigo());
            ps.setString(1, cliente.getCif());
            ps.setString(2, cliente.getNombre());
            ps.setString(3, cliente.getDireccion().getCalle());
            ps.setString(4, cliente.getDireccion().getCp());
            ps.setString(5, cliente.getDireccion().getCiudad());
            ps.setString(6, cliente.getEmail());
            ps.setString(7, cliente.getDireccion().getProvincia());
            ps.setString(8, cliente.getTfno());
            // executeUpdate returns the number of matched rows. An unknown codigo gives 0, and the
            // method then returns false instead of throwing.
            retorno = ps.executeUpdate();
            ps.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return retorno != 0;
    }

    /**
     *
     * @param userName
     * @param password
     * @require userName != null
     * @ensures password al nombre de usuario userName
     */
    public void cambiaContrasenia(String userName, String password)
            throws ExcepcionDeAplicacion {
        // A null password fails this precondition before any connection is taken.
        Debug.prec(userName, "Me has enviado un userName nulo");
        Debug.prec(password, "Me has enviado un password nulo");
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);
            // Deleting the user's pending reminder rows both uses up the reminder and proves that
            // one existed. The password is changed only in the same transaction as that delete.
            String query = "delete from RecuerdoContrasenia where userName =?";
            PreparedStatement ps = conexion.prepareStatement(query);
            ps.setString(1, userName);
            int rows = ps.executeUpdate();

            ps.close();

            // No reminder row means there is no request to honour. The method throws before the
            // update, and nothing was deleted, so the skipped rollback loses nothing.
            if (rows == 0) {
                throw new ExcepcionDeAplicacion("El proceso de cambio ha caducado. Vuelva a solicitar un recordatorio de contraseÃ±a.");
            }
            String query2 = "update Usuario set password = ? where userName =?";
            ps = conexion.prepareStatement(query2);
            ps.setString(2, userName);
            // Stores the hash computed by UtilesString.codificaContrasenia with "SHA", never the
            // plain text. comprobarLogin and insertaCliente hash with the same algorithm, so the
            // stored values stay comparable.
            ps.setString(1, UtilesString.codificaContrasenia(password, "SHA"));
            ps.executeUpdate();
            ps.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * @param userName
     * @param codigo
     * @require userName != null && codigo != null
     * @ensures insertado un nuevo recuerdo de contrasenia para el usuario con
     * userName userName con el codigo código
     */
    public void insertaRecuerdoContrasenia(String userName, String codigo) //y fecha actual
            throws ExcepcionDeAplicacion {
        Debug.prec(userName, "Me has enviado un userName nulo");
        Debug.prec(codigo, "Me has enviado un codigo nulo");
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);
            // The positional insert stores userName, codigo and the database server's current time
            // from now(), in table column order.
            String query = "insert into RecuerdoContrasenia values(?,?, now())";
            PreparedStatement ps = conexion.prepareStatement(query);
            ps.setString(1, userName);
            ps.setString(2, codigo);
            ps.executeUpdate();
            ps.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * @param codigo
     * @require codigo != null
     * @ensures borrado el recuerdo de contrasenia que tiene como codigo de
     * recuerdo codigo
     */
    public void borraRecuerdoContrasenia(String codigo)
            throws ExcepcionDeAplicacion {
        Debug.prec(codigo,
                "Me has enviado un password nulo");
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);
            // Removes a reminder by its code. An unknown code deletes nothing, and the method
            // neither signals it nor fails.
            String query = "delete from RecuerdoContrasenia where codigo=?";
            PreparedStatement ps = conexion.prepareStatement(query);
            ps.setString(1, codigo);
            ps.executeUpdate();
            ps.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * @require codigo != null
     * @ensures el nombre de usuario asociado al recuerdo de contrasenia con
     * codigo codigo
     */
    public String getUserNameDeRecuerdo(String codigo)
            throws ExcepcionDeAplicacion {
        Debug.prec(codigo, "Me has enviado un codigo nulo");
        Connection conexion = null;
        String userName = null;
        try {
            conexion = ConnectionManager.getConnection();
            // Returns the user name of the first row whose reminder code matches. It returns null
            // when the code is unknown.
            String query = "Select username from RecuerdoContrasenia where codigo=?";
            PreparedStatement stmt = conexion.prepareStatement(query);
            stmt.setString(1, codigo);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                userName = rs.getString(1);
            }
            stmt.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return userName;
    }

    /**
     *
     * @require userName != null && password != null
     * @ensures se devuelve true si existe un usuario con ese nombre y ese
     * password en la base de datos, falso en caso contrario
     */
    public boolean comprobarLogin(String userName, String password)
            throws ExcepcionDeAplicacion {
        Debug.prec(userName, "Me has enviado un userName nulo");
        Debug.prec(password,
                "Me has enviado un password nulo");
        Connection conexion = null;
        boolean hay = false;
        try {
            conexion = ConnectionManager.getConnection();
            // The password is hashed the same way it was stored, so the query compares hash to
            // hash. It returns true only if a row has both this user name and this hash.
            String passwordCodificada = UtilesString.codificaContrasenia(
                    password, "SHA");
            String query = "Select 1 from usuario where username=? and password=?";
            PreparedStatement stmt = conexion.prepareStatement(query);
            stmt.setString(1, userName);
            stmt.setString(2, passwordCodificada);
            // Only whether a row exists matters. The selected constant 1 is never read.
            hay = stmt.executeQuery().next();
            stmt.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hay;
    }

    /**
     *
     * @require userName != null
     * @ensures se devuelve true si existe un usuario con ese nombre en el base
     * de datos, falso en caso contrario
     */
    public boolean comprobarNombreUsuario(String userName)
            throws ExcepcionDeAplicacion {
        Debug.prec(userName, "Me has enviado un userName nulo");
        Connection conexion = null;
        boolean hay = false;
        try {
            conexion = ConnectionManager.getConnection();
            String query = "Select 1 from usuario where username=?";
            PreparedStatement stmt = conexion.prepareStatement(query);
            stmt.setString(1, userName);
            ResultSet rs = stmt.executeQuery();
            // true when at least one usuario row has this user name.
            hay = rs.next();
            stmt.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hay;
    }

    /**
     *
     * @require password != null
     * @ensures se devuelve true si existe un usuario con ese password en el base
     * de datos, falso en caso contrario
     */
    public boolean comprobarContrasenia(String password)
            throws ExcepcionDeAplicacion {
        Debug.prec(password, "Me has enviado un password nulo");
        Connection conexion = null;
        boolean hay = false;
        try {
            conexion = ConnectionManager.getConnection();
            // Matches only on the hash, not on any user name. The result is true if any user at
            // all has this password.
            String passwordCodificada = UtilesString.codificaContrasenia(
                    password, "SHA");
            String query = "Select 1 from usuario where password=?";
            PreparedStatement stmt = conexion.prepareStatement(query);
            stmt.setString(1, passwordCodificada);
            ResultSet rs = stmt.executeQuery();
            hay = rs.next();
            stmt.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hay;
    }

    /**
     * Devuelve el id con el que sera guardado el cliente
     */
    private String getIdCliente(Connection conexion, String cp)
            throws SQLException, ExcepcionDeAplicacion {
        // Rejects a postal code for which no warehouse zone is found. This uses the caller's
        // connection and therefore its table locks.
        Almacen almacen = getAlmacenDeCP(conexion, cp);
        if (almacen == null) {// por si no es valido
            throw new ExcepcionDeAplicacion("El cÃ³digo postal del cliente no es vÃ¡lido");
        }
        // The first two characters of the postal code become the id prefix. For example, "28005"
        // gives "28". A code shorter than two characters makes substring throw
        // StringIndexOutOfBoundsException.
        String prefijo = cp.substring(0, 2);

        int val = 0;
        Statement st = conexion.createStatement();
        // Takes the part of each client code before the first '-', drops its first two characters
        // (SQL substring counts from 1), and casts the rest to a number. It adds 1 to the largest.
        // For example, "280041-xx" contributes 41, giving 42. Unlike the article query, +1 sits
        // inside ifnull, so an empty table gives 0, not 1.
        ResultSet rs = st.executeQuery("select ifnull(max(cast(substring(substring_index(codigo, '-', 1), 3) as unsigned)) + 1, 0) from cliente");
        if (rs.next()) {
            val = rs.getInt(1);
        }
        rs.close();
        st.close();

        String id;
        // Pads to four digits. For example, 0 gives "0000", 42 gives "0042" and 999 gives "0999".
        // Values of 1000 and above are used as they are.
        if (val < 10) {
            id = prefijo + "000" + val;
        } else {
            if (val < 100) {
                id = prefijo + "00" + val;
            } else {
                if (val < 1000) {
                    id = prefijo + "0" + val;
                } else {
                    id = prefijo + val;
                }
            }
        }
        // Date.getYear returns the year minus 1900, so % 100 keeps its last two digits. No padding
        // is applied, so a remainder under 10 gives a single digit, for example 105 % 100 = 5.
        Date hoy = new Date();
        return id + "-" + ((hoy.getYear() % 100));
    }

    /**
     * @require cliente != null
     * @ensures getCliente(cliente.getCodigo()) == cliente
     */
    public Cliente insertaCliente(
            Cliente cliente, String userName, String password)
            throws ExcepcionDeAplicacion {
        Debug.prec(cliente,
                "Me has enviado un cliente nulo");
        Debug.prec(userName, "Me has enviado un userName nulo");
        Debug.prec(password, "Me has enviado un password nulo");
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);
            Statement st = conexion.createStatement();
            // Under LOCK TABLES, a session may only use the tables it has locked. So besides the
            // three tables written here, the tables read by getAlmacenDeCP through getIdCliente
            // (almacen, codigoPostal, Zona) are read-locked as well.
            st.executeUpdate("lock tables Cliente WRITE, "
                    + "Usuario WRITE, "
                    + "RolesUsuario WRITE, "
                    + "almacen READ, "
                    + "codigoPostal READ, "
                    + "Zona READ");
            // Generates the new client code while the locks are held, so no other insert can reuse
            // the same maximum. The code is also written into the caller's Cliente, which is
            // returned.
            String id = getIdCliente(conexion,
                    cliente.getDireccion().getCp());
            cliente.setCodigo(id);
            PreparedStatement psUsuario = conexion.prepareStatement(
                    "INSERT INTO Usuario VALUES (?,?)");
            psUsuario.setString(1, userName);
            // The stored password is the SHA hash, matching what comprobarLogin compares against.
            psUsuario.setString(2, UtilesString.codificaContrasenia(
                    password, "SHA"));
            PreparedStatement psRol = conexion.prepareStatement(
                    "INSERT INTO RolesUsuario VALUES (?,'cliente')");
            psRol.setString(1, userName);
            PreparedStatement ps = conexion.prepareStatement(
                    "INSERT INTO CLIENTE VALUES (?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, id);
            ps.setString(2, cliente.getCif());
            ps.setString(3, cliente.getNombre());
            ps.setString(4, cliente.getDireccion().getCalle());
            ps.setString(5, cliente.getDireccion().getCp());
            ps.setString(6, cliente.getDireccion().getCiudad());
            ps.setString(7, cliente.getEmail());
            ps.setString(8, cliente.getDireccion().getProvincia());
            ps.setString(9, cliente.getTfno());
            ps.setString(10, userName);
            // The statements run in this order, so the usuario row exists before the role row and
            // the client row that both carry this userName. All three share the same transaction.
            psUsuario.executeUpdate();
            psRol.executeUpdate();
            ps.executeUpdate();
            psUsuario.close();
            psRol.close();
            ps.close();
            // The lock is released before the commit. If anything fails, the finally block below
            // releases it instead.
            st.executeUpdate("unlock tables");
            st.close();
            conexion.commit();
        } catch (SQLException e) {
            try {
                if (conexion != null) {
                    // Only the rollback happens here. Unlocking is left to the finally block,
                    // which also covers an ExcepcionDeAplicacion thrown by getIdCliente for an
                    // invalid postal code.
                    conexion.rollback();
                }
            } catch (SQLException e2) {
                Debug.severe(GestorBD.class.getName(), null, e2);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    // Releases the table locks in every outcome before the connection goes back to
                    // the pool.
                    Statement st = conexion.createStatement();
                    st.executeUpdate("unlock tables");
                    st.close();
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cliente;
    }

    /**
     *
     * @require codigo != null
     * @ensures Cliente con ese codigo
     */
    Cliente getCliente(Connection conexion, String codigo)
            throws SQLException {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        // Looks up by primary code on the caller's connection. The public getCliente(String) wraps
        // this overload with its own pooled connection.
        return getClienteByAlgo(conexion, "codigo", codigo);
    }

    /**
     *
     * @require cif != null
     * @ensures Cliente con ese cif
     */
    Cliente getClienteByCIF(Connection conexion, String cif)
            throws SQLException {
        Debug.prec(cif, "Me has enviado un CIF nulo");
        return getClienteByAlgo(conexion, "CIF", cif);
    }

    /**
     *
     * @require userName != null
     * @ensures Cliente con ese userName
     */
    Cliente getClienteByUserName(Connection conexion, String userName)
            throws SQLException {
        Debug.prec(userName, "Me has enviado un CIF nulo");
        return getClienteByAlgo(conexion, "userName", userName);
    }

    /**
     *
     * @require campo != null
     * @ensures Cliente con esos datos
     */
    private Cliente getClienteByAlgo(Connection conexion, String campo, String algo)
            throws SQLException {
        Cliente cliente = null;
        ResultSet rs;
        // campo is concatenated into the SQL text, not bound as a parameter. The three callers
        // pass only the fixed column names codigo, CIF and userName, while the searched value
        // itself is bound.
        PreparedStatement ps = conexion.prepareStatement("SELECT codigo, CIF, nombre, calle, CP, "
                + "ciudad, email, provincia, tfno FROM Cliente WHERE " + campo + " = ?");
        ps.setString(1, algo);
        rs = ps.executeQuery();
        // Only the first matching row is used. When no row matches, the method returns null.
        if (rs.next()) {
            String codigo = rs.getString("codigo");
            String cif = rs.getString("CIF");
            String nombre = rs.getString("nombre");
            String calle = rs.getString("calle");
            String cp = rs.getString("CP");
            String ciudad = rs.getString("ciudad");
            String email = rs.getString("email");
            String provincia = rs.getString("provincia");
            String tfno = rs.getString("tfno");
            cliente = new Cliente(codigo, cif, nombre, calle, cp, ciudad,
                    email, provincia, tfno);
        }
        rs.close();
        ps.close();
        return cliente;
    }

    /**
     *
     * @require codigo != null
     * @ensures Cliente con ese codigo
     */
    public Cliente getCliente(String codigo)
            throws ExcepcionDeAplicacion {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        Cliente cliente = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            // Reuses the connection-taking overload, so the lookup logic lives in one place.
            cliente = getCliente(conexion, codigo);

        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cliente;
    }

    /**
     *
     * @require cif != null
     * @ensures Cliente con ese cif
     */
    public Cliente getClienteByCIF(String cif)
            throws ExcepcionDeAplicacion {
        Debug.prec(cif, "Me has enviado un CIF nulo");
        Cliente cliente = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            cliente = getClienteByCIF(conexion, cif);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cliente;
    }

    /**
     *
     * @require userName != null
     * @ensures Cliente con ese nombre de usuario
     */
    public Cliente getClienteByUserName(String userName)
            throws ExcepcionDeAplicacion {
        Debug.prec(userName,
                "Me has enviado un userName nulo");
        Cliente cliente = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            cliente = getClienteByUserName(conexion, userName);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return cliente;
    }

    /**
     *
     * @require tamanioPagina > 0
     * @ensures un Paginador que no contiene criterios y se genera con
     * tamanioPagina
     */
    public Paginador getPaginadorArticulos(
            int tamanioPagina)
            throws ExcepcionDeAplicacion {
        // A null criteria means no WHERE, so every article is counted.
        return getPaginadorArticulos(null, tamanioPagina);
    }

    /**
     *
     * @require tamanioPagina > 0
     * @ensures un Paginador que contiene criterios y se genera con tamanioPagina
     */
    public Paginador getPaginadorArticulos(
            CriteriosArticulo criterios, int tamanioPagina)
            throws ExcepcionDeAplicacion {
        String where = "";
        if (criterios != null) {
            where = criterios.getWhere();
        }
        Paginador paginador = null;
        Statement st = null;
        try {
            st = ConnectionManager.getStatement();
            // No space is inserted before where here, unlike the "FROM Articulo " prefix in
            // getArticulos. The text from getWhere must therefore start with its own separator.
            // The count uses the same filter as the listing, so the page count matches the
            // listing.
            String sql = "Select count(*) from articulo" + where;
            System.out.println(sql);
            ResultSet rs = st.executeQuery(sql);
            if (rs.next()) {
                int numElementos = rs.getInt(1);
                // count(*) always yields one row, so the paginator is built from the number of
                // matching articles and the requested page size.
                paginador = new Paginador(numElementos, tamanioPagina);
            }
            rs.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (st != null) {
                try {
                    // The statement obtained from ConnectionManager.getStatement is handed back
                    // through closeStatement, not closed directly.
                    ConnectionManager.closeStatement(st);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return paginador;
    }

    /**
     *
     * @require pagina > 0 && tamanioPagina > 0
     * @ensures getArticulos(pagina,tamanioPagina) == Los <tt>tamanio</tt>
     * artículos de la <tt>pagina</tt>ésima página de la matriz de salida (sin
     * especificar ningún orden de salida ni ninguna condición)
     */
    public List<Articulo> getArticulos(
            int pagina, int tamanioPagina)
            throws ExcepcionDeAplicacion {
        return getArticulos(null, pagina, tamanioPagina);
    }

    /**
     *
     * @require pagina > 0 && tamanioPagina > 0
     * @ensures getArticulos(pagina,tamanioPagina, orden, cond) == Los
     * <tt>tamanio</tt> artículos de la <tt>pagina</tt>ésima página de la
     * matriz de salida (con las condiciones y el orden indicado por criterios)
     */
    public List<Articulo> getArticulos(
            CriteriosArticulo criterios, int pagina, int tamanioPagina)
            throws ExcepcionDeAplicacion {
        Debug.prec(pagina > 0, "La p\u00c3\u00a1gina debe ser como m\u00c3\u00adnimo 1");
        Debug.prec(tamanioPagina > 0, "El tamanioPagina debe ser como m\u00c3\u00adnimo 1");
        // Page numbers start at 1. The offset skips the earlier pages. For example, page 3 with 10
        // per page gives " LIMIT 20,10", which skips 20 rows and returns rows 21 to 30.
        String limit = " LIMIT " + ((pagina - 1) * tamanioPagina) + "," + tamanioPagina;
        return getArticulos(criterios, limit);
    }

    /**
     *
     * @ensures getArticulos(criterios.getCriterios, criterios.getOrden())
     */
    public List<Articulo> getArticulos(CriteriosArticulo criterios)
            throws ExcepcionDeAplicacion {
        // An empty limit returns every article matching the criteria, in the criteria's order.
        return getArticulos(criterios, "");
    }

    /**
     *
     * @ensures getArticulos(criterios, limit) == artículos con los criterios,
     * el orden y el trozo indicado por criterios
     */
    private List<Articulo> getArticulos(CriteriosArticulo criterios,
            String limit) throws ExcepcionDeAplicacion {
        String where = "";
        String orderBy = "";

        // With no criteria, both fragments stay empty and the query is a plain SELECT of all
        // articles.
        if (criterios != null) {
            where = criterios.getWhere();
            orderBy = criterios.getOrderBy();
        }

        List<Articulo> articulos = new ArrayList<Articulo>();

        Connection conexion = null;

        try {
            conexion = ConnectionManager.getConnection();

            Statement st = conexion.createStatement();

            // The fragments are concatenated in SQL clause order: WHERE, then ORDER BY, then
            // LIMIT. Each fragment must bring its own keyword and any leading space it needs.
            String query = "SELECT * FROM Articulo "
                    + where + orderBy + limit;
            // Logs the final SQL at INFO level before it runs.
            Logger.getLogger(GestorBD.class.getName()).log(Level.INFO, query);
            ResultSet arts = st.executeQuery(query);

            while (arts.next()) {
                String codigo = arts.getString("codigo");
                String nombre = arts.getString("nombre");
                double pvp = arts.getDouble("PVP");
                String tipo = arts.getString("tipo");
                String fabricante = arts.getString("fabricante");
                String foto = arts.getString("foto");
                String descripcion = arts.getString("descripcion");
                Articulo art = new Articulo(codigo, nombre, pvp, tipo, fabricante, foto, descripcion);
                articulos.add(art);
            }
            arts.close();
            st.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return articulos;
    }


    /**
     *
     * @require nombreTabla != null
     * @ensures getListaValoresCampo(conexion, nombreTabla, nombreCampo) == 
     * lista con todos los posibles valores del campo nombreCampo en la tabla de
     * nombre nombreTabla
     */
    private List<String> getListaValoresCampo(Connection conexion,
            String nombreTabla, String nombreCampo) throws SQLException {
        List<String> lista = new ArrayList<String>();
        ResultSet rs;
        // Table and column names are concatenated into the SQL. The only callers pass the literals
        // "articulo" with "fabricante" or "tipo". DISTINCT plus ORDER BY gives unique values in
        // sorted order.
        String sql = "SELECT distinct(" + nombreCampo + ") FROM " + nombreTabla
                + " ORDER BY " + nombreCampo;
        Statement st = conexion.createStatement();
        rs = st.executeQuery(sql);
        while (rs.next()) {
            lista.add(rs.getString(1));
        }
        st.close();
        return lista;
    }


    /**
     *
     * @ensures getFabricantes() = fabricantes distintos de la base de datos
     * La lista devuelta está inicializada aunque no contenga nada
     */
    public List<String> getFabricantes() throws ExcepcionDeAplicacion {
        List<String> fabricantes = null;
        Connection conexion = null;
        try {
            // recupera los fabricantes de la bd
            conexion = ConnectionManager.getConnection();
            // Unlike getFabricantesTipo, this list is sorted and never filtered by type.
            fabricantes = getListaValoresCampo(conexion, "articulo", "fabricante");
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    // Here, a failure to return the connection is rethrown as
                    // ExcepcionDeAplicacion instead of being printed. Such an exception thrown
                    // from finally replaces any exception raised in the try block.
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return fabricantes;
    }

    /**
     *
     * @ensures getTiposArticulos() = tipos distintos de la base de datos
     * La lista devuelta está inicializada aunque no contenga nada
     */
    public List<String> getTiposArticulos() throws ExcepcionDeAplicacion {
        List<String> tipos = null;
        Connection conexion = null;
        try {
            // recupera los tipos de la bd
            conexion = ConnectionManager.getConnection();
            // Same distinct, sorted listing as getFabricantes, applied to the tipo column.
            tipos = getListaValoresCampo(conexion, "articulo", "tipo");
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return tipos;
    }

    /**
     *
     * @require codigo != null
     * @ensures getArticulo(codigo) == el artículo cuyo código es
     * <tt>codigo</tt> (o <tt>null</tt> en caso de no existir dicho artículo)
     */
    public Articulo getArticulo(String codigo)
            throws ExcepcionDeAplicacion {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        Articulo art = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            // Delegates to the connection-taking overload, which returns null for an unknown code.
            art = getArticulo(conexion, codigo);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return art;
    }

    /**
     *
     * @require codigo != null
     * @ensures getArticulo(conexion, codigo) == el artículo cuyo código es
     * <tt>codigo</tt> (o <tt>null</tt> en caso de no existir dicho artículo)
     */
    Articulo getArticulo(Connection conexion, String codigo)
            throws SQLException {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        Articulo art = null;

        // Only six columns are selected. The code is not read back, because the argument itself
        // becomes the article's codigo.
        PreparedStatement ps = conexion.prepareStatement("SELECT nombre, PVP, tipo, fabricante, foto, descripcion "
                + "FROM Articulo WHERE codigo = ?");
        ps.setString(1, codigo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            art = new Articulo(codigo, rs.getString(1),
                    rs.getDouble(2), rs.getString(3),
                    rs.getString(4), rs.getString(5),
                    rs.getString(6));
        }
        rs.close();
        ps.close();
        return art;
    }

    /**
     * @require codigo != null
     * @ensures getAlmacen(codigo) == El almacén con el código codigo
     * si no existe ese almacén devuelve null
     */
    public Almacen getAlmacen(String codigo)
            throws ExcepcionDeAplicacion {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        Almacen alm = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            alm = getAlmacen(conexion, codigo);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return alm;
    }

    /**
     * @require codigo != null && conexion != null
     * @ensures getAlmacen(conexion, codigo) == El almacén con el código codigo
     * si no existe ese almacén devuelve null
     */
    Almacen getAlmacen(Connection conexion, String codigo)
            throws SQLException {
        Debug.prec(codigo, "Me has enviado un cÃ³digo nulo");
        Almacen alm = null;
        // Joins the warehouse with its zone so that the zone's name, not its code, goes into the
        // Almacen.
        PreparedStatement ps = conexion.prepareStatement("SELECT calle, ciudad, CP, "
                + "provincia, zona.nombre, coordX, coordY FROM Almacen, zona where almacen.zona = zona.codigo and "
                + "almacen.codigo = ?");
        ps.setString(1, codigo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // The constructor takes the code argument first, then the seven selected columns in
            // SELECT order. No row gives null.
            alm = new Almacen(codigo, rs.getString(1),
                    rs.getString(2), rs.getString(3),
                    rs.getString(4), rs.getString(5),
                    rs.getString(6), rs.getString(7));
        }
        rs.close();
        ps.close();
        return alm;
    }

    /**
     * @require cp != null
     * @ensures getProvinciaDeCp(cp) == el nombre de provincia asociado al cp
     */
    public String getProvinciaDeCp(String cp)
            throws ExcepcionDeAplicacion {
        Debug.prec(cp, "Me has enviado un CP nulo");
        String provincia = null;
        Statement st = null;
        try {
            // Finds the province of the first codigopostal range that contains cp between its
            // bounds.
            String query = "select provincia from codigopostal where ? between CPMIN and CPMAX";
            st = ConnectionManager.getStatement();
            // A Statement from ConnectionManager only supplies its connection, which is used to
            // prepare the parameterised query. The Statement is handed back in finally.
            PreparedStatement ps = st.getConnection().prepareStatement(query);
            ps.setString(1, cp);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                provincia = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (st != null) {
                try {
                    ConnectionManager.closeStatement(st);
                } catch (SQLException ex) {
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return provincia;
    }

    /**
     * @ensures getIdsArticulos()= ids de todos los artículos
     */
    public List<String> getIdsArticulos()
            throws ExcepcionDeAplicacion {
        List<String> ids = new ArrayList<String>();
        Statement st = null;
        try {
            st = ConnectionManager.getStatement();
            // Returns every article code, in no order set by the query.
            ResultSet rs = st.executeQuery("SELECT codigo FROM Articulo");
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (st != null) {
                try {
                    ConnectionManager.closeStatement(st);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ids;
    }

    /**
     * @ensures getArticulos()= todos los artículos
     */
    public List<Articulo> getArticulos()
            throws ExcepcionDeAplicacion {
        List<Articulo> articulos = new ArrayList<Articulo>();
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            Statement st = conexion.createStatement();
            // Loads every article without ORDER BY, mapping the same seven columns as the paged
            // getArticulos.
            ResultSet rs = st.executeQuery("SELECT * FROM Articulo");

            while (rs.next()) {
                String codigo = rs.getString("codigo");
                String nombre = rs.getString("nombre");
                double pvp = rs.getDouble("PVP");
                String tipo = rs.getString("tipo");
                String fabricante = rs.getString("fabricante");
                String foto = rs.getString("foto");
                String descripcion = rs.getString("descripcion");
                Articulo art = new Articulo(codigo, nombre, pvp, tipo, fabricante, foto, descripcion);
                articulos.add(art);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return articulos;
    }

    /**
     * @ensures getClientes()= ids de todos los clientes
     */
    public List<String> getClientes()
            throws ExcepcionDeAplicacion {
        List<String> ids = new ArrayList<String>();
        Statement st = null;
        try {
            st = ConnectionManager.getStatement();
            // Returns only the client codes, not Cliente objects.
            ResultSet rs = st.executeQuery("SELECT codigo FROM Cliente");
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (st != null) {
                try {
                    ConnectionManager.closeStatement(st);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ids;
    }

    /**
     * @ensures getAlmacenes()= todos los almacenes
     */
    public List<Almacen> getAlmacenes()
            throws ExcepcionDeAplicacion {
        List<Almacen> ids = new ArrayList<Almacen>();
        Statement st = null;
        try {
            st = ConnectionManager.getStatement();
            // The code list is read first. Each warehouse is then loaded through getAlmacen on the
            // same connection while this result set is still open.
            ResultSet rs = st.executeQuery("SELECT codigo FROM Almacen");
            while (rs.next()) {
                // getAlmacen returns null for a code with no matching zona row, so such an entry
                // is added as null.
                ids.add(getAlmacen(st.getConnection(), rs.getString(1)));
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (st != null) {
                try {
                    ConnectionManager.closeStatement(st);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ids;
    }

    /**
     *
     * @require c != null
     * @ensures true si esa fecha es festiva. En caso contrario false
     */
    public boolean isFestivo(Calendar c)
            throws ExcepcionDeAplicacion {
        boolean retorno = false;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            PreparedStatement ps = conexion.prepareStatement("SELECT * FROM Festivo WHERE fecha =?");
            // Converts the Calendar's instant to a java.sql.Date for the fecha comparison. The
            // result is true if at least one Festivo row matches.
            ps.setDate(1, new java.sql.Date(c.getTimeInMillis()));
            ResultSet rs = ps.executeQuery();
            retorno = rs.next();
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    throw new ExcepcionDeAplicacion(ex);
                }
            }
        }
        return retorno;
    }

    /**
     * @require cp != null
     * @ensures getAlmacenDeCP(cp)= el almacen de la zona del codigo postal
     * pasado como parametro
     */
    public Almacen getAlmacenDeCP(String cp)
            throws ExcepcionDeAplicacion {
        Debug.prec(cp, "Me has enviado un cÃ³digo postal nulo");
        Almacen retorno = null;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            // Same as the package-private overload, but on a borrowed pooled connection.
            retorno = getAlmacenDeCP(conexion, cp);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conexion != null) {
                try {
                    ConnectionManager.returnConnection(conexion);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return retorno;
    }

    /**
     * @require cp != null && conexion != null
     * @ensures getAlmacenDeCP(conexion, cp)= el almacen de la zona del código
     * postal pasado como parametro usando la conexion pasada como parametro
     */
    Almacen getAlmacenDeCP(Connection conexion, String cp)
            throws SQLException {
        Debug.prec(cp, "Me has enviado un cÃ³digo postal nulo");
        Almacen retorno = null;
        ResultSet rs = null;
        // Picks the warehouse whose zone is the zone of the postal-code range containing cp. The
        // zone table is joined only to add its name.
        PreparedStatement ps = conexion.prepareStatement("select almacen.*, zona.nombre from almacen, "
                + "codigoPostal, zona where almacen.zona = codigoPostal.zona "
                + "and almacen.zona = zona.codigo "
                + "      and ? between CPMIN and CPMAX");

        ps.setString(1, cp);
        rs = ps.executeQuery();
        if (rs.next()) {
            // The indexes assume almacen.* yields eight columns in the same order as the explicit
            // list in getAlmacen, with zona.nombre arriving as column 9. Column 9 is passed where
            // getAlmacen passes the zone name, and column 6 is skipped. If several ranges match,
            // only the first row is used.
            retorno = new Almacen(rs.getString(1), rs.getString(2),
                    rs.getString(3), rs.getString(4),
                    rs.getString(5), rs.getString(9),
                    rs.getString(7), rs.getString(8));
        }
        rs.close();
        ps.close();
        return retorno;
    }

    /**Devuelve el precio unitario de un artículo con el descuento de oferta aplicado*/
    private double getPrecioUnitarioOferta(String codigoArticulo, Connection c)
            throws SQLException {
        // A left join keeps articles with no offer, and ifnull then treats their discount as 0.
        // For example, PVP 200 with descuento 15 gives 200 × 85 / 100 = 170, and with no offer it
        // stays 200. An unknown code yields no row, so the price is 0. When several offers exist,
        // only the first row is used.
        String query = "select PVP*(100-ifnull(descuento,0))/100 from "
                + "articulo left outer join oferta on articulo.CODIGO = "
                + "oferta.CODIGOARTICULO where codigo = ?";
        double resultado = 0;
        PreparedStatement ps = c.prepareStatement(query);
        ps.setString(1, codigoArticulo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            resultado = rs.getDouble(1);
        }

        rs.close();
        ps.close();
        return resultado;
    }

    /**
     * @param codigoArticulo
     * @param cantidad
     * @require codigoArticulo != null && cantidad > 0
     * @ensures devuelve el precio de un artículo con ese código y esa cantidad
     * con las ofertas que se le apliquen.
     */
    public double getPrecioOferta(String codigoArticulo, int cantidad)
            throws ExcepcionDeAplicacion {
        Connection conexion = null;
        double resultado;
        try {
            conexion = ConnectionManager.getConnection();
            // Uses one pooled connection for both the unit-price query and the multi-buy query.
            resultado = getPrecioOferta(codigoArticulo, cantidad, conexion);
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new ExcepcionDeAplicacion(ex);
        } finally {
            try {
                if (conexion != null) {
                    ConnectionManager.returnConnection(conexion);
                }
            } catch (SQLException ex) {
                throw new ExcepcionDeAplicacion(ex);
            }
        }
        return resultado;
    }

    /**Devuelve el precio de una cantidad de un artículo con un conjunto de ofertas*/
    private double getPrecioOferta(String codigoArticulo, int cantidad, Connection c)
            throws SQLException {
        String query = "select aComprar, aPagar from oferta3x2 where codigoArticulo = ?";
        double resultado = 0;
        // The discounted unit price is computed first, so multi-buy offers are charged at the
        // already discounted price.
        double precio = getPrecioUnitarioOferta(codigoArticulo, c);
        PreparedStatement ps = c.prepareStatement(query);
        ps.setString(1, codigoArticulo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            int aComprar = rs.getInt(1);
            int aPagar = rs.getInt(2);
            // Each complete group of aComprar units costs aPagar units, and the leftover units are
            // charged in full. For example, with aComprar 3, aPagar 2 and cantidad 7: (7 / 3) × 2
            // + 7 % 3 = 4 + 1 = 5 units charged. At a unit price of 90 that is 450. An aComprar of
            // 0 makes the integer division throw ArithmeticException.
            int resultadoPagar = ((cantidad / aComprar) * aPagar) + (cantidad % aComprar);
            resultado = resultadoPagar * precio;
        } else {
            // With no multi-buy row, the price is simply unit price × quantity.
            resultado = precio * cantidad;
        }

        rs.close();
        ps.close();
        return resultado;
    }

    /**
     * @param codigoArticulo
     * @param cantidad
     * @param codigoCliente
     * @param c
     * @require codigoArticulo != null && cantidad > 0 && codigoCliente != null && c != null
     * @ensures devuelve el precio de un artículo con ese código y esa cantidad
     * con las ofertas que se le apliquen y las que le apliquen al cliente con
     * codigoCliente. No se le aplican ofertas si no es cliente preferente
     */
    public double getPrecioLineaCliente(String codigoArticulo, int cantidad,
            String codigoCliente, Connection c) throws SQLException {
        double resultado = 0;
        // The price with article offers is computed first, using the same connection. The client's
        // own discount is then worked out separately on the full PVP.
        double precio = getPrecioOferta(codigoArticulo, cantidad, c);
        PreparedStatement ps = c.prepareStatement("select PVP from Articulo "
                + "where codigo = ?");
        ps.setString(1, codigoArticulo);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            // The base for the client discount is list price × quantity, with no offer applied. An
            // unknown article leaves it at 0.
            resultado = rs.getDouble(1) * cantidad;
        }

        rs.close();
        ps.close();
        ps = c.prepareStatement("select descuento, incrfact from "
                + "clientePreferente where "
                + "codigoCliente = ?");
        ps.setString(1, codigoCliente);
        rs = ps.executeQuery();
        // Only clients with a clientePreferente row get a discount. For anyone else, resultado
        // stays at the full list price.
        if (rs.next()) {
            double descuento = rs.getDouble(1);
            double incFact = rs.getDouble(2);
            // wasNull refers to the last column read, incrfact. A NULL there means no billing
            // growth is required, so the discount applies unchanged.
            if (rs.wasNull()) {
                // sin incremento de facturación exigido: se aplica el descuento
            } else {
                Calendar actual = Calendar.getInstance();
                int anio = actual.get(Calendar.YEAR);
                double incremento;
                double importe_actual = 0;
                double importe_anterior = 0;
                PreparedStatement ps2 = c.prepareStatement("select importe "
                        + "from facturacion where anio=? "
                        + "and codigoCliente = ?");
                // The year is bound as text. The two queries read this year's billing and the
                // previous year's. A year with no row counts as 0.
                ps2.setString(1, "" + anio);
                ps2.setString(2, codigoCliente);
                ResultSet rs2 = ps2.executeQuery();
                if (rs2.next()) {
                    importe_actual = rs2.getDouble(1);
                }
                rs2.close();
                ps2.close();
                ps2 = c.prepareStatement("select importe "
                        + "from facturacion where anio=? "
                        + "and codigoCliente = ?");
                ps2.setString(1, (anio - 1) + "");
                ps2.setString(2, codigoCliente);
                rs2 = ps2.executeQuery();
                if (rs2.next()) {
                    importe_anterior = rs2.getDouble(1);
                }
                rs2.close();
                ps2.close();
                // Growth is measured as a percentage of last year's billing. For example, 1000
                // then 1200 gives (1200 − 1000) / 1000 × 100 = 20. A previous year with 0 billing
                // gives 0 growth and never keeps the discount.
                incremento = importe_anterior == 0 ? 0 : (importe_actual - importe_anterior)
                        / importe_anterior * 100;
                // The discount survives only if growth strictly exceeds incrfact. For example, 20
                // against a required 10 keeps it, while exactly 10 drops it to 0.
                if (importe_anterior != 0 && incremento > incFact) {
                    // supera el incremento exigido: se mantiene el descuento
                } else {
                    descuento = 0;
                }
            }
            // Applies the percentage discount. For example, 300 with descuento 40 gives 300 × 60 /
            // 100 = 180.
            resultado = resultado * (100 - descuento) / 100;
        }
        rs.close();
        ps.close();
        // Offer price and client discount never stack; the lower of the two is returned. For
        // example, with PVP 100, 3 units, a 3x2 offer and a 40% client discount, the offer price
        // is 200 and the client price is 180, so 180 is returned. A non-preferred client would pay
        // 200.
        return precio < resultado ? precio : resultado;
    }

    /**
     * @param codigoArticulo
     * @param cantidad
     * @param codigoCliente
     * @require codigoArticulo != null && cantidad > 0 && codigoCliente != null
     * @ensures devuelve el precio de un artículo con ese código y esa cantidad
     * con las ofertas que se le apliquen y las que le apliquen al cliente con
     * codigoCliente. No se le aplican ofertas si no es cliente preferente
     */
    public double getPrecioLineaCliente(String codigoArticulo, int cantidad,
            String codigoCliente) throws ExcepcionDeAplicacion {
        Connection conexion = null;
        double resultado;
        try {
            conexion = ConnectionManager.getConnection();
            // Borrows a pooled connection and delegates to the overload above. Its SQLException is
            // printed and then wrapped.
            resultado = getPrecioLineaCliente(codigoArticulo, cantidad,
                    codigoCliente, conexion);
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new ExcepcionDeAplicacion(ex);
        } finally {
            try {
                if (conexion != null) {
                    ConnectionManager.returnConnection(conexion);
                }

            } catch (SQLException ex) {
                throw new ExcepcionDeAplicacion(ex);
            }
        }
        return resultado;
    }

    /**
     * @param anio
     * @ensures devuelve el número de documento actual del año anio, con seis
     * dígitos, e incrementa el contador de ese año
     */
    public String getNumeroDoc(int anio)
            throws ExcepcionDeAplicacion {
        int numero = -1;
        Connection conexion = null;
        try {
            conexion = ConnectionManager.getConnection();
            conexion.setAutoCommit(false);

            Statement st = conexion.createStatement();
            // Locking NumDoc makes the read and the increment atomic, so two callers cannot
            // receive the same number for one year.
            st.execute("LOCK TABLE NumDoc WRITE");
            ResultSet rs = st.executeQuery("SELECT "
                    + "num from NumDoc where anio = " + anio);
            // Returns the stored value as it was before the increment. For example, a stored 41 is
            // returned as 41 and becomes 42.
            if (rs.next()) {
                numero = rs.getInt(1);
                st.executeUpdate("UPDATE NumDoc SET num = num+1 where anio = " + anio);
            } else {
                // The first request for a year creates its counter at 1 and gets 0. The next
                // request therefore gets 1.
                st.executeUpdate("INSERT INTO NumDoc VALUES (" + anio + ", 1)");
                numero = 0;
            }
            rs.close();
            st.executeUpdate("unlock tables");
            st.close();
            conexion.commit();
        } catch (SQLException sqlex) {
            try {
                if (conexion != null) {
                    conexion.rollback();
                    Statement st = conexion.createStatement();
                    st.executeUpdate("unlock tables");
                    st.close();
                }
            } catch (SQLException sqlex2) {
                // A failure while rolling back or unlocking is thrown immediately. It replaces the
                // original SQLException.
                throw new ExcepcionDeAplicacion("Error cerrando la conexion", sqlex2);
            }
            throw new ExcepcionDeAplicacion(sqlex);
        } finally {
            try {
                if (conexion != null) {
                    ConnectionManager.returnConnection(conexion);
                }
            } catch (SQLException sqlex2) {
                throw new ExcepcionDeAplicacion("Error cerrando la conexion", sqlex2);
            }
        }
        //Devuelvo en formato "dddddd"
        if (numero < 10) {
            // Left-pads to six digits. For example, 0 gives "000000" and 42 gives "000042". From
            // 100000 upwards the number is returned unpadded, so 1234567 gives seven digits.
            return "00000" + numero;
        } else if (numero < 100) {
            return "0000" + numero;
        } else if (numero < 1000) {
            return "000" + numero;
        } else if (numero < 10000) {
            return "00" + numero;
        } else if (numero < 100000) {
            return "0" + numero;
        } else {
            return numero + "";
        }
    }

    /**
     * Command-line check that asks the province of each numeric postal code from inicio to fin,
     * inclusive, through getProvinciaDeCp.
     */
    public static void main(String[] argv) {

        GestorBD g = new GestorBD();
        int inicio = 48001;
        int fin = 48990;
        for (int num = inicio; num <= fin; num++) {
            String provincia = null;
            try {
                // Each number is passed as a plain string. A lookup failure is logged, and
                // provincia stays null for that number.
                provincia = g.getProvinciaDeCp(num + "");
            } catch (ExcepcionDeAplicacion ex) {
                Logger.getLogger(GestorBD.class.getName()).log(Level.SEVERE, num + "", ex);
            }
            // Numbers whose province is exactly "Bizkaia" are skipped. Every other result is
            // printed with its number, including null and empty ones, and "FIN" marks the end.
            if (provincia != null && !provincia.equals("") && provincia.equals("Bizkaia")) {

            } else {
                System.out.println(num + " " + provincia);
            }
        }
        System.out.println("FIN");
    }
}
