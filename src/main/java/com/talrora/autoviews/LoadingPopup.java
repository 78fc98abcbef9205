/*
 * Shows a full-screen popup built from the loading layout; the constructor inflates and sizes the
 * content, and show places it at the window's top-left over the given view, doing nothing when
 * that view is null.
 */
package com.talrora.autoviews;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradalia.R;

public class LoadingPopup extends PopupWindow {

	public LoadingPopup(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_loading, null, false);
		setContentView(layout);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// 在指定视图上显示加载框
	public void show(View parentView) {
		if (parentView != null)
			showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
	}
}
