/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

import android.content.Context;

/** The map engine; searches need one. */
public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return key != null;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
