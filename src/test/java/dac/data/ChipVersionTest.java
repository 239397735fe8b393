/*
 * Checks ChipVersion's command lists per chip version.
 */
package dac.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChipVersionTest {
    @Test
    void aVersionHasTheCommandsOfItsChipAndOlder() {
        List<Short> old = ChipVersion.getCommands("4.10");
        List<Short> latest = ChipVersion.getCommands("6.00");
        // The exact list and order for 4.10; 512 + 5 is written as that sum in the list.
        assertEquals(List.of((short) 22, (short) 49, (short) 85, (short) 53, (short) 29, (short) 64, (short) (512 + 5)), old);
        assertTrue(latest.containsAll(old) && latest.contains((short) 121) && latest.contains((short) (512 + 9)));
        // 6.00 lacks command 68 although 5.00 has it, so a newer version does not always hold
        // every older command.
        assertFalse(latest.contains((short) 68));
        assertTrue(ChipVersion.isCommandImplemented(68, "5.00"));
        assertFalse(ChipVersion.isCommandImplemented(512 + 3, "4.99"));
        // a version that cannot be read is the oldest chip
        assertEquals(old, ChipVersion.getCommands(null));
        assertTrue(ChipVersion.isCommandImplemented(24, null));
        assertFalse(ChipVersion.isCommandImplemented(69, "unknown"));
    }
}
