/*
 * Turns article search criteria into SQL text. getWhere builds a where clause from the criteria
 * that are filled in, and getOrderBy builds an order by clause. Both results start with a space so
 * they can be appended to a query, and both methods are package-private.
 */
package paw.bd;

import java.math.BigDecimal;

import paw.debug.Debug;

public class CriteriosArticulo {
	private String tipo;
	private String fabricante;
	private String precio; //ini-fin
	private String nombre;
	private String orden;
	private boolean ascendente;
	
	
	private String codigo;
	
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getFabricante() {
		return fabricante;
	}
	public void setFabricante(String fabricante) {
		this.fabricante = fabricante;
	}
	public String getPrecio() {
		return precio;
	}
	public void setPrecio(String precio) {
		this.precio = precio;
	}
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	
	// Duplica las comillas simples para que el valor no cierre el literal SQL
	private static String escapar(String valor){
		return valor.replace("'", "''");
	}
	
	// Convierte el extremo de un rango de precios en un literal numerico SQL
	private static String numero(String valor){
		// A non-numeric bound throws NumberFormatException. Trimming lets " 100 " pass, and the
		// output is never in exponent form.
		return new BigDecimal(valor.trim()).toPlainString();
	}
	
	/**
	 * Each non-blank criterion becomes one condition, joined by " and". "-1" means no filter for
	 * tipo, fabricante, precio and nombre, but not for codigo. For example, tipo "TV" with precio
	 * "100-200" gives " where tipo ='TV' and pvp >=100 and pvp <200".
	 */
	String getWhere(){
		StringBuilder sb=new StringBuilder();
		boolean anterioresConCriterio=false;
		
		if (codigo!=null&&codigo.trim().length()!=0){
			anterioresConCriterio=true;
			sb.append(" codigo like '%").append(escapar(codigo)).append("%'");
		}
		    
		if (tipo!=null&&tipo.trim().length()!=0&&!tipo.equals("-1"))
		{
		   	if (anterioresConCriterio) sb.append(" and");
			sb.append(" tipo ='").append(escapar(tipo)).append("'");
			anterioresConCriterio=true;
		}
		
		if (fabricante!=null&&fabricante.trim().length()!=0&&!fabricante.equals("-1")){
			if (anterioresConCriterio) sb.append(" and");
			sb.append(" fabricante ='").append(escapar(fabricante)).append("'");
			anterioresConCriterio=true;
			
		}
				
		if (precio!=null&&precio.trim().length()!=0&&!precio.equals("-1")){
			if (anterioresConCriterio) sb.append(" and");
			// "100" or "100-" gives only a lower bound, since split drops a trailing empty piece.
			String[] rango=precio.split("-");
			sb.append(" pvp >=").append(numero(rango[0]));
			if (rango.length==2)
				sb.append(" and pvp <").append(numero(rango[1])); 
			anterioresConCriterio=true;		
		}
		
		if (nombre!=null&&nombre.trim().length()!=0&&!nombre.equals("-1")){
			if (anterioresConCriterio) sb.append(" and");
			// Every space-separated word must appear in the name, so "led tv" yields two like
			// conditions. A double space yields an empty word, which matches any non-null name.
			String[] palabras=nombre.split(" ");
			int i=0;
			for (String p : palabras){
				sb.append(" nombre like '%").append(escapar(p)).append("%'");
				if (i!=palabras.length-1) sb.append(" and");
				i++;
			}
		}
		
		if (sb.length()!=0){
			sb.insert(0, " where");
		}
		return sb.toString();
	}
	
	public void setOrden(String criterio, boolean asc){
		// Accepts only comma-separated word characters and dots; null clears the order.
		Debug.prec(criterio==null || criterio.matches("[\\w.]+(\\s*,\\s*[\\w.]+)*"), "Criterio de orden no valido");
		this.orden=criterio;
		ascendente=asc;
	}
	
	
	String getOrderBy(){
		// The direction is appended once at the end, so in SQL it applies only to the last column
		// listed.
		return orden==null?"":" order by "+orden+" "+(ascendente?"ASC":"DESC");
	}   
	
}
