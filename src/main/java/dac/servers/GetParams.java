/*
 * Holds a parameter read as two parallel lists, the name at index i belonging to value i.
 */
package dac.servers;

import java.util.ArrayList;
import java.util.List;

/** A blender's parameter list (M-Lan 22): names with their values, in the blender's order. */
class GetParams {
    /** True when the blender answered. */
    boolean result;
    List<String> names = new ArrayList<>();
    List<Integer> values = new ArrayList<>();
}
