package com.guodong.loadingprogress;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without title that only shows the given layout (a "loading" tip); the caller shows
 * and dismisses it around a request.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int layoutId) {
		super(context);
		// The title feature has to be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
	}
}
