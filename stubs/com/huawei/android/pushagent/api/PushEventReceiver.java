// Stand-in for the Huawei push SDK's PushEventReceiver: the app's receiver for the push
// service's broadcasts; onReceive turns each action into a call of onToken, onPushMsg or
// onEvent, which the app overrides.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;

public class PushEventReceiver extends BroadcastReceiver {
	public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
	public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
	public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		if (ACTION_REGISTRATION.equals(action)) {
			Object token = extras.get("device_token");
			Bundle bundle = new Bundle();
			bundle.putString("belongId", extras.getString("belongId"));
			onToken(context, token instanceof byte[] ? new String((byte[]) token, StandardCharsets.UTF_8)
					: (String) token, bundle);
		} else if (ACTION_RECEIVE.equals(action)) {
			onPushMsg(context, extras.getByteArray("msg_data"), extras);
		} else if (ACTION_CLICK.equals(action) || ACTION_PUSH_STATE.equals(action)) {
			// extra "event_type" names the event; by default a click opens the notification
			String type = extras.getString("event_type");
			PushReceiver.Event event = type != null ? PushReceiver.Event.valueOf(type)
					: ACTION_CLICK.equals(action) ? PushReceiver.Event.NOTIFICATION_OPENED
					: PushReceiver.Event.PLUGINRSP;
			onEvent(context, event, extras);
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
	}
}
