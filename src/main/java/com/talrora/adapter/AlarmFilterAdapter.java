/*
 * Renders the filter choices, one recycled row per element, showing its name and a check box that
 * mirrors its checked flag.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.AlarmFilterClass;

import java.util.List;

/**
 * Rows of the alarm filter popup; the check box only shows the state, the activity's
 * onItemClick flips it.
 */
public class AlarmFilterAdapter extends BaseAdapter {
	private List<AlarmFilterClass> list;
	private Context context;

	public AlarmFilterAdapter(List<AlarmFilterClass> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// Counts the list as held by reference, so changes show after notifyDataSetChanged.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Null item and zero id; positions index straight into the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a parent but not attached, so the list view adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.pop_alarmfilter_item, parent, false);
		}
		AlarmFilterClass filterClass = list.get(position);
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(filterClass.getName());
		CheckBox check_box = (CheckBox) ViewHolder.findViewById(convertView, R.id.check_box);
		// Set on every bind, so a recycled row never keeps the previous element's check state.
		check_box.setChecked(filterClass.isChecked());
		return convertView;
	}
}
