package com.talrora.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Bottom tabs of the device screen: the radio button at child position i of the RadioGroup
 * shows fragments.get(i) in containerId. All tabs are added at construction (the device summary
 * reply reaches every fragment, shown or not) and then only hidden and shown, so each fragment
 * keeps its view (and its EventBus registration) while the screen lives.
 */
public class HomeFragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private Activity activity;
	private int containerId;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public HomeFragmentTabAdapter(Activity activity, List<Fragment> fragments, int containerId, RadioGroup rgs) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.activity = activity;
		this.containerId = containerId;

		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		for (Fragment fragment : fragments) {
			ft.add(containerId, fragment);
		}
		// All fragments are added in one transaction before showTab hides every one but the first.
		ft.commit();
		// Tab 0 is shown first, whichever radio button the layout marks as checked.
		showTab(0);
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The index i is the child position. The RadioGroup must therefore hold only the tab
		// buttons, in the same order as fragments.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
			}
		}
	}

	/**
	 * Shows the fragment at idx and hides all others.
	 */
	private void showTab(int idx) {
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (i == idx) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
		}
		// commit is asynchronous, so the show and hide take effect on a later pass of the main
		// loop.
		ft.commit();
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Called after the tab switch with the checked button's id and its child position.
	 */
	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
