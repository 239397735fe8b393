package dac.servers;

import java.io.IOException;

/**
 * Class responsible for communication with G2 modbus.
 * 
 */
class G2ComServer extends ComServer {
	G2ComServer(final String port, int baudRate) throws IOException {
		// openComPort() throws on failure, so this only guards a false return.
		if (!openComPort(port, baudRate)) {
			throw new IOException("Failed to open " + port);
		}
	}
}
