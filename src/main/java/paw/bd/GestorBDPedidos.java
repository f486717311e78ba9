/*
 * Stores and reads customer orders through JDBC in three states: drafts (PedidoEnRealizacion with
 * its lines), closed orders (Pedido and Linea) and cancelled orders (PedidoAnulado and
 * LineaAnulada). cierraPedido turns a draft into a closed order in one transaction. It prices
 * every line, locks the tables, then reserves units in three tiers: the serving warehouse, other
 * warehouses, then planned restocks. It records transfers, inserts the order and deletes the
 * draft. Reads rebuild model objects and fetch clients, articles and warehouses through the shared
 * static GestorBD. Methods that receive a Connection never commit or release it; their public
 * callers do.
 */
package paw.bd;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import paw.debug.Debug;
import paw.model.Almacen;
import paw.model.Articulo;
import paw.model.Cliente;
import paw.model.Direccion;
import paw.model.ExcepcionDeAplicacion;
import paw.model.Linea;
import paw.model.LineaAnulada;
import paw.model.LineaEnRealizacion;
import paw.model.Pedido;
import paw.model.PedidoAnulado;
import paw.model.PedidoEnRealizacion;
import paw.model.Reposicion;
import paw.model.Stock;
import paw.util.Calendario;

/**
 * Has no instance fields, so any instance behaves the same; the only field is the static gbd
 * helper shared by all of them.
 */
public class GestorBDPedidos {

    /**
     * Shared by every instance and used on whatever connection the caller passes. It loads
     * clients, articles and warehouses and finds the warehouse that serves a postal code.
     */
    private static GestorBD gbd = new GestorBD();

    /**
     * Prints the sales statistic for one article type and year twice, first with the top 3
     * articles and then the top 4; an application error is logged at SEVERE rather than rethrown.
     */
    public static void main(String[] args) {
        GestorBDPedidos pedidos = new GestorBDPedidos();
        try {
            System.out.println(pedidos.getEstadisticaVentasJSON(2012, "Lavavajillas", 3));
            System.out.println(pedidos.getEstadisticaVentasJSON(2012, "Lavavajillas", 4));
        } catch (ExcepcionDeAplicacion e) {
            Logger.getLogger(GestorBDPedidos.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Devuelve la información necesaria (etiquetas y valores) para mostrar
     * el gráfico de "total pedido por artículo"
     *
     * @param anio el año para el que se realiza la estadística
     * @param tipo tipo de los artículos sobre los que se hace la estadística
     * @param n el número "N" para el que mostramos los datos. La cuenta se hace
     * sobre el nombre del artículo. Se incluye el caso "resto".
     * @return el JSON que representa la estadística de "total pedido por
     * artículo"
     */
    public String getEstadisticaVentasJSON(int anio, String tipo, int n)
            throws ExcepcionDeAplicacion {
        // Gson writes each Object[] as a JSON array, so the result is an array of pairs whose
        // first entry is the header row added below.
        Gson gson = new Gson();
        List<Object[]> valores = new ArrayList<Object[]>();
        valores.add(new Object[] { "Nombre", "Ventas" });

        // The first branch sums closed-order line quantities of the given type and closing year
        // per "name (code)", sorts them descending and keeps the top n. The second branch yields
        // one 'Resto' row: the grand total minus the sum of that same top n. For example, totals
        // 50, 30, 15 and 5 with n = 2 give rows 50, 30 and Resto = 100 - 80 = 20. When nothing
        // matches, both sums are NULL, so Resto is NULL.
        String consulta2 = "(select * from (select concat(articulo.nombre,' (',articulo.codigo,')') nArtic, sum(linea.cantidad) total " +
                           "from articulo, linea, pedido " +
                           "where pedido.codigo = linea.codigoPedido " +
                           "      and linea.codigoArticulo = articulo.codigo " +
                           " \t  and articulo.tipo = ? " +
                           " \t  and year(pedido.fechaCierre) = ? " +
                           " group by nArtic " +
                           " order by total DESC) T LIMIT 0,?) " +
                           "UNION " 
                           +"(select 'Resto', "
                                   + "(select sum(linea.cantidad) "
                                   + "                 from articulo, linea, pedido "
                                   + "                 where pedido.codigo = linea.codigoPedido "
                                   + "                       and linea.codigoArticulo = articulo.codigo " 
                                   + " \t                   and articulo.tipo = ? " 
                                   + " \t                   and year(pedido.fechaCierre) = ?) "
                                   + "                 - "
                                   + "                 (select sum(R.total) "
                                   + "                 from (select concat(articulo.nombre,' (',articulo.codigo,')') nArtic, sum(linea.cantidad) total "
                                   + "                        from articulo, linea, pedido "
                                   + "                       where pedido.codigo = linea.codigoPedido "
                                   + "                             and linea.codigoArticulo = articulo.codigo "
                                   + " \t                        and articulo.tipo = ? "
                                   + " \t                        and year(pedido.fechaCierre) = ? "
                                   + "                        group by nArtic "
                                   + "                      order by total DESC "
                                   + "                       LIMIT 0,?) R) "
                                   + "from dual"
                            +")";
        
        PreparedStatement statement = null;
        try {
        	// The eight placeholders are bound in textual order: tipo, anio, n for the top-n
        	// branch; tipo, anio for the grand total; tipo, anio, n for the subtracted top-n sum.
        	// Any edit to the query must keep this sequence aligned with these calls.
        	int i=1;
            statement = ConnectionManager.prepareStatement(consulta2);
            statement.setString(i++, tipo);
            statement.setInt(i++, anio);
            statement.setInt(i++, n);
            statement.setString(i++, tipo);
            statement.setInt(i++, anio);
            statement.setString(i++, tipo);
            statement.setInt(i++, anio);
            statement.setInt(i++, n);
            
            ResultSet resultSet = statement.executeQuery();
            while(resultSet.next()) {
                // getInt turns a NULL total into 0, so the Resto row reads 0 when the year has no
                // sales of that type.
                Object[] linea = new Object[] {resultSet.getString(1), resultSet.getInt(2)};
                valores.add(linea);
            }
            if (resultSet != null)
                resultSet.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (statement != null) {
                try {
                    // The statement came from ConnectionManager.prepareStatement, so it is handed
                    // back through ConnectionManager as well. An exception thrown here replaces
                    // any exception still pending from the try block.
                    ConnectionManager.closeStatement(statement);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return gson.toJson(valores);
    }

    /**
     * Inserts a draft header and all its lines with autocommit off, so a failing line insert rolls
     * the header back too. Unlike grabaPedidoEnRealizacion, it does not delete the customer's
     * existing draft first. The SQLException is printed, the transaction rolled back and the error
     * rethrown wrapped.
     */
    public void aniadePedidoEnRealizacion(PedidoEnRealizacion pedidoR) throws ExcepcionDeAplicacion {
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            conn.setAutoCommit(false);
            // Both inserts are positional. PedidoEnRealizacion takes code, start timestamp and
            // client code. LineaEnRealizacion takes line code, article code, quantity, price,
            // desired delivery date and order code.
            PreparedStatement stmP = conn.prepareStatement("INSERT INTO PedidoEnRealizacion VALUES(?,?,?)");
            PreparedStatement stmL = conn.prepareStatement("INSERT INTO LineaEnRealizacion VALUES(?,?,?,?,?,?)");
            stmP.setString(1, pedidoR.getCodigo());
            stmP.setTimestamp(2, new Timestamp(pedidoR.getInicio().getTime().getTime()));
            stmP.setString(3, pedidoR.getCliente().getCodigo());
            stmP.executeUpdate();
            if (stmP != null)
                stmP.close();
            for (LineaEnRealizacion lineaR : pedidoR.getLineas()) {	
                stmL.setString(1, lineaR.getCodigo());
                stmL.setString(2,lineaR.getArticulo().getCodigo());
                stmL.setInt(3, lineaR.getCantidad());
                stmL.setDouble(4, lineaR.getPrecio());
                // A line with no desired delivery date is stored with SQL NULL in that column.
                if (lineaR.getFechaEntregaDeseada() != null)
                    stmL.setTimestamp(5, new Timestamp(lineaR.getFechaEntregaDeseada().getTimeInMillis()));
                else
                    stmL.setTimestamp(5, null);
                stmL.setString(6, pedidoR.getCodigo());	
                stmL.executeUpdate();
            }
            if (stmL != null)
                stmL.close();
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

        }

    }

    /**
     * Turns a draft into a closed order and returns it with real prices and expected delivery
     * dates filled in. A null dire leaves the delivery address as new Pedido(pedidoR) built it.
     * Any SQL, application or runtime error rolls back, releases the table lock and is rethrown as
     * "Error al cerrar el pedido".
     */
    public Pedido cierraPedido(PedidoEnRealizacion pedidoR, Direccion dire) throws ExcepcionDeAplicacion {
        Debug.prec(pedidoR);
        Pedido pedido = new Pedido(pedidoR);
        if (dire != null) {
            pedido.setDirEntrega(dire);
        }
        Connection conn = null;
        try {

            // Prices are computed before this method takes its own connection or the lock. Each
            // line gets its price from getPrecioLineaCliente, which opens its own connection. The
            // price tables (articulo, oferta, oferta3x2, clientePreferente, facturacion) are not
            // in the lock list below.
            calculaPrecios(pedido);
            conn = ConnectionManager.getConnection();
            // With autocommit off, reservations, transit rows, the order insert and the draft
            // deletion either all commit or all roll back.
            conn.setAutoCommit(false);
            Statement sttmtLock = conn.createStatement();
            // Locks every table the availability calculation and the writes below read or write,
            // so two orders closing at the same time can't reserve the same stock. MySQL refuses
            // access to tables missing from this list while the lock is held, so any table newly
            // used here must be added. The lock is released only after the commit, because
            // unlocking commits the open transaction.
            sttmtLock.executeUpdate("lock tables ReservaStock WRITE, ReservaReposicion WRITE, StockPrevisto READ, ReposicionPrevista READ, TransitoMercancia WRITE, Almacen READ, Zona READ, codigoPostal READ, Pedido WRITE, Linea WRITE, PedidoEnRealizacion WRITE, LineaEnRealizacion WRITE");
            // The delivery address must be set by now, because its postal code selects the serving
            // warehouse. This step writes ReservaStock, ReservaReposicion and TransitoMercancia
            // rows and sets each line's expected delivery date.
            calculaDisponibilidad(conn, pedido);
            PreparedStatement stmP = conn.prepareStatement("INSERT INTO Pedido VALUES(?,?,?,?,?,?,?,?)");
            PreparedStatement stmL = conn.prepareStatement("INSERT INTO Linea VALUES(?,?,?,?,?,?,?,?,?,?)");
            // The order row is inserted before its lines, and each line carries the price and
            // expected date set above.
            grabaPedido(stmP, stmL, pedido);
            if (stmP != null)
                stmP.close();
            if (stmL != null)
                stmL.close();
            // The draft is deleted by the customer's code rather than by pedidoR's own code.
            borraPedidoEnRealizacion(conn, pedidoR);
            conn.commit();
            sttmtLock.executeUpdate("unlock tables");
            sttmtLock.close();
        } catch (SQLException | ExcepcionDeAplicacion | RuntimeException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    // Rolling back before the unlock leaves the unlock nothing to commit, so none
                    // of the partial reservations persist.
                    conn.rollback();
                    Statement sttmtUnLock = conn.createStatement();
                    sttmtUnLock.executeUpdate("unlock tables");
                    sttmtUnLock.close();
                } catch (SQLException e1) {
                    throw new ExcepcionDeAplicacion("Error al cerrar el pedido", e);
                }
            }
            throw new ExcepcionDeAplicacion("Error al cerrar el pedido", e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                try {
                    // Runs on success and on failure alike; an error returning the connection is
                    // thrown from here and replaces any exception already on its way out.
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion("Error al cerrar el pedido", e);
                }
        }

        return pedido;
    }

    /**
     * Sets each line's real price from its article code, its quantity and the order's client code.
     * Every call opens and returns its own pooled connection, so an order with k lines uses k
     * connections one after another.
     */
    private void calculaPrecios(Pedido pedido) throws ExcepcionDeAplicacion {
        for (Linea linea : pedido.getLineas()) {
            linea.setPrecioReal(getPrecioLineaCliente(linea.getArticulo().getCodigo(), linea.getCantidad(), pedido.getCliente().getCodigo()));
        }
    }

    /**
     * For each line, takes the date its units are available at the serving warehouse and moves it
     * to the next working day via Calendario. It keeps the later of that day and the customer's
     * desired date as the expected delivery. If the availability day falls after the desired date
     * it wins; otherwise the desired date stands. When a line cannot be fully covered, no expected
     * date is set on it.
     */
    private void calculaDisponibilidad(Connection conn, Pedido pedido) throws SQLException,ExcepcionDeAplicacion {
        Debug.prec(pedido, "Me das un pedido nula");
        // The serving warehouse is resolved from the delivery postal code on the same locked
        // connection; Almacen and Zona are read-locked for this.
        String cp = pedido.getDirEntrega().getCp();
        Almacen almacen = gbd.getAlmacenDeCP(conn, cp);
        Debug.check(almacen, "El almacen recuerado es nulo");
        for (Linea linea: pedido.getLineas()) {
            Calendar entrDeseada = linea.getFechaEntregaDeseada();
            Calendar entrPrevista = calculaDisponibilidadLinea(conn, linea, almacen);
            if (entrPrevista != null) {
                Calendar entrPrevistaLaborable = Calendario.siguienteLaborable(entrPrevista);
                Calendario.normaliza(entrPrevistaLaborable);
                // Without a desired date the working-day availability date is used as is.
                if (entrDeseada != null) {
                    Calendario.normaliza(entrDeseada);
                    if (entrPrevistaLaborable.after(entrDeseada))
                        linea.setFechaEntregaPrevista(entrPrevistaLaborable);
                    else
                        linea.setFechaEntregaPrevista(entrDeseada);
                    }
                else
                    linea.setFechaEntregaPrevista(entrPrevistaLaborable);
            }
        }
    }

    /**
     * Covers the line's quantity in three tiers and returns the date the goods are at the serving
     * warehouse, or null. First comes stock in the serving warehouse (today), then stock in other
     * warehouses (next working day), then planned restocks in date order (the last restock used).
     * Example: 10 wanted, 4 at the serving warehouse, 5 and 3 elsewhere. It reserves 4, then 5,
     * then 1, records two transits and returns the next working day.
     */
    private Calendar calculaDisponibilidadLinea(Connection conn, Linea linea, Almacen almacenAsociado) throws SQLException, ExcepcionDeAplicacion {
        Debug.prec(linea);
        Debug.prec(almacenAsociado);
        Calendar fecha = null;
        Articulo articulo = linea.getArticulo();
        int cantidadPeticion = linea.getCantidad();
        Stock stockAlmacenServicio = getStockEnAlmacen(conn, articulo, almacenAsociado);
        if (stockAlmacenServicio != null) {
            fecha = Calendar.getInstance();
            // Whatever the serving warehouse holds, up to the request, is reserved first; no
            // transit is recorded because the units are already where they must go.
            int reservado = compruebaStock(cantidadPeticion, stockAlmacenServicio);
            cantidadPeticion -= reservado;
            reservaStock(conn, reservado, linea, stockAlmacenServicio);
        }
        if (cantidadPeticion > 0) {
            List<Stock> stockOtrosAlmacenes = getOtrosStocks(conn, articulo, almacenAsociado);
            // Units from any other warehouse need a transfer, so even a partly local line moves
            // from today to the next working day.
            fecha = Calendario.siguienteLaborable(Calendar.getInstance());
            stockOtrosAlmacenes.remove(stockAlmacenServicio);
            Iterator<Stock> itStk = stockOtrosAlmacenes.iterator();
            while (itStk.hasNext() && cantidadPeticion > 0) {
                Stock stock = itStk.next();
                // Keeps compruebaStock's precondition that the stock it is given is positive.
                if (stock.getStock() > 0) {
                    int reservado = compruebaStock(cantidadPeticion, stock);
                    cantidadPeticion -= reservado;
                    reservaStock(conn, reservado, linea, stock);
                    // Each warehouse drawn on gets a transit row to the serving warehouse dated at
                    // the next working day.
                    programaTransito(conn, stock.getAlmacen(), almacenAsociado,fecha, linea, reservado);
                }
            }
            if (cantidadPeticion > 0) {
                List<Reposicion> reposiciones = getReposiciones(conn, articulo, almacenAsociado);
                Iterator<Reposicion> itRep = reposiciones.iterator();
                while (itRep.hasNext() && cantidadPeticion > 0) {
                    Reposicion repo = itRep.next();
                    int reservado = compruebaReposicion(cantidadPeticion, repo);
                    cantidadPeticion -= reservado;
                    reservaReposicion(conn, reservado, linea, repo);
                    // Restocks arrive sorted by date, so each one taken keeps or advances the
                    // date; the last restock used sets the returned date.
                    fecha = repo.getFecha();
                    // The transit goes from the restock's warehouse to the serving one, even when
                    // both are the same warehouse.
                    programaTransito(conn, repo.getDestino(), almacenAsociado,fecha, linea, reservado);
                }
                if (cantidadPeticion > 0) {
                    // Stock and restocks together fall short, so no delivery date can be promised
                    // for the line.
                    fecha = null;
                }
            }
        }
        return fecha;
    }

    /**
     * Returns the smaller of the requested quantity and the stock on hand. For example, 7
     * requested from 4 in stock reserves 4, and 3 requested from 4 reserves 3. Debug.prec states
     * that both values must be positive.
     */
    private int compruebaStock(int cantidadPeticion, Stock stockAlmacenServicio) {
        Debug.prec(stockAlmacenServicio);
        Debug.prec(cantidadPeticion > 0,"Cantidad <= 0");
        Debug.prec(stockAlmacenServicio.getStock() > 0,"No hay stock");
        return ((cantidadPeticion <= stockAlmacenServicio.getStock()) ? cantidadPeticion : stockAlmacenServicio.getStock());
    }

    /**
     * Records that reservado units of one StockPrevisto row belong to this line. Columns are
     * positional: line code, stock row code, quantity.
     */
    private void reservaStock(Connection conn, int reservado, Linea linea, Stock stock) throws SQLException {
        Debug.prec(conn);
        Debug.prec(linea);
        Debug.prec(stock);
        Debug.prec(reservado > 0,"Cantidad <= 0");

        String sql = "Insert into ReservaStock values(?,?,?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        if (stmt != null) {
            stmt.setString(1, linea.getCodigo());
            stmt.setString(2, stock.getCodigo());
            stmt.setInt(3, reservado);
            stmt.execute();
            stmt.close();
        }

    }

    /**
     * Same rule as compruebaStock applied to a restock: 10 requested from a restock of 6 reserves
     * 6, leaving 4 for later restocks.
     */
    private int compruebaReposicion(int cantidadPeticion, Reposicion repo) {
        Debug.prec(repo);
        Debug.prec(cantidadPeticion > 0,"Cantidad <= 0");
        Debug.prec(repo.getCantidad() > 0,"No hay cantidad de reposiciÃ³n");
        return ((cantidadPeticion <= repo.getCantidad()) ? cantidadPeticion : repo.getCantidad());
    }

    /**
     * Records that reservado units of one planned restock belong to this line. Columns are
     * positional: line code, restock code, quantity.
     */
    private void reservaReposicion(Connection conn, int reservado, Linea linea, Reposicion repo) throws SQLException {
        Debug.prec(conn);
        Debug.prec(linea);
        Debug.prec(repo);
        Debug.prec(reservado > 0,"Cantidad <= 0");

        String sql = "Insert into ReservaReposicion values(?,?,?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        if (stmt != null) {
            stmt.setString(1, linea.getCodigo());
            stmt.setString(2, repo.getCodigo());
            stmt.setInt(3, reservado);
            stmt.execute();
            stmt.close();
        }
    }

    @SuppressWarnings("unused")
	private Map getStocks(Connection conn, Articulo articulo) throws SQLException, ExcepcionDeAplicacion {
        Debug.prec(conn);
        Debug.prec(articulo);
        Map stocks = new HashMap();
        String sql = "select codigo, codigoAlmacen, stockPrevisto from StockPrevisto where stockPrevisto > 0 and codigoarticulo = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, articulo.getCodigo());
        ResultSet result = stmt.executeQuery();
        while (result.next()) {
            Almacen alm = gbd.getAlmacen(conn, result.getString(2));
            Stock s = new Stock(result.getString(1), articulo, alm, result.getInt(3));
            stocks.put(alm.getCodigo(), s);
        }
        if (result != null)
            result.close();
        if (stmt != null)
            stmt.close();
        return stocks;
    }

    /**
     * Returns the article's expected stock in the given warehouse, or null when there is no row or
     * the figure is zero or less. If several rows match, only the first is used.
     */
    private Stock getStockEnAlmacen(Connection conn, Articulo articulo, Almacen almacen) throws SQLException {
        Debug.prec(conn);
        Debug.prec(articulo);
        Debug.prec(almacen);
        Stock stock = null;
        String sql = "select codigo, stockPrevisto from StockPrevisto where stockPrevisto > 0 and codigoarticulo = ? and codigoAlmacen=?" ;
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, articulo.getCodigo());
        stmt.setString(2, almacen.getCodigo());
        ResultSet result = stmt.executeQuery();
        if (result.next())
            stock = new Stock(result.getString(1), articulo, almacen, result.getInt(2));
        if (result != null)
            result.close();
        if (stmt != null)
            stmt.close();
        return stock;
    }

    /**
     * Lists the article's positive stock rows in every warehouse except the given one, largest
     * first. For example, 10 needed from warehouses holding 8, 5 and 2 takes all 8, then 2 of the
     * 5, and leaves the last untouched. Each row costs one more query to load its warehouse
     * through gbd.
     */
    private List<Stock> getOtrosStocks(Connection conn, Articulo articulo, Almacen almacen) throws SQLException, ExcepcionDeAplicacion {
        Debug.prec(conn);
        Debug.prec(articulo);
        List<Stock> stocks = new ArrayList<Stock>();
        String sql = "select codigo, codigoAlmacen, stockPrevisto from StockPrevisto where stockPrevisto > 0 and codigoarticulo = ? and codigoAlmacen<>? order by stockPrevisto DESC" ;
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, articulo.getCodigo());
        stmt.setString(2, almacen.getCodigo());
        ResultSet result = stmt.executeQuery();
        while (result.next()) {
            Almacen alm = gbd.getAlmacen(conn, result.getString(2));
            Stock s = new Stock(result.getString(1), articulo, alm, result.getInt(3));
            stocks.add(s);
        }
        if (result != null)
            result.close();
        if (stmt != null)
            stmt.close();

        return stocks;
    }

    /**
     * Loads every planned restock with a positive quantity, in any warehouse, including the
     * serving one. A restock at another warehouse is moved to the next working day after its entry
     * date to allow for the transfer; one at the serving warehouse keeps its own date. The list is
     * then sorted as the comment below says.
     */
    private List<Reposicion> getReposiciones(Connection conn, Articulo articulo, Almacen almaServicio) throws SQLException, ExcepcionDeAplicacion {
        Debug.prec(conn);
        Debug.prec(articulo);
        Debug.prec(almaServicio);
        List<Reposicion> repo = new ArrayList<Reposicion>();
        String sql = "select codigo, codigoAlmacen, cantidadPrevista, fechaEntrada from ReposicionPrevista where cantidadPrevista > 0 and codigoArticulo = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, articulo.getCodigo());
        ResultSet result = stmt.executeQuery();

        while (result.next()) {
            Almacen almo = gbd.getAlmacen(conn, result.getString(2));
            Calendar fecha = Calendar.getInstance();
            fecha.setTime(new Date(result.getTimestamp(4).getTime()));
            // Warehouses are compared by code, not by object identity.
            if (!almo.getCodigo().equals(almaServicio.getCodigo())) {
                fecha = Calendario.siguienteLaborable(fecha);
            }
            Reposicion rp = new Reposicion(result.getString(1), articulo, almo, result.getInt(3), fecha);
            repo.add(rp);
        }
        if (result != null)
            result.close();
        if (stmt != null)
            stmt.close();
        // Por fecha; a igual fecha, primero las del almacén de servicio
        Collections.sort(repo, new Comparator<Reposicion>()
        {
            @Override
            public int compare(Reposicion r1, Reposicion r2) {
                Calendar f1 = r1.getFecha();
                Calendar f2 = r2.getFecha();
                Calendario.normaliza(f1);
                Calendario.normaliza(f2);
                // The tie-break works on this comparison. Serving versus other warehouse gives -1,
                // other versus serving gives +1, and both or neither give 0.
                int retorno = Long.compare(f1.getTime().getTime(), f2.getTime().getTime());
                if (retorno == 0) {
                    if (r1.getDestino().getCodigo().equals(almaServicio.getCodigo()))
                        retorno -= 1;
                    if (r2.getDestino().getCodigo().equals(almaServicio.getCodigo()))
                        retorno += 1;
                }
                return retorno;
            }

            /* (non-Javadoc)
             * @see java.util.Comparator#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj) {
                return false;
            }
        });

        return repo;
    }

    /**
     * Records that cantidad units of the line's article move from origen to destino, arriving on
     * fecha. Columns are positional: origin, destination, timestamp, line code, quantity, article
     * code. Every caller passes the serving warehouse as destino.
     */
    private void programaTransito(Connection conn, Almacen origen, Almacen destino, Calendar fecha,Linea linea, int cantidad) throws SQLException {
        Debug.prec(conn);
        Debug.prec(linea);
        Debug.prec(origen);
        Debug.prec(destino);
        Debug.prec(fecha);
        Debug.prec(cantidad > 0,"Cantidad <= 0");

        String sql = "insert into TransitoMercancia values(?,?,?,?,?,?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        if (stmt != null){
            stmt.setString(1, origen.getCodigo());
            stmt.setString(2, destino.getCodigo());
            stmt.setTimestamp(3, new Timestamp(fecha.getTime().getTime()));
            stmt.setString(4, linea.getCodigo());
            stmt.setInt(5,cantidad);
            stmt.setString(6, linea.getArticulo().getCodigo());
            stmt.executeUpdate();
            stmt.close();
        }
    }

    /**
     * Inserts the order row and then one row per line through the same stmL. The delivery address
     * is split into street, postal code, city and province, followed by the cursado flag. The
     * caller owns both statements and the transaction.
     */
    private void grabaPedido(PreparedStatement stmP, PreparedStatement stmL,
            Pedido pedido) throws SQLException {
        stmP.setString(1, pedido.getCodigo());
        stmP.setString(2, pedido.getCliente().getCodigo());
        stmP.setTimestamp(3, new Timestamp(pedido.getFechaCierre().getTime().getTime()));
        stmP.setString(4,pedido.getDirEntrega().getCalle());
        stmP.setString(5,pedido.getDirEntrega().getCp());
        stmP.setString(6,pedido.getDirEntrega().getCiudad());
        stmP.setString(7,pedido.getDirEntrega().getProvincia());
        stmP.setBoolean(8, pedido.isCursado());
        
        stmP.executeUpdate();

        for (Linea linea : pedido.getLineas()) {
            grabaLinea(stmL, linea, pedido.getCodigo());
        }
    }

    private void grabaLinea(PreparedStatement stmL, Linea linea, String codPedido) throws SQLException {
        // Linea (codigo, codigoPedido, articulo, cantidad, precioBase,
        // fechaEntregaDeseada, fechaEntregaPrevista, fechaEntregaReal, fechaRecepcion, precioReal)
        stmL.setString(1, linea.getCodigo());
        stmL.setString(2, codPedido);
        stmL.setString(3,linea.getArticulo().getCodigo());
        stmL.setInt(4, linea.getCantidad());
        stmL.setDouble(5, linea.getPrecioBase());
        // JDBC binds by index, so setting parameter 10 out of order is harmless as long as all ten
        // are set before executeUpdate.
        stmL.setDouble(10, linea.getPrecioReal());
        // Each of the four optional dates is stored as SQL NULL when its Calendar is null.
        if (linea.getFechaEntregaDeseada() != null)
            stmL.setTimestamp(6, new Timestamp(linea.getFechaEntregaDeseada().getTime().getTime()));
        else
            stmL.setTimestamp(6, null);
        if (linea.getFechaEntregaPrevista() != null)
            stmL.setTimestamp(7, new Timestamp(linea.getFechaEntregaPrevista().getTime().getTime()));
        else 
            stmL.setTimestamp(7, null);
        if (linea.getFechaEntregaReal() != null)
            stmL.setTimestamp(8, new Timestamp(linea.getFechaEntregaReal().getTime().getTime()));
        else 
            stmL.setTimestamp(8, null);
        if (linea.getFechaRecepcion() != null)
            stmL.setTimestamp(9, new Timestamp(linea.getFechaRecepcion().getTime().getTime()));
        else 
            stmL.setTimestamp(9, null);
        
        stmL.executeUpdate();
    }

    /**
     * Loads one closed order with its lines on a pooled connection and returns null when no order
     * has that code.
     */
    public Pedido getPedido(String codigoPedido) throws ExcepcionDeAplicacion {
        Pedido pedido = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            pedido = getPedido(conn, codigoPedido);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null)
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
        }
        return pedido;
    }

    /**
     * Reads the order row and, only if it exists, all its Linea rows, turning stored timestamps
     * into Calendars. precioReal is copied from its column onto each line.
     */
    private Pedido getPedido(Connection conn, String codigoPedido) throws SQLException {
        Pedido pedido = null;
        String sql = "select * from Pedido where codigo=?";
        PreparedStatement stmtPedidos = conn.prepareStatement(sql);
        stmtPedidos.setString(1, codigoPedido);
        ResultSet resultPedidos = stmtPedidos.executeQuery();
        if (resultPedidos.next()){
            Cliente cliente = gbd.getCliente(conn, resultPedidos.getString("codigoCliente"));
            Calendar fechaCierre = Calendar.getInstance();
            fechaCierre.setTime(new Date(resultPedidos.getTimestamp("fechaCierre").getTime()));
            Direccion dire = new Direccion(resultPedidos.getString("calle"),resultPedidos.getString("CP"),
            		resultPedidos.getString("ciudad"),resultPedidos.getString("provincia"));
            pedido = new Pedido(resultPedidos.getString("codigo"), fechaCierre, cliente,resultPedidos.getBoolean("cursado"));
            pedido.setDirEntrega(dire);
        }

        if (resultPedidos != null)
            resultPedidos.close();
        // Lines are queried only when the header was found, so an unknown code costs a single
        // query.
        if (pedido != null) {
            PreparedStatement stmtLineas = conn.prepareStatement("select * from Linea where codigoPedido=?");
            stmtLineas.setString(1, pedido.getCodigo());
            ResultSet resultLineas = stmtLineas.executeQuery();

            while(resultLineas.next()) {

                Calendar fecEsperada = null;
                Calendar fecPrevista = null;
                Calendar fecReal = null;
                Calendar fecRecepcion = null; 

                // wasNull reports on the column read just before it, so each check must
                // immediately follow its own getTimestamp.
                Timestamp fechaEsperada = resultLineas.getTimestamp("fechaEntregaDeseada");
                if (!resultLineas.wasNull()){
                    fecEsperada = Calendar.getInstance();
                    fecEsperada.setTime(new Date(fechaEsperada.getTime()));
                }

                // JDBC matches column labels without regard to case, so the upper-case labels read
                // the same columns grabaLinea writes.
                Timestamp fechaPrevista = resultLineas.getTimestamp("FECHAENTREGAPREVISTA");
                if (!resultLineas.wasNull()){
                    fecPrevista = Calendar.getInstance();
                    fecPrevista.setTime(new Date(fechaPrevista.getTime()));
                }

                Timestamp fechaReal = resultLineas.getTimestamp("FECHAENTREGAREAL");
                if (!resultLineas.wasNull()){
                    fecReal = Calendar.getInstance();
                    fecReal.setTime(new Date(fechaReal.getTime()));
                }

                Timestamp fechaRecepcion = resultLineas.getTimestamp("FECHARECEPCION");
                if (!resultLineas.wasNull()){
                    fecRecepcion = Calendar.getInstance();
                    fecRecepcion.setTime(new Date(fechaRecepcion.getTime()));
                }

                // Each line costs one more query to load its article through gbd.
                Linea linea = new Linea(resultLineas.getString("codigo"), gbd.getArticulo(conn,resultLineas.getString("codigoArticulo")),resultLineas.getInt("cantidad"), fecEsperada);
                linea.setFechaEntregaPrevista(fecPrevista);
                linea.setFechaEntregaReal(fecReal);
                linea.setFechaRecepcion(fecRecepcion);
                linea.setPrecioReal(resultLineas.getDouble("precioReal"));
                pedido.addLinea(linea);
            }
            if (resultLineas != null)
                resultLineas.close();
            stmtLineas.close();
        }

        stmtPedidos.close();
        return pedido;
    }

    /**
     * Lists every closed order of the customer in full. The code query runs through
     * ConnectionManager.prepareStatement. Its statement's connection is reused for each getPedido
     * call, so the full orders are read while the code result set is still open.
     */
    public List<Pedido> getPedidos(String codCliente) throws ExcepcionDeAplicacion {
        List<Pedido> pedidos = new ArrayList<Pedido>();
        String sql = "select codigo from Pedido where codigoCliente=?";
        PreparedStatement stmt = null;
        try {
            stmt = ConnectionManager.prepareStatement(sql);
            stmt.setString(1, codCliente);
            ResultSet results = stmt.executeQuery();
            while (results.next()) {
                String codigo = results.getString(1);
                Pedido ped = getPedido(stmt.getConnection(),codigo);
                Debug.check(ped);
                pedidos.add(ped);
            }

            if (results != null)
                results.close();
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (stmt != null) {
                try {
                    ConnectionManager.closeStatement(stmt);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return pedidos;
    }

    /**
     * Returns the customer's draft order with its lines, or null when the customer has none. Only
     * the first matching draft row is read. Lines are rebuilt without a price argument, since the
     * LineaEnRealizacion constructor here takes code, order, article, quantity and desired date.
     */
    public PedidoEnRealizacion getPedidoEnRealizacion(String codigoCliente) throws ExcepcionDeAplicacion {
        PedidoEnRealizacion pedido = null;
        String sql = "select * from PedidoEnRealizacion where codigoCliente=?";
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            PreparedStatement stmtPeds = conn.prepareStatement(sql);
            stmtPeds.setString(1, codigoCliente);
            ResultSet resultPeds = stmtPeds.executeQuery();

            if (resultPeds.next()) {
                Cliente cliente = gbd.getCliente(conn, codigoCliente);
                Calendar inicio = Calendar.getInstance();
                inicio.setTime(new Date(resultPeds.getTimestamp("fechaInicio").getTime()));
                pedido = new PedidoEnRealizacion(resultPeds.getString("codigo"), cliente, inicio);
            }

            if (resultPeds != null) {
                resultPeds.close();
                stmtPeds.close();
            }

            // The line query runs only for a found draft and reuses the same variables for the
            // second statement.
            if (pedido != null) {
                stmtPeds = conn.prepareStatement("select * from LineaEnRealizacion where codigoPedido=?");
                stmtPeds.setString(1, pedido.getCodigo());
                resultPeds =  stmtPeds.executeQuery();

                while (resultPeds.next()) {
                    Timestamp fechaEsperada = resultPeds.getTimestamp("fechaEntregaDeseada");
                    Calendar fechaDeseada = null;
                    // A NULL desired date gives a line whose desired date is null.
                    if (!resultPeds.wasNull()) {
                        fechaDeseada = Calendar.getInstance();
                        fechaDeseada.setTime(new Date(fechaEsperada.getTime()));
                    }

                    pedido.addLinea(
                            new LineaEnRealizacion(resultPeds.getString("codigo"), 
                                    pedido, 
                                    gbd.getArticulo(conn, resultPeds.getString("codigoArticulo")), 
                                    resultPeds.getInt("cantidad"), fechaDeseada));
                }

                if (resultPeds != null) {
                    resultPeds.close();
                    stmtPeds.close();
                }
            }
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null) {
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return pedido;
    }

    /**
     * Deletes the customer's draft lines, then the draft header, both keyed by customer code.
     * Lines go first because their delete finds the draft code through a subquery on
     * PedidoEnRealizacion, which would match nothing once the header is gone. The scalar subquery
     * expects at most one draft per customer.
     */
    private void borraPedidoEnRealizacion(Connection conn, PedidoEnRealizacion pedido) throws SQLException {
        String sqlL = "DELETE FROM LineaEnRealizacion WHERE codigoPedido = (select codigo from PedidoEnRealizacion where codigoCliente=?)";
        String sqlP = "DELETE FROM PedidoEnRealizacion WHERE codigoCliente = ?";
        PreparedStatement stmtBrr = conn.prepareStatement(sqlL);
        stmtBrr.setString(1, pedido.getCliente().getCodigo());
        stmtBrr.executeUpdate();
        stmtBrr.close();
        stmtBrr = conn.prepareStatement(sqlP);
        stmtBrr.setString(1, pedido.getCliente().getCodigo());
        stmtBrr.executeUpdate();
        stmtBrr.close();
    }

    /*
     * PEDIDOS EN REALIZACIÓN
     */
    public void anulaPedido(PedidoEnRealizacion pedido) throws ExcepcionDeAplicacion {
        Debug.prec(pedido);
        Connection conn = null;
        try {
            // Borrar el pedido en realización
            conn = ConnectionManager.getConnection();
            conn.setAutoCommit(false);
            borraPedidoEnRealizacion(conn, pedido);
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e1) {
                throw new ExcepcionDeAplicacion(e1);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            try {
                if (conn != null)
                    ConnectionManager.returnConnection(conn);
            } catch (SQLException e) {
                throw new ExcepcionDeAplicacion(e);
            }

        }
    }

    /**
     * Delete and re-insert share one transaction, so a failed insert rolls back to the previously
     * stored draft.
     */
    public void grabaPedidoEnRealizacion(PedidoEnRealizacion pedido) throws ExcepcionDeAplicacion {
        Debug.prec(pedido);
        Connection conn = null;
        try {
            // Sustituye el pedido en realización guardado (y sus lineas) por el actual
            conn = ConnectionManager.getConnection();
            conn.setAutoCommit(false);
            borraPedidoEnRealizacion(conn, pedido);
            guardaPedidoEnRealizacion(pedido, conn);
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e1) {
                throw new ExcepcionDeAplicacion(e1);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            try {
                if (conn != null)
                    ConnectionManager.returnConnection(conn);
            } catch (SQLException e) {
                throw new ExcepcionDeAplicacion(e);
            }

        }
    }

    /**
     * Performs the same inserts as aniadePedidoEnRealizacion but on the caller's connection and
     * without committing, so it joins the caller's transaction.
     */
    private void guardaPedidoEnRealizacion(PedidoEnRealizacion pedido, Connection conn) throws SQLException {
        PreparedStatement stmP =  conn.prepareStatement("INSERT INTO PedidoEnRealizacion VALUES(?,?,?)");
        PreparedStatement stmL =  conn.prepareStatement("INSERT INTO LineaEnRealizacion VALUES(?,?,?,?,?,?)");

        stmP.setString(1, pedido.getCodigo());
        stmP.setTimestamp(2, new Timestamp(pedido.getInicio().getTime().getTime()));
        stmP.setString(3, pedido.getCliente().getCodigo());
        stmP.executeUpdate();

        if (stmP != null)
            stmP.close();

        for (LineaEnRealizacion lineaR : pedido.getLineas()) {	
            stmL.setString(1, lineaR.getCodigo());
            stmL.setString(2,lineaR.getArticulo().getCodigo());
            stmL.setInt(3, lineaR.getCantidad());
            stmL.setDouble(4, lineaR.getPrecio());
            if (lineaR.getFechaEntregaDeseada() != null)
                stmL.setTimestamp(5, new Timestamp(lineaR.getFechaEntregaDeseada().getTime().getTime()));
            else
                stmL.setTimestamp(5, null);
            stmL.setString(6, pedido.getCodigo());	
            stmL.executeUpdate();
        }

        if (stmL != null)
            stmL.close();

    }

    /*
     * PEDIDOS ANULADOS
     */
    public void anulaPedido(Pedido pedido) throws ExcepcionDeAplicacion {
        Debug.prec(pedido);
        Connection conn = null;
        try {
            // Guardar en pedidos y lineas anuladas, borrar las reservas
            // y tránsitos de cada linea y, por último, borrar el pedido
            conn = ConnectionManager.getConnection();
            conn.setAutoCommit(false);

            String sql1L = "DELETE FROM Linea WHERE codigoPedido = ?";
            String sql1P = "DELETE FROM Pedido WHERE codigo = ?";
            PreparedStatement stmP =  conn.prepareStatement("INSERT INTO PedidoAnulado VALUES(?,?,?,?)");
            PreparedStatement stmL =  conn.prepareStatement("INSERT INTO LineaAnulada VALUES(?,?,?,?)");

            PreparedStatement stmRST =  conn.prepareStatement("DELETE FROM ReservaStock WHERE codigoLinea = ?");
            PreparedStatement stmRRP =  conn.prepareStatement("DELETE FROM ReservaReposicion WHERE codigoLinea = ?");
            PreparedStatement stmTM =  conn.prepareStatement("DELETE FROM TransitoMercancia WHERE codigoLinea = ?");

            stmP.setString(1, pedido.getCodigo());
            stmP.setTimestamp(2, new Timestamp(pedido.getFechaCierre().getTime().getTime()));
            // The cancellation time is the clock at this call; getPedidoAnulado later reads it
            // back as fechaAnulacion.
            stmP.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmP.setString(4, pedido.getCliente().getCodigo());
            stmP.executeUpdate();

            if (stmP != null)
                stmP.close();

            // Cancelled lines keep only code, article and quantity; prices and delivery dates are
            // not copied.
            for (Linea linea : pedido.getLineas()) {	
                stmL.setString(1, linea.getCodigo());
                stmL.setString(2,linea.getArticulo().getCodigo());
                stmL.setInt(3, linea.getCantidad());
                stmL.setString(4, pedido.getCodigo());	
                stmL.executeUpdate();

                // Borra el contenido de las reservas
                stmRST.setString(1, linea.getCodigo());	
                // Removes the stock reservations, restock reservations and transit rows that
                // calculaDisponibilidadLinea inserted for this line, all keyed by line code.
                stmRST.executeUpdate();

                stmRRP.setString(1, linea.getCodigo());	
                stmRRP.executeUpdate();

                stmTM.setString(1, linea.getCodigo());	
                stmTM.executeUpdate();
            }

            if (stmL != null)
                stmL.close();
            stmRST.close();
            stmRRP.close();
            stmTM.close();

            // The lines are deleted by order code before the order row itself, and both deletes
            // come after the copies above.
            PreparedStatement stmBrr = conn.prepareStatement(sql1L);
            if (stmBrr != null) {
                stmBrr.setString(1, pedido.getCodigo());
                stmBrr.executeUpdate();
                stmBrr.close();
            }
            stmBrr = conn.prepareStatement(sql1P);
            if (stmBrr != null) {
                stmBrr.setString(1, pedido.getCodigo());
                stmBrr.executeUpdate();
                stmBrr.close();
            }

            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                if (conn != null)
                    conn.rollback();
            } catch (SQLException e1) {
                throw new ExcepcionDeAplicacion(e1);
            }
            throw new ExcepcionDeAplicacion(e);
        } finally {
            try {
                if (conn != null)
                    ConnectionManager.returnConnection(conn);
            } catch (SQLException e) {
                throw new ExcepcionDeAplicacion(e);
            }

        }
    }

    /**
     * Loads every cancelled order of the customer in full. The per-order queries reuse the same
     * connection while the code result set is still open.
     */
    public List<PedidoAnulado> getPedidosAnulados(String codCliente) throws ExcepcionDeAplicacion {
        List<PedidoAnulado> pedidos = new ArrayList<PedidoAnulado>();
        String sql = "select codigo from PedidoAnulado where codigoCliente=?";
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            PreparedStatement stmt =  conn.prepareStatement(sql);
            stmt.setString(1, codCliente);
            ResultSet resultPeds = stmt.executeQuery();

            while (resultPeds.next()) {
                String codigo = resultPeds.getString(1);
                pedidos.add(getPedidoAnulado(codigo, stmt.getConnection()));
            }

            if (resultPeds != null) {
                resultPeds.close();
                stmt.close();
            }

        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null){
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return pedidos;
    }

    /**
     * Loads one cancelled order on a pooled connection and returns null when none has that code.
     */
    public PedidoAnulado getPedidoAnulado(String codigoPedido) throws ExcepcionDeAplicacion {
        PedidoAnulado pedidoAnulado = null;
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            pedidoAnulado = getPedidoAnulado(codigoPedido, conn);
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null){
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return pedidoAnulado;
    }

    /**
     * Reads the cancelled header, then its lines only if the header exists. Each LineaAnulada gets
     * its code, its article loaded through gbd, and its quantity.
     */
    private PedidoAnulado getPedidoAnulado(String codigo, Connection conn) throws SQLException {
        PedidoAnulado pedido = null;
        PreparedStatement stmtPeds = conn.prepareStatement("select * from PedidoAnulado where codigo=?");
        stmtPeds.setString(1, codigo);
        ResultSet resultPeds =  stmtPeds.executeQuery();
        if (resultPeds.next()) {
            Cliente cliente = gbd.getCliente(conn, resultPeds.getString("codigoCliente"));
            Calendar fechaCierre = Calendar.getInstance();
            fechaCierre.setTime(new Date(resultPeds.getTimestamp("fechaCierre").getTime()));
            Calendar fechaAnulacion = Calendar.getInstance();
            fechaAnulacion.setTime(new Date(resultPeds.getTimestamp("fechaAnulacion").getTime()));
            pedido = new PedidoAnulado(resultPeds.getString("codigo"),fechaCierre, fechaAnulacion, cliente);
            
        }

        if (resultPeds != null)
            resultPeds.close();
        stmtPeds.close();

        if (pedido != null) {
            stmtPeds = conn.prepareStatement("select * from LineaAnulada where codigoPedido=?");
        	stmtPeds.setString(1, codigo);
            resultPeds =  stmtPeds.executeQuery();
            while (resultPeds.next()) {
                pedido.addLinea(new LineaAnulada(resultPeds.getString("codigo"), 
                        gbd.getArticulo(conn, resultPeds.getString("codigoArticulo")), resultPeds.getInt("cantidad")));
            }
            if (resultPeds != null)
                resultPeds.close();
            stmtPeds.close();
        }

        return pedido;
    }

    /**
     * An order is pending when at least one of its lines has no reception date.
     * getPedidosCompletados uses the negated condition, so each order of the customer lands in
     * exactly one of the two lists.
     */
    public List<Pedido> getPedidosPendientes(String codCliente) throws ExcepcionDeAplicacion {
        List<Pedido> pedidos = new ArrayList<Pedido>();
        String sql =    "select codigo from Pedido where codigoCliente=? " 
        				+ "and exists (select null from linea where codigoPedido = Pedido.codigo and fechaRecepcion is null)";
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            PreparedStatement stmt =  conn.prepareStatement(sql);
            stmt.setString(1, codCliente);
            ResultSet results = stmt.executeQuery();

            while (results.next()) {
                String codigo = results.getString(1);
                Pedido ped = getPedido(stmt.getConnection(),codigo);
                Debug.check(ped);
                
                pedidos.add(ped);
            }

            if (results != null) {
                results.close();
                stmt.close();
            }
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null) {
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }

        return pedidos;
    }

    /**
     * Uses NOT EXISTS over lines without a reception date, so an order with no lines at all counts
     * as completed.
     */
    public List<Pedido> getPedidosCompletados(String codCliente) throws ExcepcionDeAplicacion {
        List<Pedido> pedidos = new ArrayList<Pedido>();
        String sql =    "select codigo from Pedido where codigoCliente=? " 
        				+ "and not exists (select null from linea where codigoPedido = Pedido.codigo and fechaRecepcion is null)";
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            PreparedStatement stmt =  conn.prepareStatement(sql);
            stmt.setString(1, codCliente);
            ResultSet results = stmt.executeQuery();

            while (results.next()) {
                String codigo = results.getString(1);
                Pedido ped = getPedido(stmt.getConnection(),codigo);
                Debug.check(ped);
                
                pedidos.add(ped);
            }

            if (results != null) {
                results.close();
                stmt.close();
            }
        } catch (SQLException e) {
            throw new ExcepcionDeAplicacion(e);
        } finally {
            if (conn != null) {
                try {
                    ConnectionManager.returnConnection(conn);
                } catch (SQLException e) {
                    throw new ExcepcionDeAplicacion(e);
                }
            }
        }
        return pedidos;
    }

    /**
     * Gives the unit price after any percentage discount in oferta. The left join plus
     * ifnull(descuento,0) keeps the full PVP for articles with no offer. For example, PVP 200 with
     * descuento 15 gives 200*85/100 = 170. An unknown article code yields 0.0, and if several
     * offer rows match only the first is used.
     */
    private double getPrecioUnitarioOferta(String codArticulo, Connection conn) throws SQLException {
        String sql = "select PVP*(100-ifnull(descuento,0))/100 from articulo left outer join oferta on articulo.CODIGO = oferta.CODIGOARTICULO where codigo = ?";
        PreparedStatement stmt;
        ResultSet result;
        double precio = 0.0;

        stmt = conn.prepareStatement(sql);
        stmt.setString(1, codArticulo);
        result = stmt.executeQuery();
        if (result.next()) {
            precio =  result.getDouble(1);
        }
        result.close();
        stmt.close();
        return precio;
    }

    /**
     * Opens a pooled connection for the private overload below and returns it whether pricing
     * succeeds or fails.
     */
    public double getPrecioOferta(String codArticulo, int cantidad) throws ExcepcionDeAplicacion {
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            return getPrecioOferta(codArticulo, cantidad, conn);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExcepcionDeAplicacion(e);
        } finally {
            try {
                if (conn != null)
                    ConnectionManager.returnConnection(conn);
            } catch (SQLException e) {
                throw new ExcepcionDeAplicacion(e);
            }
        }
    }

    /**
     * The unit price comes from getPrecioUnitarioOferta. The oferta3x2 rule applies when the
     * article has a row there; otherwise the price is quantity times the unit price.
     */
    private double getPrecioOferta(String codArticulo, int cantidad,Connection conn) throws SQLException {
        String sql = "select aComprar, aPagar from oferta3x2 where codigoArticulo = ?";
        PreparedStatement stmt;
        ResultSet result;
        double precioUnitario = 0.0;
        double precio = 0.0;

        precioUnitario = getPrecioUnitarioOferta(codArticulo, conn);
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, codArticulo);
        result = stmt.executeQuery();

        if(result.next()) {
            int aComprar = result.getInt(1);
            int aPagar = result.getInt(2);
            // Integer division counts the complete offer batches. With aComprar 3, aPagar 2 and 7
            // units, 7/3 = 2 batches pay 2*2 = 4 units, and 7%3 = 1 loose unit is added. So 5
            // units are charged at the discounted unit price.
            precio = (cantidad/aComprar * aPagar + cantidad % aComprar) * precioUnitario;
        } else {
            precio = cantidad * precioUnitario;
        }
        result.close();
        stmt.close();
        return precio;
    }

    /**
     * Computes two candidate totals and returns the lower. One is the offer price: the discounted
     * unit price, with any 3x2-style rule. The other is PVP times quantity, reduced by the
     * client's preferential discount. The discount applies only to clients listed in
     * clientePreferente. When incrfact is set, this year's billing must also grow by more than
     * incrfact percent over last year's. An unknown article leaves the list total at 0.0.
     */
    public double getPrecioLineaCliente(String codArticulo, int cantidad, String codCliente, Connection conn) throws SQLException {
        double precioTotal = 0.0;
        double precioCantidad = getPrecioOferta(codArticulo, cantidad, conn);
        PreparedStatement stmt = conn.prepareStatement("select PVP from Articulo where codigo = ?");
        stmt.setString(1, codArticulo);
        ResultSet result = stmt.executeQuery();
        if (result.next()) {
            precioTotal = result.getDouble(1) * cantidad;
        }
        result.close();
        stmt.close();
        stmt = conn.prepareStatement("select descuento, incrfact from clientePreferente where codigoCliente = ?");
        stmt.setString(1, codCliente);
        result = stmt.executeQuery();
        if (result.next()) {
            double descuento = result.getDouble(1);
            double incrFact= result.getDouble(2);	

            // wasNull refers to incrfact, the last column read, so a NULL incrfact skips the
            // billing test and keeps the discount.
            if (!result.wasNull()) {
                int anioActual = Calendar.getInstance().get(Calendar.YEAR);
                double factActual= 0.0;
                double factAnterior = 0.0;

                PreparedStatement stmtFC = conn.prepareStatement("select importe from facturacion where anio=? and codigoCliente = ?");
                // Billing is read for the current calendar year here and for the previous year
                // below; a missing row leaves the figure at 0.0.
                stmtFC.setString(1, "" + anioActual);
                stmtFC.setString(2, codCliente);
                ResultSet resultFC = stmtFC.executeQuery();
                if (resultFC.next()) {
                    factActual = resultFC.getDouble(1);
                }
                resultFC.close();
                stmtFC.close();
                PreparedStatement stmtFP = conn.prepareStatement("select importe from facturacion where anio=? and codigoCliente = ?");
                stmtFP.setString(1, "" + (anioActual-1));
                stmtFP.setString(2, codCliente);
                ResultSet resultFP = stmtFP.executeQuery();
                if (resultFP.next()) {
                    factAnterior = resultFP.getDouble(1);
                }
                resultFP.close();
                stmtFP.close();

                // The discount is dropped when there was no billing last year or growth does not
                // exceed incrfact. Last year 1000 and this year 1200 is 20% growth: incrfact 10
                // keeps the discount, while incrfact 20 drops it because 20 <= 20.
                if (factAnterior == 0 || (factActual - factAnterior)/factAnterior * 100 <= incrFact) {
                    descuento = 0.0;
                }
            }
            // For example PVP 100, quantity 3 and descuento 10 give 300*90/100 = 270.
            precioTotal = precioTotal * (100 - descuento)/100;
        }
        result.close();
        stmt.close();

        // When both totals are equal, as for an article without offers and a non-preferential
        // client, precioTotal is returned.
        return precioCantidad < precioTotal ? precioCantidad : precioTotal;
    }

    /**
     * Wraps the overload above with its own pooled connection; calculaPrecios calls this once per
     * line when an order is closed.
     */
    public double getPrecioLineaCliente(String codArticulo, int cantidad,
            String codCliente) throws ExcepcionDeAplicacion {
        Connection conn = null;
        try {
            conn = ConnectionManager.getConnection();
            return getPrecioLineaCliente(codArticulo, cantidad, codCliente, conn);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExcepcionDeAplicacion(e);
        } finally {
            try {
                if (conn != null)
                    ConnectionManager.returnConnection(conn);
            } catch (SQLException e) {
                throw new ExcepcionDeAplicacion(e);
            }
        }
    }

}
