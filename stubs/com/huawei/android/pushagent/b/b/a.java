// Stand-in for an internal class of the Huawei push SDK: the owner of a server-address query
// (the "trs" query) that the SDK's worker thread b runs. Only what b.java calls.
package com.huawei.android.pushagent.b.b;

import android.content.Context;

import com.huawei.android.pushagent.a.e;

class a {
	Context d;
	e result;

	a(Context context) {
		d = context;
	}

	/** What the query is, for the log. */
	String a() {
		return "trs query of " + d.getPackageName();
	}

	/** The query's parameter: the package asking. */
	String b() {
		return d.getPackageName();
	}

	static void access$3900(a owner, e result) {
		owner.result = result;
	}
}
