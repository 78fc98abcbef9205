/*
 * Shows driving records in a list. setViews binds a DrivingRecordAdapter over list, and getData
 * fills that list and refreshes the adapter, so setViews must have run before getData uses
 * adapter.
 */
package com.talrora.activity.stb;

import android.widget.ListView;

import com.bradalia.R;
import com.talrora.adapter.DrivingRecordAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.gsonclass.DrivingRecordClass;

import java.util.ArrayList;
import java.util.List;

/**
 * 行驶记录
 * */

public class DrivingRecordActivity extends BaseActivity{

	private DrivingRecordAdapter adapter;
	private List<DrivingRecordClass> list = new ArrayList<DrivingRecordClass>();
	@Override
	protected int layoutId() {
		return R.layout.activity_driving_record;
	}

	@Override
	protected void setViews() {
		setTitle(R.string.xingshijilu,false,0, 0);
		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new DrivingRecordAdapter(list, this);
		listview.setAdapter(adapter);
	}
	@Override
	protected void getData() {
		// Adds one record per element of FOCUSED_STATE_SET, setting only its oil-wear text to the
		// index: "0", "1" and so on.
		for (int i = 0; i < FOCUSED_STATE_SET.length; i++) {
			DrivingRecordClass Record = new DrivingRecordClass();
			Record.setOilwear(""+i);
			list.add(Record);
		}
		adapter.notifyDataSetChanged();
	}
}
