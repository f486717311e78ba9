/*
 * Tests Calendario against the base data, where Festivo starts empty, so at first only weekends
 * are non-working days.
 */
package paw.util;

import static org.junit.jupiter.api.Assertions.*;
import static paw.BD.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import paw.bd.GestorBD;

class CalendarioTest {

	@Test
	void diasLaborables() throws Exception {
		datosBase();
		// A Friday and the Monday after it, both at 10:30, with the Saturday between counted as a
		// holiday; siguienteLaborable skips the weekend, keeps the time and leaves the Friday
		// unchanged.
		Calendar viernes = new GregorianCalendar(2026, Calendar.DECEMBER, 18, 10, 30);
		Calendar lunes = new GregorianCalendar(2026, Calendar.DECEMBER, 21, 10, 30);
		assertFalse(Calendario.isFestivo(viernes));
		assertTrue(Calendario.isFestivo(new GregorianCalendar(2026, Calendar.DECEMBER, 19)));
		assertEquals(lunes, Calendario.siguienteLaborable(viernes));
		assertEquals(18, viernes.get(Calendar.DAY_OF_MONTH));
		// Once that Monday is in Festivo, the next working day after the Friday moves on to the
		// Tuesday.
		ejecuta("INSERT INTO Festivo VALUES ('2026-12-21')");
		assertTrue(new GestorBD().isFestivo(lunes));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 22, 10, 30), Calendario.siguienteLaborable(viernes));
	}

	@Test
	void normalizaYMismoDia() {
		Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 5, 17, 45, 12);
		c.set(Calendar.MILLISECOND, 300);
		// normaliza clears the hour, minute, second and millisecond. mismoDia then ignores the
		// time of day but not the year, and treats two nulls as the same day but a single null as
		// not.
		Calendario.normaliza(c);
		assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5), c);
		assertTrue(Calendario.mismoDia(c, new GregorianCalendar(2026, Calendar.MARCH, 5, 23, 59)));
		assertFalse(Calendario.mismoDia(c, new GregorianCalendar(2025, Calendar.MARCH, 5)));
		assertTrue(Calendario.mismoDia(null, null));
		assertFalse(Calendario.mismoDia(c, null));
	}
}
