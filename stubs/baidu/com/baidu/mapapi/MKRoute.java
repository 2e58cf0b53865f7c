/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

/** A route: the points from its start to its end. */
public class MKRoute {
	private final GeoPoint[] points;

	public MKRoute(GeoPoint... points) {
		this.points = points;
	}

	public GeoPoint getStart() {
		return points[0];
	}

	public GeoPoint getEnd() {
		return points[points.length - 1];
	}
}
