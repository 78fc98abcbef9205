// Stand-in for the Huawei push SDK's PushReceiver: here only its Event kinds, which
// PushEventReceiver.onEvent reports.
package com.huawei.android.pushagent;

public class PushReceiver {
	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}
}
