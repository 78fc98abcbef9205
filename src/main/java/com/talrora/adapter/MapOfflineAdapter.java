/*
 * Shows Baidu offline-map search records as an expandable list, with top-level records as groups
 * and their childCities as the rows beneath. A group without childCities is a city on its own and
 * shows a download icon, while the others show an arrow that follows expansion. Tapping a download
 * icon calls mapstart on the hosting ActivityMapOffline with that city's id, so the context passed
 * in must be that activity or the cast throws.
 */
package com.talrora.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.bradalia.R;
import com.talrora.activity.ActivityMapOffline;
import com.talrora.base.PromptUtil;

import java.util.List;

public class MapOfflineAdapter extends BaseExpandableListAdapter {
	private List<MKOLSearchRecord> list;
	private Context context;

	public MapOfflineAdapter(List<MKOLSearchRecord> list, Context context) {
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

	@SuppressLint("DefaultLocale")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mapoffline_list_item, parent, false);
		}
		// Only reached for groups whose childCities is non-null, since getChildrenCount reports
		// zero rows otherwise.
		final MKOLSearchRecord searchRecord = list.get(groupPosition).childCities.get(childPosition);

		// Show the package size in KB below 1 MB, otherwise in MB
		String ret = null;
		// 1048576 bytes is 1 MB. For example, 524288 gives 512K and 1500 gives 1K, because the
		// integer division truncates, while 3145728 gives 3.0M with one decimal.
		if (searchRecord.size < 1048576) {
			ret = String.format("%dK", searchRecord.size / 1024);
		} else {
			ret = String.format("%.1fM", searchRecord.size / (1024.0 * 1024.0));
		}

		TextView tv_stbname = (TextView) ViewHolder.findViewById(convertView, R.id.tv_stbname);
		TextView tv_num = (TextView) ViewHolder.findViewById(convertView, R.id.tv_num);
		tv_num.setText(ret);
		tv_stbname.setText(searchRecord.cityName);
		ImageView img_ischoose = (ImageView) ViewHolder.findViewById(convertView, R.id.img_ischoose);
		// Each bind sets a new listener that replaces the old one, so a recycled row downloads the
		// city it now shows.
		img_ischoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ActivityMapOffline) context).mapstart(searchRecord.cityID);
				// The toast is shown as soon as mapstart returns.
				PromptUtil.showToast(context, R.string.offmapdown);
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null childCities counts as zero rows, so that group cannot expand and never asks for
		// child views.
		return list.get(groupPosition).childCities != null ? list.get(groupPosition).childCities.size() : 0;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mapoffline_exlist_item, parent, false);
		}
		final MKOLSearchRecord group = list.get(groupPosition);
		ImageView img_group_icon = (ImageView) ViewHolder.findViewById(convertView, R.id.img_group_icon);
		// A recycled row may carry a city's download click; groups leave the tap to the list.
		img_group_icon.setOnClickListener(null);
		img_group_icon.setClickable(false);
		if (group.childCities == null) {
			img_group_icon.setImageResource(R.drawable.ico_offline_dow);
			// group is final so the listener can capture the record bound on this call and read
			// its cityID at click time.
			img_group_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ActivityMapOffline) context).mapstart(group.cityID);
				}
			});
		} else if (isExpanded) {
			img_group_icon.setImageResource(R.drawable.map_down_arrow);
		} else {
			img_group_icon.setImageResource(R.drawable.map_left_arrow);
		}
		TextView tv_name = (TextView) ViewHolder.findViewById(convertView, R.id.tv_name);
		tv_name.setText(group.cityName);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
