/*
 * Stand-in for the ric.debug library, which no package registry serves: only what paw.debug.Debug
 * uses of it.
 */
package ric.debug;

/**
 * Lanzada por Debug.prec cuando no se cumple una precondicion.
 */
@SuppressWarnings("serial")
public class PreconditionException extends RuntimeException {

	public PreconditionException(String msg) {
		super(msg);
	}
}
