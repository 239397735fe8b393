/*
 * Checks GenericFilter's clause parsing on blender ids 0 to 9. AND binds tighter than OR,
 * parentheses regroup, arithmetic binds tighter than comparison, and malformed clauses or unknown
 * fields throw IllegalArgumentException.
 */
package dac.data.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dac.data.BlenderData;
import dac.data.BlenderKey;

import org.junit.jupiter.api.Test;

class GenericFilterTest {
    /**
     * Returns the ids whose key satisfies the clause, concatenated, so "1234" means ids 1 to 4
     * matched.
     */
    private static String matches(String clause) {
        GenericFilter<BlenderKey, BlenderData> filter = new GenericFilter<>(new BlenderKey(), new BlenderData(), clause, 10);
        StringBuilder ids = new StringBuilder();
        for (short id = 0; id < 10; id++) {
            if (filter.satisfies(new BlenderKey(id), new BlenderData())) {
                ids.append(id);
            }
        }
        return ids.toString();
    }

    @Test
    void andBindsTighterThanOrAndParenthesesGroup() {
        assertEquals("1234", matches("id > 0 AND id < 5"));
        // Read as id = 9 OR (id > 1 AND id < 3), which gives 2 and 9.
        assertEquals("29", matches("id = 9 OR id > 1 AND id < 3"));
        assertEquals("2", matches("(id = 9 OR id > 1) AND id < 3"));
        // id * 2 + 1 > 10 holds from id 5, and id < 7 stops at 6.
        assertEquals("56", matches("id * 2 + 1 > 10 AND (id < 7)"));
        // A constant may stand on the left: 10 < id + 2 holds only for id 9.
        assertEquals("9", matches("10 < id + 2 * 1"));
    }

    @Test
    void badClausesAndUnknownFieldsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> matches("id >"));
        assertThrows(IllegalArgumentException.class, () -> matches("(id > 1"));
        assertThrows(IllegalArgumentException.class, () -> matches("id > 1 )"));
        // ">=" is not an accepted operator.
        assertThrows(IllegalArgumentException.class, () -> matches("id >= 1"));
        // weight is not a field of BlenderKey or BlenderData.
        assertThrows(IllegalArgumentException.class, () -> matches("weight > 1"));
    }
}
