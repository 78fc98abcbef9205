// Stand-in for the Baidu map SDK's SDKInitializer: the real one loads native code and checks
// the app key with Baidu's servers; the stand-in needs neither, so this does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
