/*
 * Downloads an APK from the start Intent's "url" extra into update.apk. The file goes in
 * app-specific external storage, or in the cache directory when that is unavailable. The transfer
 * runs on a new thread, and its result is posted back to the main looper. There it either opens
 * the package installer or shows a failure toast, and in both cases the service stops itself.
 */
package com.talrora.base;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk并打开安装界面
 */
public class UpdataService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getCacheDir();
		}
		final File apk = new File(dir, "update.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = download(url, apk);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							install(apk);
						} else {
							PromptUtil.showToast(UpdataService.this, "下载失败");
						}
						stopSelf();
					}
				});
			}
		}).start();
		// START_NOT_STICKY: a download cut short by a kill is not restarted.
		return START_NOT_STICKY;
	}

	/**
	 * 下载文件
	 */
	private boolean download(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 counts as failure and leaves the file untouched.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					// Both streams are closed even when the copy throws; out goes first.
					out.close();
					in.close();
				}
				return true;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Errors from the URL, the connection or the copy all end as false, which leads to the
			// failure toast.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开安装界面
	 */
	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
