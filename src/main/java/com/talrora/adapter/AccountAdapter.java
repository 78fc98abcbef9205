/*
 * Backs a list of sub accounts with one row per element. Each row is inflated once and reused, and
 * its texts are set from the element on every call.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.AccountClass;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
	private List<AccountClass> list;
	private Context context;

	public AccountAdapter(List<AccountClass> list, Context context) {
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
		// Item lookups give null and ids are 0; the position into the list is the only key.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Shows the sub account's name and its （online/total） device count.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled one is given; ViewHolder caches its child
			// views in the row's tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_accountment_list_item, parent, false);
		}
		AccountClass accountClass = list.get(position);
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(accountClass.getName());
		TextView tv_num = (TextView) ViewHolder.findViewById(convertView, R.id.tv_num);
		tv_num.setText(accountClass.getNum());
		return convertView;
	}
}
