/*
 * Shows a flat list of groups with an edit mode in which each row carries a delete icon. Tapping
 * that icon sends a JSON delete command for the group over the default async connection and shows
 * a progress dialog. The list itself is left untouched here.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.PromptUtil;
import com.talrora.gsonclass.GroupingClass;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMentAdapter extends BaseAdapter {
	private List<GroupingClass> list;
	private Context context;
	private boolean iseditor;
	private AsyncConnection mAsyncConnection = null;

	public GroupMentAdapter(List<GroupingClass> list, Context context) {
		super();
		this.list = list;
		this.context = context;
		// Fetched once for this adapter and reused for every delete.
		mAsyncConnection = AsyncConnection.getDefaultInstance(context);
	}

	/**
	 * Each call flips edit mode, redraws the rows and returns the new mode, so two calls restore
	 * the starting state.
	 */
	public boolean getIseditor() {
		iseditor = !iseditor;
		notifyDataSetChanged();
		return iseditor;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_groupment_list_item, parent, false);
		}
		GroupingClass group = list.get(position);
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(group.getName());
		ImageView img_del = (ImageView) ViewHolder.findViewById(convertView, R.id.img_del);
		if (iseditor) {
			img_del.setVisibility(View.VISIBLE);
			// The position travels as a string tag and is parsed back on click. It is rewritten on
			// every bind, so a recycled row deletes the group it now shows.
			img_del.setTag(position + "");
			img_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag() + "");
					delindex = index;
					delData(index);
				}
			});

		} else {
			// GONE rather than INVISIBLE, so outside edit mode the row lays out without the icon's
			// space.
			img_del.setVisibility(View.GONE);
		}

		return convertView;
	}

	private int delindex;

	void delData(int index) {
		GroupingClass group = list.get(index);
		String area_id = group.getId() + "";
		JSONObject obj = new JSONObject();
		try {
			// area_id and index are sent as strings. The index is the position at tap time, so it
			// matches this list only while the list is unchanged.
			obj.put("area_id", area_id);
			obj.put("CmdId", "00039");
			obj.put("index", index + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A JSONException above is only printed, so the packet goes out with whatever fields were
		// set.
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
		PromptUtil.showProgressDialog(context, "提示", "正在提交....");
	}

}
