/*
 * Static helpers that throw common failure types with a given message. throwWithValue appends the
 * number, so "Unit: " and 21 give "Unit: 21". throwIoException raises a checked IOException from a
 * method that declares none.
 */
package app.ui2;

import java.io.IOException;

public final class Failures {
	public static void throwWithValue(final int value, final String message){throw new IllegalArgumentException(message+value);}
	public static void throwIllegalState(final String message){throw new IllegalStateException(message);}
	public static void throwIllegalArgument(final String message){throw new IllegalArgumentException(message);}
	public static void throwIoException(final String message){Failures.<RuntimeException>sneakyThrow(new IOException(message));}
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow(final Throwable error)throws T{throw (T)error;}
}
