/*
 * Lists EcFenceClass entries by name, one recycled row per element of a list held by reference.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.EcFenceClass;

import java.util.List;

public class EcFanceAdapter extends BaseAdapter {
	private List<EcFenceClass> list;
	private Context context;

	public EcFanceAdapter(List<EcFenceClass> list, Context context) {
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
		// Null items and zero ids; the list position is the only key.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when no recycled one is passed in.
			convertView = LayoutInflater.from(context).inflate(R.layout.acyivity_fences_list_item, parent, false);
		}
		TextView ec_name = (TextView) ViewHolder.findViewById(convertView, R.id.ec_name);
		// The name is set as given, and each bind overwrites the recycled row's text.
		ec_name.setText(list.get(position).getName());
		return convertView;
	}
}
