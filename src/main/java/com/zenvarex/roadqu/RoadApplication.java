/*
 * Keeps the signed-in user, a token and a shared address in static fields, so every instance of
 * this application class reads and writes the same values.
 */
package com.zenvarex.roadqu;

import android.app.Application;

import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.UserVO;

public class RoadApplication extends Application {
	private static UserVO userVo;
	private static AddressVO addressVO;  //该参数是为了 传递参数而用的
	private static String token;

	
	/**
	 * Never returns null: when no address is held, it creates one at latitude 0 and longitude 0
	 * and keeps it for later reads.
	 */
	public AddressVO getAddressVO() {
		if(addressVO == null){
			addressVO = new AddressVO();
			addressVO.setLat(0d);
			addressVO.setLng(0d);
		}
		return addressVO;
	}

	public void setAddressVO(AddressVO addressVO) {
		RoadApplication.addressVO = addressVO;
	}

	public UserVO getUserVo() {
		return userVo;
	}

	public void setUserVo(UserVO userVo) {
		RoadApplication.userVo = userVo;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		RoadApplication.token = token;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	
}
