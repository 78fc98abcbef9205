// Stand-in for the Huawei push SDK's PushManager: requestToken hands this process's token to
// the app's push receiver (the REGISTRATION broadcast, to the app's own package); the tags are
// kept in memory. No push server is contacted.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PushManager {
	private static final String processId = UUID.randomUUID().toString();
	private static final Map<String, String> tags = new HashMap<String, String>();

	public static void requestToken(Context context) {
		String token = UUID.nameUUIDFromBytes((context.getPackageName() + processId)
				.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		Intent intent = new Intent(PushEventReceiver.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("device_token", token.getBytes(StandardCharsets.UTF_8));
		intent.putExtra("belongId", "1");
		context.sendBroadcast(intent);
	}

	public static synchronized void setTags(Context context, Map<String, String> newTags) {
		tags.putAll(newTags);
	}

	public static synchronized void deleteTags(Context context, List<String> keys) {
		for (String key : keys) {
			tags.remove(key);
		}
	}
}
