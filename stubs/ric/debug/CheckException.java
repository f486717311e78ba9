/*
 * Stand-in for the ric.debug library, which no package registry serves: only what paw.debug.Debug
 * uses of it.
 */
package ric.debug;

/**
 * Lanzada por Debug.check cuando falla una comprobacion.
 */
@SuppressWarnings("serial")
public class CheckException extends RuntimeException {

	public CheckException(String msg) {
		super(msg);
	}
}
