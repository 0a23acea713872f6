/*
 * Thrown by DaHongRen's calls; type() returns one of the codes listed above, so callers can react
 * to each kind.
 */
package org.melneren.dahongren;

/**
 * A failed call. type: 1 network, 0 bad HTTP status, 2 bad answer, 3 login required, -2 other.
 */
public class DHRNetException extends Exception {
	private int type;

	public DHRNetException(int type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public int type() {
		return type;
	}
}
