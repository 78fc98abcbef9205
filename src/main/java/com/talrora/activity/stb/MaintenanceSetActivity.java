/*
 * Shows the maintenance-settings layout under a title with a right-hand text button; it adds no
 * other behaviour.
 */
package com.talrora.activity.stb;

import com.bradalia.R;
import com.talrora.base.BaseActivity;

/**
 * 保养设置
 * */

public class MaintenanceSetActivity extends BaseActivity{

	@Override
	protected int layoutId() {
		return R.layout.activity_maintenance_set;
	}

	@Override
	protected void setViews() {
		setTitle(R.string.baoyangshezhi,false,0, R.string.queren);
	}
}
