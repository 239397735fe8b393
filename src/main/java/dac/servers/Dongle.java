package dac.servers;

/** The licence a blender needs to go and stay on line. */
interface Dongle {
    /** Pings the blender; true when it answers and the licence lets it on line. */
    boolean ping(short id, G2Socket socket);

    /** Reads the blender's settings; true when it answers and the licence lets it on line. */
    boolean getSettings(short id, G2Socket socket);

    /** Frees the blender's place in the licence. */
    void blenderWentOffLine(short id);
}
