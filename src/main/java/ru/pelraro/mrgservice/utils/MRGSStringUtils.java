/*
 * Treats null and zero-length strings alike as empty; a string of spaces is not empty.
 */
package ru.pelraro.mrgservice.utils;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
