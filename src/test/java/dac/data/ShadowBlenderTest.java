/*
 * Checks ShadowBlender's change tracking. The tests cover updated fields compared with the last
 * post, sends that keep a backup and block the poll until restored, and a recipe download
 * confirmed by the blender's echo. Hopper changes pack into one field per kind, with a hopper mask
 * in the upper 16 bits.
 */
package dac.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maguire.gg.common.MaterialType;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ShadowBlenderTest {
    /**
     * Copies the updated fields in order, for comparing whole lists.
     */
    static int[] fields(ShadowBlender sb) {
        int[] f = new int[sb.getUpdatedFieldCount()];
        for (int i = 0; i < f.length; i++) {
            f[i] = sb.getUpdatedField(i);
        }
        return f;
    }

    /** Changes compare with the last post; hopper changes pack into one field per kind. */
    @Test
    void changesAreFieldsComparedWithTheLastPost() {
        ShadowBlender sb = new ShadowBlender((short) 1);
        sb.setSteadyRate(1000);
        // Clearing the fields marks 1000 as the posted value that later changes compare against.
        sb.clearUpdatedFields();
        sb.setSteadyRate(900);
        sb.setSteadyRate(1100);
        sb.setHopperSetting(0, (short) 5, false);
        sb.setHopperSetting(2, (short) 5, false);
        // Two rate changes yield one field 7. Hoppers 0 and 2 make one field whose upper half is
        // the mask 0b101 and whose lower half is 1.
        assertArrayEquals(new int[] {7, (5 << 16) | 1}, fields(sb));
        // Compared with the posted 1000, not the 900 in between, the final 1100 gives 1.
        assertEquals(1, sb.getCompareSteadyRate());
        sb.clearUpdatedFields();
        sb.addUpdatedField(11);
        // Field 11 added by number, with no voltage change behind it, compares as 0.
        assertEquals(0, sb.getCompareVoltage());
    }

    /** A send shows its value and blocks the poll; its restore puts back the value and frees it. */
    @Test
    void sendsKeepABackupAndRestoreIt() {
        ShadowBlender sb = new ShadowBlender((short) 1);
        sb.setThruput(1000);
        sb.sendThruput(2000);
        // Flag 9 is up while the thruput send is outstanding.
        assertTrue(sb.getChangeFlag(9));
        sb.restoreThruput();
        assertEquals(1000, sb.getThruput());
        assertFalse(sb.getChangeFlag(9));

        sb.addPName("XOF");
        sb.setPValue("XOF", 1);
        assertTrue(sb.sendPValue("XOF", 4));
        // While a send is pending, a polled value is refused and the sent 4 stays.
        assertFalse(sb.setPValue("XOF", 1));
        assertEquals(4, sb.getPValue("XOF"));
        sb.restorePValue("XOF");
        assertEquals(1, sb.getPValue("XOF"));
        // Sending an unregistered name fails.
        assertFalse(sb.sendPValue("ABC", 1));

        sb.initRecipeNum(3);
        sb.sendRecipeNumber(9);
        sb.setPendingRecipeEcho(new short[12], new MaterialType[12]);
        // A recipe send raises flags 2 and 15 and the ignore-diff flag, and the restore drops all
        // three.
        assertTrue(sb.getChangeFlag(2) && sb.getChangeFlag(15) && sb.getIgnoreDiffFlag());
        sb.restoreRecipeNum();
        assertEquals(3, sb.getRecipeNum());
        assertFalse(sb.getChangeFlag(2) || sb.getChangeFlag(15) || sb.getIgnoreDiffFlag());
    }

    /** The blender's echo of a download confirms the recipe and the hoppers it sent. */
    @Test
    void echoConfirmsADownload() {
        ShadowBlender sb = new ShadowBlender((short) 1);
        sb.initRecipeNum(3);
        MaterialType[] types = new MaterialType[12];
        Arrays.fill(types, MaterialType.OFF);
        types[1] = MaterialType.REGRIND;
        sb.sendRecipeNumber(9);
        sb.setPendingRecipeEcho(new short[12], types);
        // After flag 15 is cleared, flag 2 reads false as well.
        sb.clearFlag(15);
        assertFalse(sb.getChangeFlag(2));
        sb.setHopperTypes(types);
        // An echo of the old number 3 does not confirm; only the sent 9 does.
        assertFalse(sb.compareRequestRecipeNumber(3));
        assertTrue(sb.compareRequestRecipeNumber(9));
        // The confirmed download posts hopper 1's type change (mask 0b10, kind 2) and field 15.
        assertArrayEquals(new int[] {(2 << 16) | 2, 15}, fields(sb));
        assertTrue(sb.isHopperTypeConfirm(1) && sb.getRecipeConfirmPending());
        sb.clearUpdatedFields();
        // Clearing the updated fields also drops the pending hopper type confirmation.
        assertFalse(sb.isHopperTypeConfirm(1));
        // Requesting the recipe already held returns false; a different number returns true.
        assertFalse(sb.requestRecipeNumber(9));
        assertTrue(sb.requestRecipeNumber(4));
    }
}
