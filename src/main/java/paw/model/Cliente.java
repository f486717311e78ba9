/*
 * Customer record with codigo, cif, nombre, email, tfno and a Direccion. It can be built field by
 * field through the no-argument constructor and setters, or through constructors that check their
 * required values first.
 */
package paw.model;

import java.io.Serializable;

import paw.debug.Debug;

public class Cliente implements Serializable{
	private String codigo,nombre,email,cif; 
	private Direccion direccion;
	private String tfno;
	
	/**
	 * Leaves every field null; callers fill them in through the setters.
	 */
	public Cliente(){
	}
	
	/**
	 * Every text argument except tfno must be non-blank; tfno may be null.
	 */
	public Cliente(String codigo, String cif,String nombre, String calle, String codigoPostal, String ciudad, String email,String provincia,String tfno) {
		Debug.prec(codigo,"C\u00c3\u00b3digo de cliente nulo");
		Debug.prec(nombre,"Nombre de cliente nulo");
		Debug.prec(calle,"Calle de cliente nula");
		Debug.prec(ciudad,"Ciudad de cliente nula");
		Debug.prec(codigoPostal,"C\u00c3\u00b3digo postal de cliente nulo");
		Debug.prec(cif,"CIF de cliente nulo");
		Debug.prec(email,"email de cliente nulo");
		Debug.prec(provincia,"provincia de cliente nulo");

		this.codigo=codigo;
		this.cif=cif;
		this.nombre=nombre;
		this.email=email;
		this.tfno=tfno;
		this.direccion=new Direccion(calle,codigoPostal,ciudad,provincia);
	}
	
	/**
	 * Leaves email and tfno null, and checks direccion only for null.
	 */
	public Cliente(String codigo, String cif, String nombre, Direccion direccion) {
		Debug.prec(codigo,"C\u00c3\u00b3digo de cliente nulo");
		Debug.prec(nombre,"Nombre de cliente nulo");
		Debug.prec(direccion,"Direcion de cliente nula");
		Debug.prec(cif,"CIF de cliente nulo");

		this.codigo=codigo;
		this.cif=cif;
		
		this.nombre=nombre;
		this.direccion=direccion;
	}
	
	
	public String getCodigo() {
		return codigo;
	}
	public String getNombre() {
		return nombre;
	}
	
	
	public String getCif() {
		return cif;
	}
	
	public String getEmail() {
		return email;
	}

	public Direccion getDireccion() {
		return direccion;
	}
	
	public String getTfno() {
		return tfno;
	}

	/*
	 * Datos que admiten cambios
	 */
	public void setDireccion(Direccion direccion) {
		// The setters perform no checks, so they can store null or blank values that the
		// constructors reject.
		this.direccion = direccion;
	}
	
	public void setCif(String cif) {
		this.cif = cif;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setTfno(String tfno) {
		this.tfno = tfno;
	}

	/**
	 * Null or any other type throws IllegalArgumentException. Equality rests on nombre, direccion,
	 * codigo and cif and ignores email and tfno, so two clients that differ only in contact data
	 * are equal.
	 */
	public boolean equals(Object other){
		if (!(other instanceof Cliente))
			throw new IllegalArgumentException("Esperaba un objeto de tipo Cliente");
		Cliente c=(Cliente)other;
		return (c.getNombre().equals(this.nombre) &&
				c.getDireccion().equals(this.direccion) &&
				c.getCodigo().equals(this.codigo) &&
				c.getCif().equals(this.cif));
	}
	
	public String toString(){
		return codigo + " / " + nombre + " ("+cif+") / " + direccion + ". Email: " +  email + ". Tfno: " + tfno;
	}
}
