/*
 * Reads the database connection settings once, when the class initializes, from
 * conexion.properties at the classpath root. It stores them in public static fields that
 * ConnectionManager reads.
 */
package paw.bd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import paw.debug.Debug;

public class ConstantesConexion {
    public static String DRIVERCLASS;
    public static String URL;
    public static String USER;
    public static String PWD;
    public static String DS;

    static {
        InputStream is = null;
        try {
            Properties props = new Properties();
            is = ConstantesConexion.class.getResourceAsStream("/conexion.properties");
            // A missing file throws the unchecked CheckException here, which the static
            // initializer turns into ExceptionInInitializerError.
            Debug.check(is, "No pudo cargarse el fichero de propiedades conexion.properties (situalo en la raiz)");
            props.load(is);
            DRIVERCLASS = props.getProperty("driverClass");
            URL = props.getProperty("url");
            USER = props.getProperty("user");
            PWD = props.getProperty("pwd");
            DS = props.getProperty("datasource");

            // driverClass and url must be non-blank because the String overload of check applies.
            // pwd, user and datasource only need to be present, so an empty value passes.
            Debug.check(DRIVERCLASS, "No pudo cargarse la propiedad 'driverClass'");
            Debug.check(PWD != null, "No pudo cargarse la propiedad 'pwd'");
            Debug.check(URL, "No pudo cargarse la propiedad 'url'");
            Debug.check(USER != null, "No pudo cargarse la propiedad 'user'");
            Debug.check(DS != null, "No pudo cargarse la propiedad 'datasource'");

        } catch (IOException e) {
            // An IOException only prints a warning and leaves every field null.
            Debug.warning("Error al inicializar las constantes de conexion a la BD: " + e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.getLogger(ConstantesConexion.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
    }
}
