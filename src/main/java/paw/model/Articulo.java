package paw.model;

import java.io.Serializable;
import java.util.Objects;

import paw.debug.Debug;

@SuppressWarnings("serial")

public class Articulo implements Serializable {
	private String codigo, nombre, tipo, fabricante;
	private double pvp;
	private String foto, descripcion;

	/**
	 * nombre, tipo y fabricante no pueden estar en blanco; foto y descripcion pueden ser null. El
	 * codigo de un articulo nuevo lo fija insertaArticulo.
	 */
	public Articulo(String codigo, String nombre, double pvp, String tipo, String fabricante, String foto, String descripcion) {
		Debug.prec(nombre, "Nombre de articulo nulo");
		Debug.prec(tipo, "Tipo de articulo nulo");
		Debug.prec(fabricante, "Fabricante de articulo nulo");

		this.codigo = codigo;
		this.nombre = nombre;
		this.pvp = pvp;
		this.tipo = tipo;
		this.fabricante = fabricante;
		this.foto = foto;
		this.descripcion = descripcion;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNombre() {
		return nombre;
	}

	public double getPvp() {
		return pvp;
	}

	public String getTipo() {
		return tipo;
	}

	public String getFabricante() {
		return fabricante;
	}

	public String getFoto() {
		return foto;
	}

	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * Compara todos los campos. null da false; un argumento que no sea un Articulo lanza
	 * IllegalArgumentException.
	 */
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof Articulo))
			throw new IllegalArgumentException("Esperaba un objeto de tipo Articulo");
		Articulo a = (Articulo) other;
		return (Objects.equals(a.getCodigo(), codigo) &&
				a.getNombre().equals(nombre) &&
				a.getPvp() == pvp &&
				a.getTipo().equals(tipo) &&
				a.getFabricante().equals(fabricante) &&
				Objects.equals(a.getFoto(), foto) &&
				Objects.equals(a.getDescripcion(), descripcion));
	}
}
