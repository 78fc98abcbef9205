/*
 * Binds a two-level expandable list of set-top boxes: each group is a GroupingClass from the list
 * handed in, and its children are that group's StbClass entries. The list view sizes itself
 * through getGroupCount and getChildrenCount, then calls getGroupView and getChildView to fill new
 * or recycled rows. Items and ids are not exposed, so every row is read straight from the list by
 * position.
 */
package com.talrora.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.gsonclass.GroupingClass;
import com.talrora.gsonclass.StbClass;

import java.util.List;

public class AllStbAdapter extends BaseExpandableListAdapter {
	/**
	 * Kept by reference, not copied, so the group order here is the display order.
	 */
	private List<GroupingClass> list;
	private Context context;

	public AllStbAdapter(List<GroupingClass> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so every state-dependent field below is rewritten on
		// each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_all_stb_list_item, parent, false);
		}
		// The group and child positions come from the list view and must be in range of list and
		// of that group's children.
		StbClass stbClass = list.get(groupPosition).getStbClasses().get(childPosition);
		TextView tv_stbname = (TextView) ViewHolder.findViewById(convertView, R.id.tv_stbname);
		tv_stbname.setText(stbClass.getName());

		TextView tv_online_or_offline = (TextView) ViewHolder.findViewById(convertView, R.id.tv_online_or_offline);
		// Online boxes get the main color, the online label and the online background, while
		// offline ones get grey and the offline pair. Both branches set all three, so a row
		// recycled from a box in the other state never mixes states.
		int color;
		if (stbClass.isOnling()) {
			color = context.getResources().getColor(R.color.maincolor);
			tv_online_or_offline.setText(R.string.zaixian);
			tv_online_or_offline.setBackgroundResource(R.drawable.bj_stb_online);
		} else {
			color = context.getResources().getColor(R.color.c666);
			tv_online_or_offline.setText(R.string.lixian);
			tv_online_or_offline.setBackgroundResource(R.drawable.bj_stb_offline);
		}

		tv_stbname.setTextColor(color);
		// The size is in scaled pixels and is set on every bind, overriding the layout's value.
		tv_stbname.setTextSize(16.0f);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group's child list must be non-null, because a null list throws here instead of
		// counting as zero.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_all_stb_exlist_item, parent, false);
		}
		GroupingClass group = list.get(groupPosition);
		ImageView img_group_icon = (ImageView) ViewHolder.findViewById(convertView, R.id.img_group_icon);
		// The expanded flag comes from the list on each redraw, so the icon follows open and
		// closed changes.
		if (isExpanded) {
			img_group_icon.setBackgroundResource(R.drawable.group_press);
		} else {
			img_group_icon.setBackgroundResource(R.drawable.group_normal);
		}
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(group.getName());
		tv_name.setTextSize(16.0f);
		TextView tv_num = (TextView) ViewHolder.findViewById(convertView, R.id.tv_num);
		tv_num.setText(group.getNum());
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Every id is zero, so they are declared unstable and the list does not track rows by id.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
