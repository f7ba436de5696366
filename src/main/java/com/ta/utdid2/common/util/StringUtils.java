/*
 * String helpers: hashCode folds characters with multiplier 31, and isEmpty treats null and
 * zero-length strings alike.
 */
package com.ta.utdid2.common.util;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern TAB_OR_LINE_BREAKS = Pattern.compile("([\t\r\n])+");

    public static int hashCode(String string) {
        int h = 0;
        if (string.length() > 0) {
            char[] val = string.toCharArray();

            for (int i = 0; i < val.length; i++) {
                // Same polynomial as String.hashCode with int overflow wrapping, e.g. "ab" gives
                // 31*97+98 = 3105.
                h = 31 * h + val[i];
            }
        }
        return h;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
}
