package paw.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import paw.model.ExcepcionDeAplicacion;

public class UtilesString {

	/**
	 * Devuelve en hexadecimal el resumen, con el algoritmo indicado, de los bytes UTF-8 de la
	 * contrasenia.
	 */
	public static String codificaContrasenia(String contrasenia, String algoritmo) throws ExcepcionDeAplicacion {
		try {
			byte[] resumen = MessageDigest.getInstance(algoritmo).digest(contrasenia.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : resumen) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new ExcepcionDeAplicacion("Algoritmo de codificacion no disponible: " + algoritmo, e);
		}
	}
}
