package com.talrora.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a view of a list row once and keeps it in the row's tag (a SparseArray by id), so a
 * recycled row does not search its children again.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View row, int id) {
		// The row's tag must not be used for anything else, or this cast fails.
		SparseArray<View> viewHolder = (SparseArray<View>) row.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			row.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = row.findViewById(id);
			// A missing id stores null, so it is searched again on the next call.
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
