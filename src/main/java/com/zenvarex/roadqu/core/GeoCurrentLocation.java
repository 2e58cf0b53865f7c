/*
 * Finds the device's position and turns coordinates into place names. getCurrentLocation returns a
 * cached fix, trying GPS before the network provider, and registers the caller's listener for
 * further updates. requestJSON sends coordinates to the Google geocoding service and passes a 200
 * response body to resJSON, which stores the locality's short name and the first-level
 * administrative area's long name. Exceptions are printed rather than thrown.
 */
package com.zenvarex.roadqu.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.zenvarex.roadqu.utils.Tools;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoCurrentLocation {

	static final String TAG = "GeoCurrentLocation";

	private LocationManager mLocManager;
	private Context mContext;

	private JSONObject jsonObj;
	private JSONArray entries;
	private String shortName = "";
	private String longName = "";

	private String cityId = "";
	private boolean state = false;
	private int tel = 0;

	public GeoCurrentLocation(Context ctx) {
		mContext = ctx;
		mLocManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public LocationManager getCurrentLocationManager() {
		return mLocManager;
	}

	public Location getCurrentLocation(LocationListener locationListener) {
		Location location = null;
		try {
			String provider = LocationManager.NETWORK_PROVIDER;

			if (mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				provider = LocationManager.GPS_PROVIDER;
				location = mLocManager.getLastKnownLocation(provider);
			}

			// When GPS has no cached fix and the network provider is enabled, that provider
			// replaces GPS both for the fix and for the update request.
			if (location == null
					&& mLocManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				location = mLocManager.getLastKnownLocation(provider);
			}
			Log.d(TAG, "provider>>>>>>>>>>>>>>>>>>>>" + provider);
			// Updates come at most every second with no minimum distance. The returned value is
			// only the cached fix, and it may be null until the listener receives one.
			mLocManager.requestLocationUpdates(provider, DateUtils.SECOND_IN_MILLIS, 0,
					locationListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return location;

	}

	public void requestJSON(double lat, double lng, Context context) {
		String url = "http://maps.google.com/maps/api/geocode/json?latlng="
				+ lat + "," + lng + "&sensor=false&language=" + "zh-CN";

		Log.v(TAG, "url:" + url);

		HttpGet request = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();

		if (Tools.isNetworkAvailable(context)) {

			try {
				// execute blocks the calling thread until the server answers. Non-200 replies are
				// dropped without changing any field.
				HttpResponse response = client.execute(request);

				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {

					String info = EntityUtils.toString(response.getEntity());

					resJSON(info, context);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.i(TAG, "network false");
			state = false;
		}
	}

	public void resJSON(String info, Context context) {

		try {

			jsonObj = new JSONObject(info);
			String status = jsonObj.getString("status");

			if (status.equals("OK")) {

				String results = jsonObj.getString("results");

				entries = new JSONArray(results);
				for (int i = 0; i < entries.length(); i++) {

					    // jsonObj is reused as a cursor, so after parsing it holds the last
					    // component rather than the whole reply.
					    jsonObj = entries.getJSONObject(i);
						results = jsonObj.getString("address_components");
						JSONArray components = new JSONArray(results);

						for (int j = 0; j < components.length(); j++) {

							jsonObj = components.getJSONObject(j);
							String types = jsonObj.getString("types");
							JSONArray jsonArr = new JSONArray(types);
							for (int k = 0; k < jsonArr.length(); k++) {
								// Later matches overwrite earlier ones, so each name comes from
								// the last matching component across all results.
								if (jsonArr.get(k).toString().equals("locality")) {
									shortName = jsonObj.getString("short_name");
								} else if (jsonArr.get(k).toString()
										.equals("administrative_area_level_1")) {
									longName = jsonObj.getString("long_name");
								}
							}
						
					}
				}

			} else {
				state = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
