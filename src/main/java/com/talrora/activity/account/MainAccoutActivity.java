/*
 * Shows the entries linked to one account and lets the user pick one. getData sends command 00028
 * with the user_id from the launching intent, and on_loadDatas (tag 10028) rebuilds the shared
 * list from the reply and refreshes the adapter. Tapping a row closes the screen and posts the
 * chosen stb_id on the event bus. A frashdistribute event runs getData again.
 */
package com.talrora.activity.account;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.MainAccoutAdapter;
import com.talrora.autoviews.xlistview.XListView;
import com.talrora.base.BaseActivity;
import com.talrora.gsonclass.AccountClass;
import com.talrora.gsonclass.StbClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class MainAccoutActivity extends BaseActivity{

	/**
	 * Backs the adapter and is refilled in place by on_loadDatas, so the adapter, the click
	 * listener and the handler all read this one instance.
	 */
	private List<StbClass> list = new ArrayList<StbClass>();
	private MainAccoutAdapter adapter;
	private XListView listView;
	/**
	 * Read from the launching intent in setViews; getData and titleRightonClick both send it, so
	 * setViews has to run before either.
	 */
	private String user_id = "";
	private AsyncConnection mAsyncConnection = null;

	@Override
	protected int layoutId() {
		return R.layout.activity_mainaccount;
	}

	@Override
	protected void setViews() {

		mAsyncConnection = AsyncConnection.getDefaultInstance(this);
		user_id = getIntent().getStringExtra("user_id");

		setTitle(R.string.zhanghaoguanli, true, R.drawable.ico_allstb_add, 0);

		AccountClass accountClass = (AccountClass) getIntent()
				.getSerializableExtra("AccountClass");
		((TextView) findViewById(R.id.tv_title)).setText(accountClass
				.getName());

		listView = (XListView) findViewById(R.id.listview);
		adapter = new MainAccoutAdapter(list, this);
		listView.setAdapter(adapter);
		listView.onStart(false, false, false, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the list view's header row, so row positions are shifted by one:
				// position 1 is list index 0.
				int selectindex = position - 1;
				// The selection leaves as a string id under the tag selectitem, followed by an
				// empty finishthis event for any other subscribers.
				finish();
				String stb_id=list.get(selectindex).getId()+"";
				EventBus.getDefault().post(stb_id, "selectitem");
				EventBus.getDefault().post("", "finishthis");
			}
		});

	}

	@Override
	protected void titleRightonClick() {
		Intent intent = new Intent(MainAccoutActivity.this,
				AllotStbActivity.class);
		intent.putExtra("user_id", user_id);
		startActivity(intent);

	}

	@Override
	protected void getData() {

		JSONObject jsobj = new JSONObject();
		try {
			// The reply is handled by on_loadDatas, which subscribes to tag 10028.
			jsobj.put("CmdId", "00028");
			jsobj.put("user_id", user_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket("null", jsobj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Subcriber(tag = "10028")
	private void on_loadDatas(JSONObject obj) {

		// Clearing first makes each reply replace the list rather than append to it; if parsing
		// throws, entries added before the failure remain and the adapter is not notified.
		list.clear();
		try {
			JSONArray array = obj.getJSONArray("list");

			for (int i = 0; i < array.length(); i++) {
				JSONObject tobj = array.getJSONObject(i);
				StbClass stbClass = new StbClass();
				stbClass.setId(Long.parseLong(tobj.getString("stb_id")));
				stbClass.setName(tobj.getString("stb_name"));
				// Only the exact string "0" marks an entry offline; any other is_online value
				// counts as online.
				if (tobj.getString("is_online").equals("0")) {
					stbClass.setOnling(false);
				} else
					stbClass.setOnling(true);
				list.add(stbClass);
			}
			adapter.notifyDataSetChanged();
			listView.onLoad();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A frashdistribute event reloads the list by sending the same request again.
	 */
	@Subcriber(tag = "frashdistribute")
	private void on_frash(String arg) {
		getData();
	}
}
