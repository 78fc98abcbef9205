// Stand-in for the Xiaomi push SDK's MiPushClient: keeps the registration and the user account
// in memory. No push server is contacted.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
	private static String appId;
	private static String appKey;
	private static String userAccount;

	public static synchronized void registerPush(Context context, String appId, String appKey) {
		MiPushClient.appId = appId;
		MiPushClient.appKey = appKey;
	}

	public static synchronized void setUserAccount(Context context, String userAccount, String category) {
		MiPushClient.userAccount = userAccount;
	}

	public static synchronized void unsetUserAccount(Context context, String userAccount, String category) {
		if (userAccount == null || userAccount.equals(MiPushClient.userAccount)) {
			MiPushClient.userAccount = null;
		}
	}

	public static synchronized String getUserAccount() {
		return userAccount;
	}
}
