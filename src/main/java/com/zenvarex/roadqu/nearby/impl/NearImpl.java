/*
 * Implements INear over HTTP. Each method sends the URL and parameters through
 * HttpClient.httpRequest and reads the reply with Parser. A reply that is exactly "Connection
 * refused" or "timeout" counts as a network failure: the method posts a Message with what = 55 to
 * the caller's Handler and returns its default result. Any other reply is read as JSON, usually
 * for a success flag and a data field; getGoogleData instead reads a status and a results array of
 * address components. No state is shared between calls.
 */
package com.zenvarex.roadqu.nearby.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.nearby.INear;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.GoogleAddrVO;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearImpl implements INear {
	private final static String TAG = "NearImpl";
	/**
	 * Key of the payload field in the server's replies.
	 */
	private final static String KEY_DATA = "data";
	public static final String KEY_COUNT = "count";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_MANAGER = "manager";
	
	@Override
	public String sendFavoriteCMD(Handler handler, String url, HashMap<String, String> params) throws IOException {
		Log.d(TAG, "sendFavoriteCMD>>>>"+url +" params:"+params);
		String result = HttpClient.httpRequest(url, params);
		String data = "";
		// Both strings are compared exactly, so any other text, including other error text, goes
		// on to the JSON parser.
		if(result.equals("Connection refused")|| result.equals("timeout")) {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}else {
			JSONObject jsonObject = Parser.asJSONObject(result);
			boolean msgSucess = Parser.getBoolean(KEY_SUCCESS, jsonObject);
			data = Parser.getRawString(KEY_DATA, jsonObject);
			// A true success flag replaces whatever the data field held.
			if(msgSucess) {
				data = "true";
			}
		} 
		return data;
		
	}
	@Override
	public boolean createNewAddress(Handler handler, String url, HashMap<String, String> params) throws IOException {
		Log.d(TAG, "createNewAddress>>>>"+url +" params:"+params);
		String result = HttpClient.httpRequest(url, params);
		// Stays false on a network failure, so the return value alone does not separate that case
		// from a refused request; only the Handler message does.
		boolean msgSucess = false;
		if(result.equals("Connection refused")|| result.equals("timeout")) {
			Message msg = new Message();
			msg.what = 55;
			handler.sendMessage(msg);
		}else {
			JSONObject jsonObject = Parser.asJSONObject(result);
			msgSucess = Parser.getBoolean(KEY_SUCCESS, jsonObject);
		} 
		return msgSucess;
		
	}
	/**
	 * Returns null when the request fails, whether through the reply text or an IOException.
	 * Otherwise it returns a GoogleAddrVO whose fields stay empty unless the status is OK and the
	 * results contain matching components.
	 */
	public GoogleAddrVO getGoogleData(Handler handler, String url, HashMap<String, String> params) throws JSONException {
		Message msg = new Message();
		// address is never assigned below, so setAddress always receives an empty string.
		String address = "" , city = "" ,subCity = "" , route = "" , streeNumber = "";
		GoogleAddrVO vo = null;
		try {
			Log.d(TAG, "getGoogleData>>>>"+url +" params:"+params);
			String result = HttpClient.httpRequest(url, params);
			if(result.equals("Connection refused") || result.equals("timeout")) {
				msg.what = 55;
				handler.sendMessage(msg);
			}else {
				vo = new GoogleAddrVO();
				JSONObject jsonObject = Parser.asJSONObject(result);
				String status = Parser.getRawString("status", jsonObject);
				String location = "";
				if(status.equals("OK")){
					location = Parser.getRawString("results",jsonObject);
					// An empty results array arrives as the text "[]" and is skipped.
					if (location != null && !"[]".equals(location)) {
						JSONArray locationArray = new JSONArray(location);
						for(int i = 0 ;i < locationArray.length() ;i++ ){
							jsonObject = locationArray.getJSONObject(i);
							result = Parser.getRawString("address_components",jsonObject);
							if (!CString.isNullOrEmpty(result)) {
							// the components array replaces the results array for the rest of the outer loop
							locationArray = Parser.asJSONArray(result);
							for(int j = 0 ;j < locationArray.length() ;j++){
								jsonObject = locationArray.getJSONObject(j);
								// types is read as text and parsed again as an array. For example,
								// a component typed ["sublocality","political"] sets only subCity.
								String type = jsonObject.getString("types");
								JSONArray typeArray = Parser.asJSONArray(type);
								for(int k = 0 ; k < typeArray.length() ;k++){									
									// Later matches overwrite earlier ones, so the last locality,
									// sublocality, route and street_number seen are the values
									// kept.
									if(typeArray.get(k).toString().equals("locality")){
										city = Parser.getRawString("long_name", jsonObject);
									}else if(typeArray.get(k).toString().equals("sublocality")){
										subCity = Parser.getRawString("long_name", jsonObject);
									}else if(typeArray.get(k).toString().equals("route")){
										route = Parser.getRawString("long_name", jsonObject);
									}else if(typeArray.get(k).toString().equals("street_number")){
										streeNumber = Parser.getRawString("long_name", jsonObject);
									}
								}
							}
							}
						}
					}
				}
				vo.setAddress(address);
				vo.setCity(city);
				vo.setSubCity(subCity);
				vo.setRoute(route);
				vo.setStreeNumber(streeNumber);
				
			}
		} catch (IOException e) {
			msg.what = 55;
			handler.sendMessage(msg);
			e.printStackTrace();
		} 
		return vo;
	}
	/**
	 * Always returns a non-null AddressVO; its fields are left unset on a network failure, when
	 * success is false, or when data is empty.
	 */
	public AddressVO getRoadquPoi(Handler handler, String url, HashMap<String, String> params) throws JSONException, IOException {
		AddressVO vo = new AddressVO();
			Log.d(TAG, "getRoadquPoi>>>>"+url +" params:"+params);
			String result = HttpClient.httpRequest(url, params);
			if(result.equals("Connection refused")|| result.equals("timeout")) {
				Message msg = new Message();
				msg.what = 55;
				handler.sendMessage(msg);
			}else {
				JSONObject jsonObject = Parser.asJSONObject(result);
				boolean msgSucess = Parser.getBoolean(KEY_SUCCESS, jsonObject);
				String resultData = Parser.getRawString(KEY_DATA, jsonObject);
				if(msgSucess){
					Log.v(TAG,"data:"+resultData);
					// data holds one JSON object, from which geodist, id, lid, lat, lng and name
					// are copied.
					if(resultData!=null && !"[]".equals(resultData)){
						jsonObject = Parser.asJSONObject(resultData);
						Parser.getRawString("results",jsonObject);
						vo.setGeodist(Parser.getDouble("geodist", jsonObject));
						vo.setId(Parser.getInt("id", jsonObject));
						vo.setLid(Parser.getInt("lid", jsonObject));
						vo.setLat(Parser.getDouble("lat",jsonObject));
						vo.setLng(Parser.getDouble("lng",jsonObject));
						vo.setName(Parser.getRawString("name",jsonObject));
					}
				}else{
					Message msg = new Message();
					// 44 marks a request the server answered with success false, apart from the
					// network failure code 55.
					msg.what = 44;
					handler.sendMessage(msg);
				}
				
			} 
		Log.v(TAG, "vo222:"+vo.getId());
		return vo;
	}
}
