// Stand-in for an internal class of the Huawei push SDK: the answer of a server-address query.
// With no push server behind the stand-in, no answer is ever valid.
package com.huawei.android.pushagent.a;

import android.content.Context;

public class e {
	public e(Context context) {
	}

	public boolean V() {
		return false;
	}
}
