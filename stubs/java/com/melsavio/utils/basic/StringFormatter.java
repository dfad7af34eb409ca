package com.melsavio.utils.basic;

import java.util.Locale;

/**
 * Stand-in for the maker's shared utils library, which no registry serves: a byte count as text,
 * e.g. 1536 gives "1.50 KB".
 */
public class StringFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String getHumanReadableSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }
}
