/*
 * Keeps the licence's count of on-line blenders and gates the device calls by it. ping and
 * getSettings first ask hasRoom, then call device 1 outside the lock, then admit the blender only
 * if it answered and a place is still free. A blender already on line always passes both checks,
 * and blenderWentOffLine frees its place. While maxBlenders is still 0, no blender is admitted.
 */
package dac.servers;

import java.util.HashSet;
import java.util.Set;

/**
 * The security dongle's values and the licence they give: at most maxBlenders blenders on line at
 * once. The subclass reads the values from the dongle; until a good read they say no licence.
 */
abstract class DongleBase implements Dongle {
    protected final DeviceManager deviceManager;
    /** Dongle serial number; -1 until read. */
    protected long serial = -1L;
    /** Date of the last certificate applied, in milliseconds. */
    protected long certificateDate;
    /** Licensed blender count. */
    protected int maxBlenders;
    /** Extrusion control option. */
    protected int extCtrl;
    /** AIMS option. */
    protected int AIMS;
    /** DNS control option. */
    protected int dnsCtrl;
    /** Security key register. */
    protected int key;

    /**
     * Ids of the blenders holding a place; guarded by this object's lock.
     */
    private final Set<Short> onLine = new HashSet<>();

    DongleBase(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /** Applies a certificate to the dongle; 0 when stored. */
    public abstract int registerCertificate(String cert);

    /** Checks the dongle; true when it has been missing for too long. */
    public abstract boolean checkDongle();

    @Override
    public boolean ping(short id, G2Socket socket) {
        return hasRoom(id) && admit(id, deviceManager.getDevice(1).ping2(id, socket));
    }

    @Override
    public boolean getSettings(short id, G2Socket socket) {
        return hasRoom(id) && admit(id, deviceManager.getDevice(1).getSettings(id, socket).result);
    }

    @Override
    public synchronized void blenderWentOffLine(short id) {
        onLine.remove(id);
    }

    private synchronized boolean hasRoom(short id) {
        return onLine.contains(id) || (onLine.size() < maxBlenders);
    }

    /** Takes a place for a blender that answered, if one is still free. */
    private synchronized boolean admit(short id, boolean answered) {
        // Rechecks the room because another blender may have taken the last place during the
        // device call; e.g. maxBlenders 2 with {3, 4} on line refuses blender 5.
        return answered && (onLine.contains(id) || ((onLine.size() < maxBlenders) && onLine.add(id)));
    }
}
