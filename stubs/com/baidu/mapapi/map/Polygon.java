// Stand-in for the Baidu map SDK's Polygon: a filled area with an outline (what addOverlay
// returns for PolygonOptions). getPoints() is a stand-in convenience for reading the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class Polygon extends Overlay {
	private final List<LatLng> points;
	private final Stroke stroke;
	private final int fillColor;

	Polygon(List<LatLng> points, Stroke stroke, int fillColor) {
		this.points = points;
		this.stroke = stroke;
		this.fillColor = fillColor;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
