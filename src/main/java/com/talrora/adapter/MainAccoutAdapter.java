/*
 * Fills a flat list of set-top boxes, one StbClass per row. Each row shows the box name and its
 * online or offline state through the label text, label background, icon and name color.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.StbClass;

import java.util.List;

public class MainAccoutAdapter extends BaseAdapter {

	private List<StbClass> list;
	private Context context;

	public MainAccoutAdapter(List<StbClass> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem gives null and every id is zero, so row data can only be read from the list by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching lets the layout's parameters apply
			// while the list adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mainaccount_list_item, parent, false);
		}
		ImageView img_icon = (ImageView) ViewHolder.findViewById(convertView, R.id.img_icon);
		StbClass stbClass = list.get(position);
		TextView tv_stbname = (TextView) ViewHolder.findViewById(convertView, R.id.tv_stbname);
		tv_stbname.setText(stbClass.getName());
		TextView tv_online_or_offline = (TextView) ViewHolder.findViewById(convertView, R.id.tv_online_or_offline);
		int color;
		// Every state-dependent field is set in both branches, so a row recycled from a box in the
		// other state is fully overwritten.
		if (stbClass.isOnling()) {
			color = context.getResources().getColor(R.color.maincolor);
			tv_online_or_offline.setText(R.string.zaixian);
			tv_online_or_offline.setBackgroundResource(R.drawable.bj_stb_online);
			img_icon.setBackgroundResource(R.drawable.ico_stb_online);
		} else {
			color = context.getResources().getColor(R.color.c666);
			tv_online_or_offline.setText(R.string.lixian);
			tv_online_or_offline.setBackgroundResource(R.drawable.bj_stb_offline);
			img_icon.setBackgroundResource(R.drawable.ico_stb_offline);
		}
		tv_stbname.setTextColor(color);

		return convertView;
	}
}
