// Stand-in for the Baidu map SDK's MKOfflineMap: offers a small built-in city list; start()
// "downloads" a city at once (ratio 100, kept for the process) and tells the listener on the
// main thread. Nothing is fetched.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	private static final ArrayList<MKOLUpdateElement> downloaded = new ArrayList<MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		list.add(city(131, "北京市", 97517568, null));
		list.add(city(289, "上海市", 88604672, null));
		list.add(city(332, "天津市", 52428800, null));
		list.add(province(7, "广东省",
				city(257, "广州市", 62914560, null),
				city(340, "深圳市", 57671680, null),
				city(140, "珠海市", 14155776, null)));
		list.add(province(16, "江苏省",
				city(315, "南京市", 41943040, null),
				city(224, "苏州市", 45088768, null),
				city(317, "无锡市", 26214400, null)));
		list.add(province(15, "浙江省",
				city(179, "杭州市", 48234496, null),
				city(180, "宁波市", 31457280, null),
				city(292, "舟山市", 917504, null)));
		return list;
	}

	public boolean start(final int cityID) {
		MKOLSearchRecord record = find(getOfflineCityList(), cityID);
		if (record == null) {
			return false;
		}
		synchronized (downloaded) {
			for (int i = downloaded.size() - 1; i >= 0; i--) {
				if (downloaded.get(i).cityID == cityID) {
					downloaded.remove(i);
				}
			}
			MKOLUpdateElement e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = record.cityName;
			e.ratio = 100;
			downloaded.add(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
				}
			}
		});
		return true;
	}

	/**
	 * When no city has been started this returns an empty copy, never null, whereas the Baidu SDK
	 * returns null when there is no offline map.
	 */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (downloaded) {
			return new ArrayList<MKOLUpdateElement>(downloaded);
		}
	}

	public void destroy() {
		listener = null;
	}

	private static MKOLSearchRecord city(int id, String name, int size, ArrayList<MKOLSearchRecord> children) {
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = id;
		r.cityName = name;
		r.size = size;
		r.childCities = children;
		return r;
	}

	private static MKOLSearchRecord province(int id, String name, MKOLSearchRecord... cities) {
		ArrayList<MKOLSearchRecord> children = new ArrayList<MKOLSearchRecord>();
		int size = 0;
		for (MKOLSearchRecord c : cities) {
			children.add(c);
			size += c.size;
		}
		return city(id, name, size, children);
	}

	private static MKOLSearchRecord find(ArrayList<MKOLSearchRecord> list, int cityID) {
		for (MKOLSearchRecord r : list) {
			if (r.cityID == cityID) {
				return r;
			}
			if (r.childCities != null) {
				MKOLSearchRecord c = find(r.childCities, cityID);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}
}
