/*
 * Empty activity that adds nothing to the platform Activity.
 */
package com.zendano.bikeceo.mine;

import android.app.Activity;


public class ClearCookieActivity extends Activity {

}
