/*
 * Builds new int arrays; the array passed in is left unchanged.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Arrays;

public final class ArrayUtils {

    public static int[] append(int[] values, int value) {
        // E.g. {3, 5} with 7 gives {3, 5, 7}.
        int[] result = Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }

    /** The array without any element equal to value. */
    public static int[] removeValue(int[] values, int value) {
        int[] result = new int[values.length];
        int n = 0;
        for (int v : values) {
            if (v != value) {
                result[n++] = v;
            }
        }
        // Cuts the buffer to the n kept values: {1, 2, 1} without 1 gives {2}.
        return Arrays.copyOf(result, n);
    }
}
