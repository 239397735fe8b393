package dac.servers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.maguire.mlan.Mlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class responsible for communication with G2 modbus.
 * 
 */
abstract class ComServer {
	/* Components of com interface */
	SerialPort serialPort;
	InputStream serialInStream;
	OutputStream serialOutStream;

	/* TBR variables for receiving */
	int respLen;
	Response response;
	int tbr;
	short commandCode;
	protected Thread currentThread;

	private long lastSerialDoneAt;
	private SerialPortDataListener portListener;

	/**
	 * Opens COM port.
	 * 
	 * @param port Port name.
	 * @param baudRate Baud rate.
	 * @return <code>true</code> if successful.
	 * @throws java.io.IOException Failed to open COM port.
	 */
	boolean openComPort(final String port, int baudRate) throws IOException {
		if ((port == null) || port.trim().isEmpty()) {
			throw new IOException("COM port is not set");
		}

		// Open port
		SerialPort candidate = SerialPort.getCommPort(port);

		// This waits up to 2000 ms. On failure serialPort keeps its old value, because the field
		// is assigned only after this check.
		if (!candidate.openPort(2000)) {
			throw new IOException("Unable to open " + port);
		}

		serialPort = candidate;

		// set port parameters
		serialPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY);

		// Get streams.
		serialOutStream = serialPort.getOutputStream();
		serialInStream = serialPort.getInputStream();

		return true;
	}

	/**
	 * Registers the jSerialComm data listener attached to the port. A raw
	 * talk2ComServer() exchange detaches it first and re-attaches it afterwards.
	 */
	protected final void attachPortListener(final SerialPortDataListener listener) {
		portListener = listener;

		// With the port not open yet, the listener is only remembered. It is added after the next
		// exchange on an open port.
		if ((serialPort != null) && serialPort.isOpen() && (listener != null)) {
			serialPort.addDataListener(listener);
		}
	}

	/**
	 * Sends a command and reads its response.
	 * 
	 * @param commandCode Code of the command, used to determine the response length.
	 * @param command Bytes to be sent.
	 * @param buffer Location to store the response.
	 * @param timeoutSeconds Timeout in seconds.
	 * @return Receipt result (0 means ok).
	 * @throws IOException Declared for communication failures.
	 */
	synchronized int talk2ComServer(final short commandCode, final byte[] command, final byte[] buffer,
			int timeoutSeconds) throws IOException {
		// A gap of 0 sends without waiting.
		return talk2ComServer(commandCode, command, buffer, timeoutSeconds, 0);
	}

	/**
	 * Same as talk2ComServer(), but also waits until at least
	 * <code>minGapMillis</code> have elapsed since the end of the previous serial
	 * exchange - so consecutive commands never hit the bus back to back.
	 */
	synchronized int talk2ComServer(final short commandCode, final byte[] command, final byte[] buffer,
			int timeoutSeconds, int minGapMillis) throws IOException {

		// Code 3 covers every local failure: no open port, missing arrays, write timeout, unusable
		// response length, interruption or runtime error.
		if ((serialPort == null) || !serialPort.isOpen() || (command == null) || (buffer == null)) {
			return 3;
		}

		waitForBusGap(minGapMillis);

		// Make sure nothing else (e.g. a data-received-event listener) is reading
		// the port concurrently - that would steal bytes out of this response.
		boolean listenerDetached = detachListener();

		// Timeouts below one second are raised to one, so 0 or -5 gives a 1000 ms deadline that
		// covers both writing and reading.
		long deadline = System.currentTimeMillis() + 1000L * Math.max(1, timeoutSeconds);

		try {
			drainReceiveBuffer();

			if (!writeFrame(command, deadline)) {
				return 3;
			}

			short expectedLen = Mlan.getResponseLength(commandCode);

			// The response length comes from the command code. A non-positive length, or a buffer
			// too small for it, ends the exchange before anything is read.
			if ((expectedLen <= 0) || (buffer.length < expectedLen)) {
				return 3;
			}

			int read = readResponse(commandCode, buffer, expectedLen, deadline);

			return acceptResponse(commandCode, command, buffer, expectedLen, read);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return 3;
		} catch (RuntimeException ex) {
			G2Server.debug.println("ComServer:talk2ComServer");
			ex.printStackTrace(G2Server.debug);
			return 3;
		} finally {
			// This runs on every exit path, including errors, so the next minGapMillis wait counts
			// from here.
			lastSerialDoneAt = System.currentTimeMillis();

			if (listenerDetached) {
				attachListener();
			}
		}
	}

	private void waitForBusGap(int minGapMillis) {
		// The first exchange never waits, because no earlier end time exists. Example: with a 50
		// ms gap and 20 ms since the last exchange, it sleeps 30 ms.
		if ((minGapMillis > 0) && (lastSerialDoneAt > 0)) {
			long wait = minGapMillis - (System.currentTimeMillis() - lastSerialDoneAt);

			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Detaches the data listener (if one is registered) so that talk2ComServer()
	 * becomes the only reader of the port. The listener is re-attached by
	 * attachListener() afterwards.
	 * 
	 * @return <code>true</code> if a listener was detached and must be re-attached
	 *         later, <code>false</code> otherwise.
	 */
	private boolean detachListener() {
		if ((portListener == null) || (serialPort == null)) {
			return false;
		}

		try {
			// Whatever listener the port has is removed. A failure here is ignored and still
			// reported as detached, so the listener gets re-attached.
			serialPort.removeDataListener();
		} catch (RuntimeException ex) { // ignored
		}

		return true;
	}

	/**
	 * Re-attaches the data listener after the raw exchange has finished.
	 */
	private void attachListener() {
		if ((portListener != null) && (serialPort != null) && serialPort.isOpen()) {
			try {
				serialPort.addDataListener(portListener);
			} catch (RuntimeException ex) {
				G2Server.debug.println("ComServer:attachListener");
				ex.printStackTrace(G2Server.debug);
			}
		}
	}

	/**
	 * Writes the whole request frame to the port, waiting (in short sleeps) on
	 * the current thread until done or the deadline passes.
	 * 
	 * @param command The bytes to send.
	 * @param deadline The time (System.currentTimeMillis() based) to give up at.
	 * @return <code>true</code> if all bytes were written, <code>false</code> on
	 *         timeout.
	 */
	private boolean writeFrame(final byte[] command, long deadline) throws InterruptedException {
		int sent = 0;

		while (sent < command.length) {
			// The arguments are the count, then the offset, so each pass resumes at the first
			// unsent byte.
			int written = serialPort.writeBytes(command, command.length - sent, sent);

			if (written > 0) {
				sent += written;
			} else {
				long now = System.currentTimeMillis();

				if (now >= deadline) {
					return false;
				}

				// Each sleep is at most 10 ms and never runs past the deadline.
				Thread.sleep(Math.min(10, deadline - now));
			}
		}

		return true;
	}

	/**
	 * Discards anything left in the port's receive buffer so that the next chunk of
	 * bytes read back can only belong to the response to the current command.
	 */
	private void drainReceiveBuffer() {
		int available = serialPort.bytesAvailable();

		while (available > 0) {
			// Reads happen in chunks of at most 256 bytes. An empty read stops the loop instead of
			// spinning.
			byte[] discard = new byte[Math.min(available, 256)];

			if (serialPort.readBytes(discard, discard.length) <= 0) {
				break;
			}

			available = serialPort.bytesAvailable();
		}
	}

	/**
	 * Reads the slave's response frame into <code>buffer</code> until
	 * <code>expectedLen</code> bytes have arrived or the deadline passes, applying
	 * the short total-hours correction as soon as enough bytes are available.
	 * 
	 * @return The number of valid bytes in <code>buffer</code>.
	 */
	private int readResponse(final short commandCode, final byte[] buffer, final int expectedLen, long deadline)
			throws InterruptedException {
		int read = 0;
		byte[] chunk = new byte[expectedLen];

		while (read < expectedLen) {
			// A short total-hours answer is complete once its first three bytes are in.
			if (applyShortTotals(commandCode, buffer, read)) {
				return expectedLen;
			}

			int available = serialPort.bytesAvailable();

			if (available > 0) {
				// This never asks for more than the bytes still missing, so bytes that arrive
				// later stay in the port.
				int wanted = Math.min(available, expectedLen - read);
				int got = serialPort.readBytes(chunk, wanted);

				if (got > 0) {
					int n = Math.min(got, expectedLen - read);
					System.arraycopy(chunk, 0, buffer, read, n);
					read += n;
					continue;
				}
			}

			long now = System.currentTimeMillis();

			if (now >= deadline) {
				break;
			}

			Thread.sleep(Math.min(10, deadline - now));
		}

		// This is checked again because a chunk that completes the frame exits the loop without
		// another check.
		if (applyShortTotals(commandCode, buffer, read)) {
			return expectedLen;
		}

		return read;
	}

	/**
	 * For a short total-hours answer (command 16 with function 32, or command 17
	 * with function 34), moves the third byte to position 58 and zeroes bytes 2 to
	 * 57 of <code>buffer</code>, which holds <code>read</code> bytes.
	 * 
	 * @return <code>true</code> once the buffer is corrected and can be returned
	 *         as-is.
	 */
	static boolean applyShortTotals(final short commandCode, final byte[] buffer, final int read) {
		// Needs the function byte and one data byte, plus room for index 58.
		if ((read < 3) || (buffer.length < 59)) {
			return false;
		}

		if (((commandCode == 16) && (buffer[1] == 32))
				|| ((commandCode == 17) && (buffer[1] == 34))) {
			// Copy first, because index 2 is zeroed next.
			buffer[58] = buffer[2];

			for (int i = 2; i < 58; i++) {
				buffer[i] = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * Checks the received frame.
	 * 
	 * @return 0 for a valid response, otherwise an error code.
	 */
	static int acceptResponse(final short commandCode, final byte[] command, final byte[] buffer,
			final int expectedLen, final int read) {
		// Codes: 1 nothing received, 2 incomplete frame, 6 first byte differs from the request, 4
		// checksum failure.
		if (read == 0) {
			return 1;
		} else if (read != expectedLen) {
			return 2;
		} else if (buffer[0] != command[0]) {
			return 6;
		} else if (!Mlan.testCheckSum(buffer, 0, expectedLen)) {
			return 4;
		}

		// Short total-hours answers carry a function code different from the command's.
		boolean shortTotals = ((commandCode == 16) && (buffer[1] == 32))
				|| ((commandCode == 17) && (buffer[1] == 34));

		// Function 48 passes only with 6 in byte 2, otherwise 8. Any other function must echo the
		// request's, otherwise 7, except short total-hours answers.
		if (buffer[1] == 48) {
			if ((expectedLen < 3) || (buffer[2] != 6)) {
				return 8;
			}
		} else if (!shortTotals && (buffer[1] != command[1])) {
			return 7;
		}

		return 0;
	}

	/**
	 * Shut down communications.
	 */
	public void shutdown() {
		try {
			if (serialOutStream != null) {
				serialOutStream.close();
				serialOutStream = null;
			}

			if (serialInStream != null) {
				serialInStream.close();
				serialInStream = null;
			}

			if (serialPort != null) {
				serialPort.removeDataListener();
				serialPort.closePort();
				serialPort = null;
			}
		} catch (IOException ex) {
			G2Server.debug.println("(ComServer.shutdown)");
			ex.printStackTrace(G2Server.debug);
		}
	}

	/**
	 * Holds response data.
	 */
	protected static class Response {
		final byte[] data;

		Response(byte[] data) {
			this.data = data;
		}
	}
}
