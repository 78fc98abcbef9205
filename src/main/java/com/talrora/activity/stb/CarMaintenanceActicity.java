/*
 * Shows the car-maintenance layout under a title with a right-hand text button whose click handler
 * does nothing.
 */
package com.talrora.activity.stb;

import com.bradalia.R;
import com.talrora.base.BaseActivity;

/**
 * 爱车保养
 * */

public class CarMaintenanceActicity extends BaseActivity{

	@Override
	protected int layoutId() {
		return R.layout.activity_car_maintenance;
	}

	@Override
	protected void setViews() {
		setTitle(R.string.aichebaoyang,false,0, R.string.shezhi);
	}

	@Override
	protected void titleRightonClick() {

	}

}
