/*
 * Hands out JDBC connections and statements to the rest of the bd package. A static initializer
 * loads the driver class named in ConstantesConexion and then looks up a DataSource in JNDI. If
 * the driver class is missing or the lookup throws NamingException, ds stays null and
 * getConnection falls back to DriverManager with the configured URL, user and password.
 * getStatement and prepareStatement each open a fresh connection for the statement they return, so
 * the caller must finish with closeStatement.
 */
package paw.bd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import paw.debug.Debug;

public class ConnectionManager {
    /**
     * Null when the JNDI lookup failed or was never reached; getConnection picks its path on this
     * value.
     */
    private static DataSource ds;

    static {
        try {
            // Runs first, so a ClassNotFoundException skips the lookup and also leaves ds null.
            Class.forName(ConstantesConexion.DRIVERCLASS);
            ds = getDataSourceDeEntorno();
        } catch (NamingException e) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, e.getMessage());
        } catch (ClassNotFoundException e) {
            Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, "No se ha podido cargar el driver JDBC " + ConstantesConexion.DRIVERCLASS, e.getMessage());
        }
    }

    private static DataSource getDataSourceDeEntorno() throws NamingException {
        return (DataSource) new InitialContext().lookup("java:comp/env/" + ConstantesConexion.DS);
    }

    /**
     * Devuelve una conexion con la BD tomada del pool
     *
     * @return Conexion con la BD
     */
    public static Connection getConnection() throws SQLException {
        Connection cn = null;
        if (ds == null) {
            // Sin DataSource se intenta hasta 5 veces con DriverManager
            for (int i = 0; i < 5; i++) {
                try {
                    cn = DriverManager.getConnection(ConstantesConexion.URL, ConstantesConexion.USER, ConstantesConexion.PWD);
                    return cn;
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The fifth failure (i == 4) rethrows the last SQLException; earlier failures
                    // are printed and retried at once, with no pause.
                    if (i == 4) {
                        throw e;
                    }
                }
            }
        } else {
            cn = ds.getConnection();
        }

        return cn;
    }

    public static void returnConnection(Connection cn) throws SQLException {
        if (cn != null) {
            cn.close();
        }
    }

    /**
     * <p>
     * Devuelve una Statement sobre la que se pueden hacer consultas a la BD
     *
     * @return Statement con la BD
     */
    public static Statement getStatement() throws SQLException {
        // The returned Statement is the only handle on this connection, so pass it to
        // closeStatement to release both.
        Connection cn = getConnection();
        Debug.check(cn, "No se ha podido obtener una conexion a la BD " + ConstantesConexion.URL);
        return cn.createStatement();
    }

    public static PreparedStatement prepareStatement(String sql) throws SQLException {
        Connection cn = getConnection();
        Debug.check(cn, "No se ha podido obtener una conexion a la BD " + ConstantesConexion.URL);
        try {
            return cn.prepareStatement(sql);
        } catch (SQLException e) {
            // The caller never receives a statement to close this connection through, so it is
            // closed here before rethrowing.
            cn.close();
            throw e;
        }
    }

    public static void closeStatement(Statement st) throws SQLException {
        Debug.prec(st, "Me has pasado un statement null");
        // Fetched before the statement is closed, because JDBC methods called on a closed
        // Statement throw SQLException.
        Connection cn = st.getConnection();
        st.close();
        cn.close();
    }
}
