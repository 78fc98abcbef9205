/*
 * Lists the fences stored for one stb_id and lets the user view, add or delete them. requestDatas
 * sends command 00030 and on_deal10030 rebuilds the shared list from the reply. The request is
 * sent from setViews and again on every onResume, so the list refreshes after returning from the
 * fence editor. Tapping a row opens SettingfenceActicity in show mode with that fence's latlng
 * string, and the title's right icon opens it in insert mode. A long-press context menu deletes a
 * fence through command 00026 and then requests the list again.
 */
package com.talrora.activity.efence;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.EcFanceAdapter;
import com.talrora.autoviews.xlistview.XListView;
import com.talrora.base.BaseActivity;
import com.talrora.gsonclass.EcFenceClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

public class EcFenceActivity extends BaseActivity {

	private XListView listView = null;
	private AsyncConnection mAsyncConnection = null;
	/**
	 * The click handlers read this only when they fire, so registering them before it is assigned
	 * below still gives them the intent's value.
	 */
	private String stb_id = "";

	@Override
	protected int layoutId() {
		return R.layout.activity_ecfence_list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestDatas();
	}

	private List<EcFenceClass> list = new ArrayList<EcFenceClass>();
	private JSONArray array = null;
	private EcFanceAdapter adapter = null;

	private String stb_name = null;

	@Override
	protected void setViews() {
		mAsyncConnection = AsyncConnection.getDefaultInstance(this);

		stb_name = getIntent().getStringExtra("stb_name");
		setTitle(stb_name, true, R.drawable.ico_allstb_add, 0);

		listView = (XListView) findViewById(R.id.listview);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setAutoLoadEnable(false);
		listView.setRefreshTime(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows start at position 1 because position 0 is the header; onCreateContextMenu
				// uses the same 1..size range.
				int index = position - 1;

				Intent intent = new Intent(EcFenceActivity.this,
						SettingfenceActicity.class);
				intent.putExtra("stb_id", stb_id);
				intent.putExtra("tag", "show");
				intent.putExtra("latlng", list.get(index).getLatlng());
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// below can open.
				return false;
			}
		});
		// 设置上下文菜单
		registerForContextMenu(listView);

		// Must be assigned before the requestDatas call below, which sends it.
		stb_id = getIntent().getStringExtra("stb_id");
		adapter = new EcFanceAdapter(list, this);
		listView.setAdapter(adapter);

		requestDatas();
	}

	/**
	 * The reply arrives as the tag 10030 event handled by on_deal10030.
	 */
	void requestDatas() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00030");
			obj.put("stb_id", stb_id);
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void titleRightonClick() {
		Intent intent = new Intent(EcFenceActivity.this,
				SettingfenceActicity.class);
		intent.putExtra("stb_id", stb_id);
		intent.putExtra("tag", "insert");
		startActivity(intent);
	}

	@Subcriber(tag = "10030")
	private void on_deal10030(JSONObject obj) {
		// Each reply replaces the whole list; a fence's latlng is kept as the raw string and is
		// only parsed by the editor screen.
		list.clear();
		try {
			array = obj.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject tobj = array.getJSONObject(i);
				EcFenceClass fenceitem = new EcFenceClass();
				fenceitem.setId(tobj.getString("id"));
				fenceitem.setName(tobj.getString("name"));
				fenceitem.setLatlng(tobj.getString("latlng"));
				list.add(fenceitem);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Header and footer positions fall outside 1..size, so no menu opens for them; with 3
		// fences only positions 1 to 3 get the delete item.
		if (position < 1 || position > list.size()) {
			return;
		}
		menu.setHeaderTitle("菜单");

		menu.add(0, 1, 0, "删除");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The menu has one item, so any selection deletes; subtracting one turns the row position
		// into the list index.
		deleteItem(info.position - 1);
		return super.onContextItemSelected(item);
	}

	void deleteItem(int index) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("CmdId", "00026");
			obj.put("fence_id", list.get(index).getId());
			mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new list request goes out right after the delete, so on_deal10030 can rebuild the list
		// from the next reply.
		requestDatas();
	}
}
