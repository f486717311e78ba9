/*
 * Checked exception for a failed business task. It can carry a nested exception whose class and
 * message are appended to its own message.
 */
package paw.model;

/**
 * Excepcion lanzada cuando ocurre una situacion que provoca que la tarea del
 * negocio falle
 * */

public class ExcepcionDeAplicacion extends Exception {
    private Throwable nested;

    public ExcepcionDeAplicacion() {
        super();
    }

    public ExcepcionDeAplicacion(String msg) {
        super(msg);
    }

    public ExcepcionDeAplicacion(Exception e) {
        this(null, e);
    }

    public ExcepcionDeAplicacion(String msg, Exception e) {
        super(msg);
        this.nested = e;
    }

    @Override
    public String getMessage() {
        // With only a cause, the base message is null, so the result reads like
        // "null[java.sql.SQLException:...]".
        String msg = super.getMessage();
        if (nested != null) {
            msg += "[" + nested.getClass().getName() + ":" + nested.getMessage() + "]";
        }
        return msg;
    }
}
