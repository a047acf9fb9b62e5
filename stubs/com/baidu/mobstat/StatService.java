// Stand-in for the Baidu Mobile Stats SDK's StatService: analytics calls that do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void onResume(Context context) { }
    public static void onPause(Context context) { }
    public static void setSessionTimeOut(int seconds) { }
}
