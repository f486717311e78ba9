/*
 * Holds the four parts of a postal address, set once in the constructor and read through getters,
 * and lets two addresses be compared part by part and printed on one line.
 */
package paw.model;

import java.io.Serializable;

@SuppressWarnings("serial")

public class Direccion implements Serializable {
	private String calle, cp, ciudad, provincia;

	public Direccion(String calle, String cp, String ciudad, String provincia) {
		this.calle = calle;
		this.cp = cp;
		this.ciudad = ciudad;
		this.provincia = provincia;
	}

	public String getCalle() {
		return calle;
	}

	public String getCp() {
		return cp;
	}

	public String getCiudad() {
		return ciudad;
	}

	public String getProvincia() {
		return provincia;
	}

	/**
	 * Compara las cuatro partes. null da false; un argumento que no sea una Direccion lanza
	 * IllegalArgumentException.
	 */
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof Direccion))
			throw new IllegalArgumentException("Esperaba un objeto de tipo Direccion");
		Direccion d = (Direccion) other;
		// Each getter of the argument is dereferenced with equals, so the other address must have
		// all four parts non-null.
		return (d.getCalle().equals(calle) &&
				d.getCp().equals(cp) &&
				d.getCiudad().equals(ciudad) &&
				d.getProvincia().equals(provincia));
	}

	/**
	 * For calle "Mayor 1", cp "28004", ciudad "C" and provincia "P" the result is "Mayor 1, 28004
	 * C (P)".
	 */
	public String toString() {
		return calle + ", " + cp + " " + ciudad + " (" + provincia + ")";
	}
}
