package dac.servers;

import java.io.PrintStream;

/** The server program: its log streams. */
class G2Server {
    static PrintStream out = System.out;
    static PrintStream err = System.err;
    static PrintStream debug = System.err;

    /** The text of message id in the server's language; the default text here. */
    static String getText(short id, String text) {
        return text;
    }
}
