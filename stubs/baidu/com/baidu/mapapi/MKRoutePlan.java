/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute route;

	public MKRoutePlan(MKRoute route) {
		this.route = route;
	}

	public MKRoute getRoute(int i) {
		if (i != 0) {
			throw new IndexOutOfBoundsException("route " + i);
		}
		return route;
	}
}
