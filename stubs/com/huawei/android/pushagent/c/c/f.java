// Stand-in for an internal class of the Huawei push SDK: sends the server-address query. There
// is no push server behind the stand-in, so there is never an answer.
package com.huawei.android.pushagent.c.c;

import android.content.Context;

import com.huawei.android.pushagent.a.e;

public class f {
	public static e a(Context context, String query) {
		return null;
	}
}
