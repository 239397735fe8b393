/*
 * Checks DongleFull's licensing with no dongle attached. dongleOn uses reflection to put a
 * DeviceManager with an empty port into MlanDac's static deviceManager field, and the tests then
 * set serial, maxBlenders and certificateDate directly. ping and getSettings are limited by the
 * licensed blender count, registerCertificate returns a code for each check that fails, and
 * checkDongle blocks after repeated misses.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/** The licence, begun behind the check: the tests set the fields a good dongle read leaves. */
class DongleFullTest {
    /** Dongle 4660, register 9 (blenders) = 2, dated 2020-01-01. */
    private static final String CERT = "4660-9-2-0-20200101-E3AD7785";
    /**
     * Epoch milliseconds at UTC midnight of the certificate's date, used as the certificateDate
     * for which registerCertificate returns 3.
     */
    private static final long CERT_DATE = LocalDate.of(2020, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();

    /** DongleFull as the server makes it, on a device manager with that dongle port. */
    private static DongleFull dongleOn(String port) throws Exception {
        // The field is static, so set(null, ...) replaces it for every DongleFull made afterwards,
        // and each test calls this again.
        Field field = MlanDac.class.getDeclaredField("deviceManager");
        field.setAccessible(true);
        field.set(null, new DeviceManager(port));
        return new DongleFull();
    }

    @Test
    void theLicensedCountGatesBlenders() throws Exception {
        DongleFull dongle = dongleOn("");
        try (StandIn standIn = new StandIn(1, 2)) {
            G2Socket socket = new G2Socket("localhost", standIn.port);
            // no dongle: no blender goes on line
            assertFalse(dongle.ping((short) 1, socket));

            dongle.serial = 4660;
            dongle.maxBlenders = 1;
            // With one blender licensed, id 1 takes the slot and id 2 is refused by both ping and
            // getSettings until blenderWentOffLine frees the slot.
            assertTrue(dongle.ping((short) 1, socket));
            assertTrue(dongle.getSettings((short) 1, socket));
            assertFalse(dongle.ping((short) 2, socket));
            assertFalse(dongle.getSettings((short) 2, socket));
            dongle.blenderWentOffLine((short) 1);
            assertTrue(dongle.ping((short) 2, socket));
        }
    }

    @Test
    void registerCertificateChecksTheTextSerialAndDate() throws Exception {
        DongleFull dongle = dongleOn("");
        dongle.serial = 4660;
        // Altered text returns 2 and a different serial returns 4.
        assertEquals(2, dongle.registerCertificate(CERT.replace("-2-", "-9-")));
        dongle.serial = 4661;
        assertEquals(4, dongle.registerCertificate(CERT));
        dongle.serial = 4660;
        dongle.certificateDate = CERT_DATE;
        assertEquals(3, dongle.registerCertificate(CERT));
        // no dongle to write to
        dongle.certificateDate = 0;
        // When every check passes but the write fails, the result is 1 and maxBlenders stays 0.
        assertEquals(1, dongle.registerCertificate(CERT));
        assertEquals(0, dongle.maxBlenders);
    }

    @Test
    void checkDongleWaitsForAMissingKey() throws Exception {
        DongleFull dongle = dongleOn("");
        dongle.serial = 4660;
        // The first two misses return false at once.
        assertFalse(dongle.checkDongle());
        assertFalse(dongle.checkDongle());
        // the third miss waits for the key to come back
        boolean[] result = {true};
        // The third call runs on its own thread because it blocks; it is still waiting after 500
        // ms, and interrupting it ends it with false.
        Thread check = new Thread(() -> result[0] = dongle.checkDongle());
        check.start();
        check.join(500);
        assertTrue(check.isAlive());
        check.interrupt();
        check.join(5000);
        assertFalse(result[0]);
    }
}
