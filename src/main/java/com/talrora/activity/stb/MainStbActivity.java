/*
 * Hosts five fragments for one device, switched by a radio group through HomeFragmentTabAdapter,
 * using the stb_id, user_id and stb_name from the intent. After the tabs are built it requests the
 * device info (CmdId 00018), and the tag 10018 handler hands that JSON to the home and trajectory
 * fragments. Titles come from "settitle" events through an overridden setTitle, which also wires
 * the back arrow. Both the back arrow and the back key stop the trajectory and car-state
 * fragments.
 */
package com.talrora.activity.stb;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.activity.stb.fragment.CarStateFragment;
import com.talrora.activity.stb.fragment.SettingFragment;
import com.talrora.activity.stb.fragment.StatisticalFragment;
import com.talrora.activity.stb.fragment.StbHomeFragment;
import com.talrora.activity.stb.fragment.TrajectoryFragment;
import com.talrora.adapter.HomeFragmentTabAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

/**
 * 设备主界面
 * */

public class MainStbActivity extends BaseActivity{

	/**
	 * Order fixes the tab positions: home, car state, statistics, trajectory, settings; index i
	 * goes with radio child i.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>(5);
	public String stb_id = "";
	public String user_id = "";
	public String stb_name = "";
	TextView title = null;
	AsyncConnection mAsyncConnection  = null;
	StbHomeFragment homeFragment = null;
	TrajectoryFragment trajectoryFragment = null;
	CarStateFragment carStateFragment = null;
	/**
	 * The trajectory and car-state fragments are kept in fields because the back handlers stop
	 * them, and home and trajectory because the tag 10018 handler feeds them.
	 */
	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		title = (TextView) findViewById(R.id.tv_title);
		stb_id = getIntent().getStringExtra("stb_id");
		user_id = getIntent().getStringExtra("user_id");
		stb_name = getIntent().getStringExtra("stb_name");
		// Starting tab, 0 when the extra is missing; it must be a valid radio child index from 0
		// to 4.
		int index = getIntent().getIntExtra("index", 0);
		// Statistics and trajectory get stb_id in their arguments, car state gets user_id and
		// stb_name, and settings gets stb_id through its constructor plus user_id in arguments;
		// home gets no arguments and receives its data through setData.
		Bundle bundle = new Bundle();
		bundle.putString("stb_id", stb_id);
		StatisticalFragment statisticalFragment = new StatisticalFragment();
		statisticalFragment.setArguments(bundle);
		homeFragment = new StbHomeFragment();
		/**
		 * 轨迹Fragment
		 * */
		trajectoryFragment= new TrajectoryFragment();
		Bundle bundle1=new Bundle();
		bundle1.putString("stb_id", stb_id);
		trajectoryFragment.setArguments(bundle1);
		fragments.add(homeFragment);
		/**
		 * 车辆状态
		 * */
		 carStateFragment = new CarStateFragment();
		Bundle bundle2=new Bundle();
		bundle2.putString("user_id", user_id);
		bundle2.putString("stb_name", stb_name);
		carStateFragment.setArguments(bundle2);
		fragments.add(carStateFragment);
		/**
		 * 统计
		 * */
		fragments.add(statisticalFragment);
		fragments.add(trajectoryFragment);
		SettingFragment settingFragment = new SettingFragment(stb_id);
		Bundle bundle3=new Bundle();
		bundle3.putString("user_id", user_id);
		settingFragment.setArguments(bundle3);
		fragments.add(settingFragment);
		RadioGroup rgs = (RadioGroup) this.findViewById(R.id.radiogroup);
		((RadioButton) rgs.getChildAt(0)).setChecked(true);
		HomeFragmentTabAdapter tabAdapter = new HomeFragmentTabAdapter(this,fragments,R.id.framelayout, rgs);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new HomeFragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
						Log.e("tag", index + "");
					}
				});
		((RadioButton) rgs.getChildAt(index)).setChecked(true);
		// Sent after the fragments exist, since the tag 10018 handler calls into homeFragment and
		// trajectoryFragment.
		getTerminalInfo(stb_id);
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_stb;
	}

	/**
	 * Takes the title as text rather than a resource id. The right side shows an image only when
	 * isshowright is true and rightBjRes is non-zero, otherwise text when rightTextRes is
	 * non-zero; with zeros, as from setTile, neither is set.
	 */
	@Override
	protected void setTitle(String middleTextRes, boolean isshowright,
			int rightBjRes, int rightTextRes) {
		View img_back = findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the trajectory and car-state fragments before finishing, in the same order
				// as onBackPressed.
				trajectoryFragment.stoped();
				carStateFragment.setStop();
				System.gc();
				finish();
			}
		});

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(middleTextRes);
		if (isshowright && rightBjRes != 0) {
			ImageView img_right = (ImageView) findViewById(R.id.img_right);
			img_right.setImageResource(rightBjRes);
			img_right.setVisibility(View.VISIBLE);
			img_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					titleRightonClick();
				}
			});
		} else if (rightTextRes != 0) {
			TextView tv_right = (TextView) findViewById(R.id.tv_right);
			tv_right.setText(rightTextRes);
			tv_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					titleRightonClick();
				}
			});
		}
	}
	
	/**
	 * 获取设备信息
	 * @param stb_id
	 */
	void getTerminalInfo(String stb_id)
	{
		// A JSON error while filling obj is only logged; the packet is still sent with whatever
		// fields were set.
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00018");
			obj.put("stb_id", stb_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
	}
	
	/**
	 * Runs when a tag 10018 event is posted; the same object is handed to both fragments, then any
	 * progress dialog is closed.
	 */
	@Subcriber(tag="10018")
	private void on_deal18(JSONObject obj)
	{
		homeFragment.setData(obj);
		trajectoryFragment.setObj(obj);
		PromptUtil.dissmisProgressDialog();
	}
	
	/**
	 * Runs when "settitle" is posted, showing the given text with no right-hand button.
	 */
	@Subcriber(tag="settitle")
	void setTile(String tile)
	{
		setTitle(tile,false, 0, 0);
	}
	/**
	 * super finishes the activity first, then the same stop calls as the back arrow run.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		trajectoryFragment.stoped();
		carStateFragment.setStop();
		System.gc();
	}
}
