/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Searches answer their listener on the main thread. reverseGeocode asks the replacement server
 * named by the system property roadqu.server (path /api/mobile/location/geocode) for the address
 * of a point; drivingSearch answers with a one-step route from the start node to the end node.
 */
public class MKSearch {
	private BMapManager manager;
	private MKSearchListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return manager != null;
	}

	public int reverseGeocode(final GeoPoint point) {
		if (manager == null) {
			return -1;
		}
		// Unlike the SDK, which asks Baidu's service, this asks the server named by roadqu.server;
		// any failure reaches the listener as a null result.
		new Thread() {
			@Override
			public void run() {
				MKAddrInfo info = null;
				try {
					info = geocode(point);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final MKAddrInfo result = info;
				main.post(new Runnable() {
					public void run() {
						listener.onGetAddrResult(result, result == null ? 100 : 0);
					}
				});
			}
		}.start();
		return 0;
	}

	private static MKAddrInfo geocode(GeoPoint point) throws Exception {
		String server = System.getProperty("roadqu.server");
		if (server == null) {
			return null;
		}
		URL url = new URL(server + "/api/mobile/location/geocode?lat=" + point.getLatitudeE6() / 1E6
				+ "&lng=" + point.getLongitudeE6() / 1E6);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			JSONObject answer = new JSONObject(s.useDelimiter("\\A").next());
			if (!answer.optBoolean("success")) {
				return null;
			}
			JSONObject data = answer.getJSONObject("data");
			MKAddrInfo info = new MKAddrInfo();
			info.geoPt = point;
			info.strAddr = data.getString("address");
			info.addressComponents.province = data.getString("province");
			info.addressComponents.city = data.getString("city");
			return info;
		} finally {
			conn.disconnect();
		}
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (manager == null) {
			return -1;
		}
		// The route is a single step from start to end, made without any search, unlike the SDK's
		// computed route.
		final MKDrivingRouteResult result = new MKDrivingRouteResult(start, end);
		main.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
		return 0;
	}
}
