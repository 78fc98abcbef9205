/*
 * Lists driving records, one recycled row each, showing only the record's oil wear value in the
 * row's number field.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.DrivingRecordClass;

import java.util.List;

public class DrivingRecordAdapter extends BaseAdapter {
	private List<DrivingRecordClass> list;
	private Context context;

	public DrivingRecordAdapter(List<DrivingRecordClass> list, Context context) {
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
		// Null items and zero ids; the position is the only key into the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without attaching to the parent; ViewHolder then caches the text view in
			// the row's tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_driving_record_list_item, parent, false);
		}
		TextView tv_num = (TextView) ViewHolder.findViewById(convertView, R.id.tv_num);
		tv_num.setText(list.get(position).getOilwear());
		return convertView;
	}
}
