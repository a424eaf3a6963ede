/*
 * Holds array helpers that join or resize arrays while keeping the runtime element type of the
 * source array.
 */
package com.zalvavik.whitelabel.util;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtil {

    /**
     * For example, first of length 2 with rest arrays of lengths 3 and 1 gives a result of length
     * 6; they are copied in at offsets 2 and then 5.
     */
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result;
        if (Build.VERSION.SDK_INT <= 8) {
            result = copyOfObjectArray(first, totalLength);
        } else {
            result = Arrays.copyOf(first, totalLength);
        }

        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * The copy is truncated when newLength is shorter; when it is longer, the tail holds the
     * element type's default values.
     */
    public static Object copyOf(Object original, int newLength) {
        int length = Array.getLength(original);
        Object newArray = Array.newInstance(original.getClass().getComponentType(), newLength);
        System.arraycopy(original, 0, newArray, 0, Math.min(length, newLength));
        return newArray;
    }

    public static <T> T[] copyOfObjectArray(T[] original, int newLength) {
        return (T[]) copyOf(original, newLength);
    }

}
