/*
 * Shows alarm records in a list, one reused row per element, with name, alarm type, address and
 * time copied as given.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.AlarmClass;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {
	private List<AlarmClass> list;
	private Context context;

	public AlarmAdapter(List<AlarmClass> list, Context context) {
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
		// No item objects or ids are offered; the list position is the only key.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Name and address come already labelled from the activity ("名称:", "地址:").
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled, so every text field is set on each call to overwrite the old
			// row's values.
			convertView = LayoutInflater.from(context).inflate(R.layout.acyivity_alarm_list_item, parent, false);
		}
		// The list is kept by reference, so changes to it show only after notifyDataSetChanged.
		AlarmClass alarmClass = list.get(position);
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(alarmClass.getName());
		TextView tv_type = (TextView) ViewHolder.findViewById(convertView, R.id.tv_type);
		tv_type.setText(alarmClass.getAlarmType());
		TextView tv_address = (TextView) ViewHolder.findViewById(convertView, R.id.tv_address);
		tv_address.setText(alarmClass.getAddress());
		TextView tv_time = (TextView) ViewHolder.findViewById(convertView, R.id.tv_time);
		tv_time.setText(alarmClass.getTime());
		return convertView;
	}
}
