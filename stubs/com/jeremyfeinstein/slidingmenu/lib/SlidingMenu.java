// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout that takes over an
// activity's content view and keeps a menu view behind it; showing the menu makes it visible
// and slides the content aside. No touch dragging (our code sets TOUCHMODE_NONE).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private int mode = LEFT;
	private int touchModeAbove;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private View menu;
	private View content;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * The width is kept but no shadow is drawn, unlike the library.
	 */
	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
			menu.requestLayout();
		}
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	/** Moves the activity's content view into this container, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The menu sits behind the content, as wide as this view less the behind offset. */
	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		addView(menu, 0, lp);
		menu.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	/**
	 * animate is ignored and the menu shows or hides at once, where the library slides it when
	 * animate is true.
	 */
	public void toggle(boolean animate) {
		setMenuShowing(!menuShowing);
	}

	private void setMenuShowing(boolean showing) {
		menuShowing = showing;
		if (menu != null) {
			menu.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		}
		if (content != null) {
			content.setTranslationX(showing ? Math.max(0, getWidth() - behindOffset) : 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing && content != null) {
			content.setTranslationX(Math.max(0, w - behindOffset));
		}
	}
}
