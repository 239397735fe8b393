package dac.servers.aims;

/** The AIMS link; this program has none, so the dongle's AIMS option is not read. */
public class AIMSServer {
    /** Whether AIMS communication may be used at all. */
    public static boolean allowAIMS;
}
