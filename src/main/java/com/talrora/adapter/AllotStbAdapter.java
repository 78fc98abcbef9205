/*
 * Two-level list for allotting devices. Groups come from the list, each group's children are its
 * StbClass devices, and each child row shows a device name with a check box set from the device's
 * selected flag. Rows are inflated once and reused, and their views are found through ViewHolder.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.GroupingClass;
import com.talrora.gsonclass.StbClass;

import java.util.List;

/**
 * Groups with their devices for allotting devices to a sub account; each device row shows
 * whether it is selected. The check box only shows the state: AllotStbActivity's child click
 * flips it.
 */
public class AllotStbAdapter extends BaseExpandableListAdapter {
	private List<GroupingClass> list;
	private Context context;

	public AllotStbAdapter(List<GroupingClass> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No child or group objects are returned and all ids are 0; callers look elements up by
		// position.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_allot_stb_list_item, parent, false);
		}
		// Child positions index the group's device list, so they run from 0 to getChildrenCount
		// minus one.
		StbClass stbClass = list.get(groupPosition).getStbClasses().get(childPosition);
		TextView tv_stbname = (TextView) ViewHolder.findViewById(convertView, R.id.tv_stbname);
		tv_stbname.setText(stbClass.getName());
		CheckBox check_box = (CheckBox) ViewHolder.findViewById(convertView, R.id.check_box);
		// Refreshed on every bind, so a recycled row shows this device's state.
		check_box.setChecked(stbClass.isSelected());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getStbClasses().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_allot_stb_exlist_item, parent, false);
		}
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(list.get(groupPosition).getName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// All ids are 0, so they are reported as unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable, or the list would not report the child clicks that toggle
		// selection.
		return true;
	}

}
