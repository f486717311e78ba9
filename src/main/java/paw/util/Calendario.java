package paw.util;

import java.util.Calendar;

import paw.bd.GestorBD;
import paw.debug.Debug;
import paw.model.ExcepcionDeAplicacion;

/**
 * Dias laborables: no lo son los sabados, los domingos ni las fechas de la tabla Festivo.
 */
public class Calendario {

	private static GestorBD gbd = new GestorBD();

	public static boolean isFestivo(Calendar c) throws ExcepcionDeAplicacion {
		Debug.prec(c, "Me has enviado una fecha nula");
		int dia = c.get(Calendar.DAY_OF_WEEK);
		return dia == Calendar.SATURDAY || dia == Calendar.SUNDAY || gbd.isFestivo(c);
	}

	/**
	 * Devuelve un Calendar nuevo con el primer dia no festivo posterior a c, a la misma hora. c no
	 * cambia.
	 */
	public static Calendar siguienteLaborable(Calendar c) throws ExcepcionDeAplicacion {
		Debug.prec(c, "Me has enviado una fecha nula");
		Calendar siguiente = (Calendar) c.clone();
		do {
			siguiente.add(Calendar.DATE, 1);
		} while (isFestivo(siguiente));
		return siguiente;
	}

	/**
	 * Lleva c al comienzo de su dia.
	 */
	public static void normaliza(Calendar c) {
		Debug.prec(c, "Me has enviado una fecha nula");
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Dos null son el mismo dia; uno solo, no.
	 */
	public static boolean mismoDia(Calendar c1, Calendar c2) {
		if (c1 == null || c2 == null)
			return c1 == c2;
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
