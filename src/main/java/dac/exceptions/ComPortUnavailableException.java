package dac.exceptions;

/**
 * Signals that a COM port could not be opened.
 * 
 */
public class ComPortUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The name of the port that could not be opened. */
	private final String commPort;

	/**
	 * @param commPort
	 *            The name of COM port that could not be opened.
	 */
	public ComPortUnavailableException(final String commPort) {
		// The port name also becomes the exception message, so getMessage() returns it.
		super(commPort);

		this.commPort = commPort;
	}

	public String getCommPort() {
		return commPort;
	}
}
