// Stand-in for the Tencent QQ open SDK's TDebug: msg() shows the text as a short toast.
package com.tencent.tauth.http;

import android.content.Context;
import android.widget.Toast;

public class TDebug {
    public static void msg(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
