/*
 * Stand-in for Baidu's logging class from its speech SDK: hands each line on to Android's log.
 */
package com.baidu.android.common.logging;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
