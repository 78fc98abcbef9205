/*
 * Lists the cities the map SDK offers for offline use and starts their downloads. setViews creates
 * and initializes the offline map with this screen as its listener, mapstart starts a city's
 * download, and progress arrives through onGetOfflineMapState as toasts. onDestroy releases the
 * offline map before the activity ends.
 */
package com.talrora.activity;

import android.widget.ExpandableListView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.bradalia.R;
import com.talrora.adapter.MapOfflineAdapter;
import com.talrora.base.BaseActivity;
import com.talrora.base.PromptUtil;

import java.util.ArrayList;

/**
 * 离线地图：城市列表和下载
 */
public class ActivityMapOffline extends BaseActivity implements MKOfflineMapListener {
	private MKOfflineMap mOffline = null;

	@Override
	protected int layoutId() {
		return R.layout.activity_offline;
	}

	@Override
	protected void setViews() {
		setTitle("离线地图", false, 0, 0);
		mOffline = new MKOfflineMap();
		mOffline.init(this);
		ArrayList<MKOLSearchRecord> records = mOffline.getOfflineCityList();
		// A missing city list falls back to an empty one, so the adapter still gets a list.
		if (records == null) {
			records = new ArrayList<MKOLSearchRecord>();
		}
		ExpandableListView exlistview = (ExpandableListView) findViewById(R.id.exlistview);
		exlistview.setAdapter(new MapOfflineAdapter(records, this));
	}

	/**
	 * 开始下载城市离线地图
	 */
	public void mapstart(int cityID) {
		if (mOffline.start(cityID)) {
			PromptUtil.showToast(this, "开始下载离线地图");
		} else {
			PromptUtil.showToast(this, R.string.error);
		}
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			// state 为城市id
			ArrayList<MKOLUpdateElement> infos = mOffline.getAllUpdateInfo();
			if (infos == null) {
				return;
			}
			for (MKOLUpdateElement update : infos) {
				// Only the element for the reported city gets a toast; a ratio of 100 or more
				// counts as finished, and e.g. 45 shows "已下载45%".
				if (update.cityID == state) {
					if (update.ratio >= 100) {
						PromptUtil.showToast(this, update.cityName + " 离线地图下载完成");
					} else {
						PromptUtil.showToast(this, update.cityName + " 已下载" + update.ratio + "%");
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		mOffline.destroy();
		super.onDestroy();
	}
}
