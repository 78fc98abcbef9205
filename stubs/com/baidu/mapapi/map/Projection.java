// Stand-in for the Baidu map SDK's Projection: maps between LatLng and view pixels, with the
// status target at the view centre and 256 * 2^zoom pixels for 360 degrees (no Mercator).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final MapStatus status;
	private final int width, height;
	private final double pixelsPerDegree;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
		this.pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
	}

	public Point toScreenLocation(LatLng point) {
		double x = width / 2.0 + (point.longitude - status.target.longitude) * pixelsPerDegree;
		double y = height / 2.0 - (point.latitude - status.target.latitude) * pixelsPerDegree;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(status.target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
				status.target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
	}
}
