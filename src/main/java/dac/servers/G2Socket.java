/*
 * Sends one M-Lan command over a fresh TCP connection and reads the reply into the caller's
 * buffer. It then hands the reply to ComServer's checks, so network and serial replies give the
 * same receipt codes. The reply length comes from the command code, and one two-second deadline
 * covers connecting and reading together.
 */
package dac.servers;

import com.maguire.mlan.Mlan;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A blender's network address: each exchange is one TCP connection carrying one M-Lan command and
 * its reply, checked as ComServer checks a serial reply.
 */
class G2Socket {
    /** Milliseconds allowed for connecting and for the whole reply. */
    private static final int TIMEOUT = 2000;

    private final String address;
    private final int port;

    G2Socket(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Sends a command and reads its reply into buffer.
     *
     * @return ComServer's receipt codes: 0 ok, 1 nothing received, 2 incomplete, 3 local failure
     *         (no connection, unknown code), 4 checksum, 6 wrong address, 7 wrong function, 8 refused.
     */
    int talk(short commandCode, byte[] command, byte[] buffer) {
        short expectedLen = Mlan.getResponseLength(commandCode);
        // An unknown code, or a buffer too short for the reply, returns 3 without connecting.
        if ((expectedLen <= 0) || (buffer.length < expectedLen)) {
            return 3;
        }
        try (Socket socket = new Socket()) {
            // The deadline is fixed before connecting, so the time spent connecting is taken off
            // the reading time.
            long deadline = System.currentTimeMillis() + TIMEOUT;
            socket.connect(new InetSocketAddress(address, port), TIMEOUT);
            socket.getOutputStream().write(command);
            InputStream in = socket.getInputStream();
            int read = 0;
            try {
                while (read < expectedLen) {
                    // A short totals answer is complete once its first three bytes are in.
                    if (ComServer.applyShortTotals(commandCode, buffer, read)) {
                        return ComServer.acceptResponse(commandCode, command, buffer, expectedLen, expectedLen);
                    }
                    // Each read waits only for the time left: e.g. 500 ms to connect and 700 ms of
                    // reading leave 800 ms. The wait is at least 1, as 0 would wait forever.
                    socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                    int got = in.read(buffer, read, expectedLen - read);
                    if (got < 0) {
                        // The blender closed the connection; the partial reply is checked below.
                        break;
                    }
                    read += got;
                }
            } catch (SocketTimeoutException e) {
                // whatever arrived is checked below
            }
            // The last read may have brought in the bytes a short totals answer needs, so the
            // reply is then counted as complete.
            if (ComServer.applyShortTotals(commandCode, buffer, read)) {
                read = expectedLen;
            }
            return ComServer.acceptResponse(commandCode, command, buffer, expectedLen, read);
        } catch (IOException e) {
            return 3;
        }
    }
}
