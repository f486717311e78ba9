/*
 * Static helpers for failing fast and for diagnostic output. check and prec throw the unchecked
 * CheckException or PreconditionException when a condition fails, and their String overloads also
 * reject blank text. warning and trace print to standard output while their flags are on. The
 * methods that take a logger name pass straight to java.util.logging.
 */
package paw.debug;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import ric.debug.CheckException;
import ric.debug.PreconditionException;

public class Debug {
	private static String name="PAW-Pr8";

	/**
	 * Compile-time constants. With precs false every prec call does nothing, while check ignores
	 * these flags.
	 */
	public final static boolean precs = true;
	public final static boolean checks = true;
	public final static boolean warnings = true;
	private final static PrintStream warningStream = System.out;
	public final static boolean traces = true;
	private final static PrintStream traceStream = System.out;

	public final static void check(boolean flag, String errorMsg) {
		if (!flag) {
			throw new CheckException(errorMsg);
		}
	}

	public final static void check(boolean flag) {
		check(flag, "Check failed["+name+"]: invoked method should be fixed");
	}
	
	public final static void check(Object obj){
		check(obj!=null,"Check failed["+name+"]: null reference found");
	}

	public final static void check(Object obj, String errorMsg){
		check(obj!=null,errorMsg);
	}

	/**
	 * For a String-typed argument the compiler picks this overload over check(Object), so null and
	 * all-whitespace text both fail. An Object-typed argument is only tested for null.
	 */
	public final static void check(String txt){
		check(txt!=null && txt.trim().length()>0,"Check failed["+name+"]: Empty String");
	}
	
	public final static void check(String obj, String errorMsg){
		check(obj!=null && obj.trim().length()>0,errorMsg);
	}
	

	/**
	 * The flag is tested inside, but the caller has already evaluated the expression and built the
	 * message.
	 */
	public final static void prec(boolean booleanExpression, String errorMsg) {
		if (precs)
			if (!booleanExpression) {
				throw new PreconditionException(errorMsg);
			}
	}

	public final static void prec(Object obj) {
		prec(obj != null,"Precondition failed["+name+"]: null parameter");
	}

	public final static void prec(Object obj, String errorMsg) {
		prec(obj != null,errorMsg);
	}
	
	public final static void prec(String txt) {
		prec(txt != null && txt.trim().length()>0,"Precondition failed["+name+"]: empty string parameter");
	}
	
	public final static void prec(String txt, String errorMsg) {
		prec(txt != null && txt.trim().length()>0,errorMsg);
	}
	
	public final static void warning(String txt) {
		if (warnings)
		  warningStream.println("WARNING ["+name+"]: " + txt);
	}
	/**
	 * A call with a message and a Throwable lands here and prints to warningStream. A call to
	 * warning with two Strings resolves instead to the logger-name overload below.
	 */
	public final static void warning(String txt, Throwable t) {
		if (warnings){
		  warning(txt);
		  t.printStackTrace(warningStream);
		}	
	}
	public final static void trace(String txt) {		
		if (traces)
		  traceStream.println("TRACE ["+name+"]: " + txt);
	}

	public final static void trace(String txt, Throwable t) {
		if (traces) {
			trace(txt);
			t.printStackTrace(traceStream);		
		}
	}


	/**
	 * Para loguear en el canal generado por logger (para lo que se debe configurar el 'logging')
	 */	
	public final static void log(String logger, Level level, String msg,Throwable t){
		Logger.getLogger(logger).log(level,msg,t);
	}

	public final static void log(String logger, Level level, String msg){
		Logger.getLogger(logger).log(level,msg);
	}
	
	
	public final static void info(String logger, String msg, Throwable ex) {
		Logger.getLogger(logger).log(Level.INFO, msg, ex);
	}

	public final static void info(String logger, String msg) {
		Logger.getLogger(logger).log(Level.INFO, msg);
	}

	/**
	 * Here the first argument is a logger name, not message text.
	 */
	public final static void warning(String logger, String msg, Throwable ex) {
		Logger.getLogger(logger).log(Level.WARNING, msg, ex);
	}

	public final static void warning(String logger, String msg) {
		Logger.getLogger(logger).log(Level.WARNING, msg);

	}

	public final static void severe(String logger, String msg, Throwable ex) {
		Logger.getLogger(logger).log(Level.SEVERE, msg, ex);
	}

	public final static void severe(String logger, String msg) {
		Logger.getLogger(logger).log(Level.SEVERE, msg);
	}

	/**
	 * Logs at FINE, which the default java.util.logging configuration does not output.
	 */
	public final static void debug(String logger, String msg, Throwable ex) {
		Logger.getLogger(logger).log(Level.FINE, msg, ex);
	}

	public final static void debug(String logger, String msg) {
		Logger.getLogger(logger).log(Level.FINE, msg);
	}
	
	
}
