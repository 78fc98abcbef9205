// Stand-in for the Baidu map SDK's Polyline: a line through points, with a colour and width.
// getPoints() is a stand-in convenience for reading what the map shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class Polyline extends Overlay {
	private final List<LatLng> points;
	private int color = 0xFF000000;
	private int width = 5;

	Polyline(List<LatLng> points) {
		this.points = points;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
