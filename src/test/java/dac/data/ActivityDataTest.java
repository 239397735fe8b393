/*
 * Checks ActivityData's mapping from logger alarm numbers to screen attributes.
 */
package dac.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ActivityDataTest {

    /** Every attribute the logger gives an alarm is one the screen shows as an alarm. */
    @Test
    void alarmAttributesAreAlarmCodes() {
        // Every alarm number from 0 to 0x7F; an attribute of 0 means the alarm has none and
        // passes.
        for (int alarm = 0; alarm < 0x80; alarm++) {
            short attr = ActivityData.getAlarmAttr(alarm);
            assertTrue(attr == 0 || ActivityData.isAlarmCode(attr), "alarm " + alarm);
        }
        assertEquals(45, ActivityData.getAlarmAttr(1));   // batch alarm
        assertEquals(54, ActivityData.getAlarmAttr(10));  // component 1 out of material
        assertEquals(916, ActivityData.getAlarmAttr(64)); // Flexbus alarm 64
        assertTrue(ActivityData.isAlarmCode((short) 15));
    }
}
