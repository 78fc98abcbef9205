// Stand-in for the Baidu map SDK's MKOLSearchRecord: a city (or province, with its child
// cities) offered for offline download; size in bytes.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
	public ArrayList<MKOLSearchRecord> childCities;
}
