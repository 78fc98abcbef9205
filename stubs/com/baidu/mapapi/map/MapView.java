// Stand-in for the Baidu map SDK's MapView: an empty FrameLayout (no tiles are drawn) that owns
// its BaiduMap; a tap is handed to the map, which reports it to its marker/map click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private boolean zoomControlsShown = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			map.tap(event.getX(), event.getY());
		}
		return true;
	}

	// Life cycle calls: the stand-in holds nothing to resume, pause or free.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
