/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

/** Moves and zooms the map; with nothing drawn there is nothing to move. */
public class MapController {
	public boolean setZoom(int zoom) {
		return true;
	}

	public void setCenter(GeoPoint point) {
	}

	public void animateTo(GeoPoint point) {
	}
}
