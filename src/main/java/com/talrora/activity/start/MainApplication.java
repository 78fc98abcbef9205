/*
 * Sets up process-wide services at application start: a Huawei push token request, the Baidu map
 * SDK, a static SoundPool with one loaded sound, MiPush registration, and the Universal Image
 * Loader. It also holds a packet listener that reposts each incoming JSON packet on the default
 * EventBus, tagged with the packet's "CmdId". That tag is what routes replies to the
 * @Subcriber(tag = ...) methods in the activities.
 */
package com.talrora.activity.start;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.pushagent.api.PushManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketListener;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.bradalia.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 整个框架主程序类大全
 *   1.通讯
 */
public class MainApplication extends Application {
	/**
	 * Example: a packet {"CmdId":"10038",...} is posted with tag "10038" and reaches handlers
	 * tagged "10038". A packet without "CmdId" throws JSONException and is dropped.
	 */
	private AsyncPacketListener mPacketListener = new AsyncPacketListener() {
		@Override
		public void processPacket(Object packet) {
			AsyncJSONPacket json = (AsyncJSONPacket) packet;
			JSONObject obj = json.getJsonObject();
			try {
				String cmdidString = obj.getString("CmdId");
				EventBus.getDefault().post(obj,cmdidString);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public AsyncPacketListener getPacketListener() {
		return mPacketListener;
	}

    public static final String TAG = "com.bradalia";
    /**
     * Static so any class can play the sound; soundId comes from the load below, while streamId is
     * not assigned here.
     */
    public static SoundPool sound;      //声音Soup
    public static int soundId,streamId; //声音Id
	public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public String fingerprint = "";
    @Override
	public void onCreate() {
		super.onCreate();
		PushManager.requestToken(this);
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		try{
			// A failure is logged and startup continues without the map SDK.
			SDKInitializer.initialize(this);
		}catch(Exception e){
			Log.i("baidu",e.toString());
		}
		//定义声音
		sound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundId= sound.load(getApplicationContext(),R.raw.sound,1);
		fingerprint = Build.FINGERPRINT;
		// Every branch registers MiPush when shouldInit is true; the Huawei branch also requests
		// the push token a second time.
		if(fingerprint.toLowerCase().contains("xiaomi")){
			if (shouldInit()) {
				MiPushClient.registerPush(this, APP_ID, APP_KEY);
			}
		}else if(fingerprint.toLowerCase().contains("huawei")){
			PushManager.requestToken(this);
			if (shouldInit()) {
				MiPushClient.registerPush(this, APP_ID, APP_KEY);
			}
		}else if(fingerprint.toLowerCase().contains("oppo")){
			if (shouldInit()) {
				MiPushClient.registerPush(this, APP_ID, APP_KEY);
			}
		}else{
			if (shouldInit()) {
				MiPushClient.registerPush(this, APP_ID, APP_KEY);
			}
		}


		// 使用UIL之前首先在Applicaton中调用初始化方法
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
    }
	/**
	 * 当前进程是否为主进程
	 */
	private boolean shouldInit() {
		// Returns true only when an entry in the running-process list has this process's pid and a
		// name equal to the package name, so calls made from the app's other processes return
		// false.
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
}
