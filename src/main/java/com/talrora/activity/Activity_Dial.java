/*
 * Alert screen that loops the application's sound while open. The button, the back key and the
 * "closedial" event all stop it through close.
 */
package com.talrora.activity;

import android.view.View;
import android.widget.Button;

import com.bradalia.R;
import com.talrora.activity.start.MainApplication;
import com.talrora.base.BaseActivity;

import org.simple.eventbus.Subcriber;

/**
 * 收到推送消息（新任务）时的提醒界面，打开期间循环播放提示音
 */
public class Activity_Dial extends BaseActivity {

	@Override
	protected int layoutId() {
		return R.layout.activity_dial;
	}

	@Override
	protected void setViews() {
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});
		//循环播放提示音
		MainApplication.streamId = MainApplication.sound.play(MainApplication.soundId, 1, 1, 0, -1, 1);
	}

	/**
	 * 停止提示音并关闭
	 */
	private void close() {
		// Stops the stream whose id setViews stored in MainApplication.streamId.
		MainApplication.sound.stop(MainApplication.streamId);
		finish();
	}

	@Subcriber(tag = "closedial")
	private void on_closedial(String arg) {
		close();
	}

	@Override
	public void onBackPressed() {
		// Back goes through close too, so leaving with the back key also stops the sound.
		close();
	}
}
