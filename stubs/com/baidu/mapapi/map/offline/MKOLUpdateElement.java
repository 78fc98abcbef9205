// Stand-in for the Baidu map SDK's MKOLUpdateElement: a downloaded (or downloading) city and
// how far its download has come, 0..100.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
}
