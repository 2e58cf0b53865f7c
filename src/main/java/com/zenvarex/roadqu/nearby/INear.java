/*
 * Declares the network calls of the nearby feature. Each takes a Handler, a request URL and a
 * parameter map, and returns a string, a flag, a GoogleAddrVO or an AddressVO built from the
 * reply.
 */
package com.zenvarex.roadqu.nearby;

import android.os.Handler;

import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.GoogleAddrVO;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public interface INear {
	public String sendFavoriteCMD(Handler handler, String url, HashMap<String, String> params) throws IOException;

	public boolean createNewAddress(Handler handler, String url, HashMap<String, String> params) throws IOException;
	
	public GoogleAddrVO getGoogleData(Handler handler, String url, HashMap<String, String> params) throws JSONException ;
	public AddressVO getRoadquPoi(Handler handler, String url, HashMap<String, String> params) throws JSONException, IOException ;
}
