/*
 * Formats the current time as Unix seconds or as text in fixed patterns for log lines and file
 * names.
 */
package com.fenrovan.yuki.logcat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDate {
    public static String getDateUnix() {
        long tt = System.currentTimeMillis();
        // Dividing milliseconds by 1000 and truncating drops the fraction, so 1999 ms gives "1".
        double m = ((double)tt)/1000 ;
        long t = (long)m;
        return String.valueOf(t);
    }

    // yyyy年MM月dd HH:mm:ss
    public static String getDateCN() {

        return getDateFormat("yyyy年MM月dd HH:mm:ss");
    }
    public static String getDateEN() {

        return  getDateFormat("yyyy-MM-dd-HH:mm:ss");
    }

    public static String getDateFormat(String formatStr){
        long tt = System.currentTimeMillis();
        SimpleDateFormat sdf1 = new SimpleDateFormat(formatStr);
        return sdf1.format(new Date(tt));
    }
}
