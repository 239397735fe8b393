package dac.exceptions;

/**
 * Signals that the SA device was not detected.
 * 
 */
public class SANotDetectedException extends Exception {

	private static final long serialVersionUID = -4142020954273816579L;

	/** The name of the port being checked. */
	private final String commPort;

	public SANotDetectedException() {
		// No port is known here, so getCommPort() returns null and the message is null too.
		commPort = null;
	}

	/**
	 * @param commPort
	 *            The name of the port being checked.
	 */
	public SANotDetectedException(final String commPort) {
		super(commPort);

		this.commPort = commPort;
	}

	public String getCommPort() {
		return commPort;
	}
}
