/*
 * Runs stubs/BlenderStandIn.java as a child java process playing the given ids and talks to it
 * over its local TCP port, where control lines start with a NUL byte. tty starts socat to make a
 * pseudo-terminal linked to any local TCP port, so serial code can reach the StandIn or another
 * listener. close ends the socat links, then the process, then deletes the temporary folder.
 */
package dac.servers;

import com.maguire.mlan.Mlan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The blender stand-in of stubs/ run as its own process for a test, and socat terminals. */
final class StandIn implements AutoCloseable {
    final int port;
    final Path dir;
    private final Process process;
    private final List<Process> links = new ArrayList<>();

    /** The stand-in playing these ids. */
    StandIn(int... ids) throws Exception {
        dir = Files.createTempDirectory("standin");
        // Uses the running java command, or "java" if unknown, with Mlan's code source location as
        // class path; "0" is passed before the ids as given.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", Path.of(Mlan.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "stubs/BlenderStandIn.java", "0"));
        for (int id : ids) {
            cmd.add(Integer.toString(id));
        }
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The first line of merged output must read "listening on <port>"; parseInt throws if
        // anything else comes first.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.replace("listening on ", ""));
        for (int id : ids) {
            // Every played id is set to period 0 before any test uses it.
            control("set " + id + " period 0");
        }
    }

    /** Sends a control line; its answer. */
    String control(String line) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            // The line is framed by a leading NUL byte and a trailing newline; the answer is the
            // first line read back.
            s.getOutputStream().write(("\0" + line + "\n").getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    /** A pseudo-terminal that socat links to a TCP port on localhost. */
    String tty(int tcpPort) throws Exception {
        // Named after the count of links, so successive calls give tty0, tty1 and so on.
        Path link = dir.resolve("tty" + links.size());
        links.add(new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "TCP:localhost:" + tcpPort)
                .redirectErrorStream(true).start());
        // Waits up to about 5 seconds for socat to create the link and returns the path even if it
        // never appeared.
        for (int i = 0; (i < 100) && !Files.exists(link); i++) {
            Thread.sleep(50);
        }
        return link.toString();
    }

    /** One TCP exchange: sends the bytes, returns all bytes read until the peer closes. */
    static byte[] exchange(int port, byte[] command) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            // A 10-second read timeout; readAllBytes returns at the peer's close, so an empty
            // array means closed with no reply.
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(command);
            return s.getInputStream().readAllBytes();
        }
    }

    @Override
    public void close() throws Exception {
        for (Process link : links) {
            link.destroy();
            link.waitFor();
        }
        process.destroy();
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
