// Stand-in for an internal class of the Huawei push SDK: its log (b = debug, c = error).
package com.huawei.android.pushagent.c.a;

import android.util.Log;

public class e {
	public static void b(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void c(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
