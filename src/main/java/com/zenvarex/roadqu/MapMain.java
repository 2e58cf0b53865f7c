/*
 * Shows one location on a Baidu map and can draw a driving route to it. Callers set the target
 * latitude, longitude and locationMapType in RoadQuContext before starting the screen. init starts
 * a static BMapManager, centres the map on that point with a marker overlay, and adds a hidden
 * pop-up view. The navigation button runs a route search from the application's stored AddressVO
 * to the target. The search listener then replaces every overlay with the route. onPause and
 * onResume stop and restart the shared manager.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;

public class MapMain extends MapActivity implements View.OnClickListener {
	private static final String TAG = "MapMain";
	/**
	 * These static fields outlive any one instance. MyGeneralListener uses mapMain as the context
	 * for its toasts.
	 */
	static MapMain mapMain = null;
	static BMapManager mBMapMan = null;
	static String mStrKey = "YOUR_BAIDU_MAP_KEY";
	static boolean m_bKeyRight = true;
	static MapView mMapView = null;
	Button btnCitySearch;
	Button btnLocationTushuo;
	Button btnLocationNavigation;
	private ImageButton btn_back;
	private ImageButton btn_navigation;
	private Context mContext;
	/**
	 * Copied from RoadQuContext at start-up. It decides which end of a route the map animates to.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_main);
		mapMain = this;
		mContext = this;
		init();
	}
	
	private void init(){
		type = RoadQuContext.locationMapType;
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_navigation = (ImageButton) findViewById(R.id.btn_navigation);
		btn_navigation.setOnClickListener(this);
		setUpBaiduMap();
		showLocationPoi();
	}
	/**
	 * 百度地图
	 */
	private void setUpBaiduMap(){
		Log.d(TAG, "setUpBaiduMap>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// The manager is created and initialised with the key only once per process, then reused
		// by later instances, which only call start.
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(getApplication());
			mBMapMan.init(mStrKey, new MyGeneralListener());
		}
		mBMapMan.start();
		// The activity is bound to the manager before the MapView is looked up and configured.
		super.initMapActivity(mBMapMan);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		mMapView.getController().setZoom(12);
	}
	/**
	 * 显示地点标注
	 */
	private void showLocationPoi(){
		Log.d(TAG, "showLocationPoi>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Coordinates are converted to integer microdegrees. For example, latitude 22.543 becomes
		// 22543000, and the cast drops any fraction.
		GeoPoint point = new GeoPoint((int) (RoadQuContext.locationMapLat * 1E6), (int) (RoadQuContext.locationMapLng * 1E6));
		mMapView.getController().setCenter(point);
		// 构建poi坐标
		Drawable marker = getResources().getDrawable(R.drawable.iconmarka);
		// Without bounds the drawable would draw at zero size, so they are set to its natural
		// width and height.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight()); 
		mMapView.getOverlays().add(new OverItemT(marker, this));
		// 弹出的气泡图
		mPopView = super.getLayoutInflater().inflate(R.layout.baidu_popview, null);
		// Added at the top-left and hidden at once, so it does not show until something makes it
		// visible.
		mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		mPopView.setVisibility(View.GONE);
	}
	/**
	 * 显示线路，驾车
	 */
	private void showDrivingLine(){
		Log.d(TAG, "showDrivingLine>>>>>>>>>>>>>>>>>>>>>>");
		// A new search object is created on every navigation press.
		mSearch = new MKSearch();
        mSearch.init(mBMapMan, new MKSearchListener(){
            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {

            }
			@Override
			public void onGetBusDetailResult(MKBusLineResult res, int type) {}
            /**
             * 驾车路线搜索结果
             * @param res 搜索结果
             * @param error 错误号
             */
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
                // A non-zero error or a null result only shows a toast and leaves the current
                // overlays in place.
                if (error != 0 || res == null) {
                	Toast.makeText(MapMain.this, "抱歉，暂时没有该地点的驾车路线", Toast.LENGTH_LONG).show();
                    return;
                }
                RouteOverlay routeOverlay = new RouteOverlay(MapMain.this, mMapView);
                // Only the first route of the first plan is drawn.
                routeOverlay.setData(res.getPlan(0).getRoute(0));
                // Clearing the overlays also removes the location marker added in showLocationPoi.
                mMapView.getOverlays().clear();
                mMapView.getOverlays().add(routeOverlay);
                mMapView.invalidate();
                
                // Type 0, which LocationPofileActivity sets, moves to the route end, the chosen
                // location. Any other type moves to the start.
                if(type == 0){
                	mMapView.getController().animateTo(res.getEnd().pt);
                }else{
                	mMapView.getController().animateTo(res.getStart().pt);
                }
            }

            public void onGetAddrResult(MKAddrInfo res, int error) {}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,int error) {}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,int error) {}
        });
        RoadApplication application = (RoadApplication) getApplication();
		AddressVO fromAdd = application.getAddressVO();
        // The start point is the AddressVO held by RoadApplication, converted to microdegrees like
        // the end point.
        GeoPoint p1 = new GeoPoint((int)(fromAdd.getLat() * 1E6),(int)(fromAdd.getLng() * 1E6));
		MKPlanNode stNode = new MKPlanNode();
		stNode.pt = p1;
        GeoPoint p2 = new GeoPoint((int)(RoadQuContext.locationMapLat * 1E6),(int)(RoadQuContext.locationMapLng * 1E6));
		MKPlanNode enNode = new MKPlanNode();
		enNode.pt = p2;
		Log.d(TAG,"drivingSearch>>>>>>>>>p1:lat-"+p1.getLatitudeE6()+";lng-"+p1.getLongitudeE6());
		Log.d(TAG,"drivingSearch>>>>>>>>>p2:lat-"+p2.getLatitudeE6()+";lng-"+p2.getLongitudeE6());
        // The result arrives asynchronously in onGetDrivingRouteResult above.
        mSearch.drivingSearch("深圳", stNode, "上海", enNode);
	}
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause>>>>>>>>>>>>>>>>>>>>>>>>");
		// Stopping the shared manager on pause and restarting it on resume keeps it running only
		// while this screen is in front.
		mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume>>>>>>>>>>>>>>>>>>>>>>>>");
		mBMapMan.start();
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Static, so it reaches the activity only through the static mapMain reference.
	 */
	static class MyGeneralListener implements MKGeneralListener {
		public void onGetNetworkState(int iError) {
			Tools.showLongToast(mapMain, "网络出错啦!");
		}

		public void onGetPermissionState(int iError) {
			// Only permission code 300 shows the key warning and clears m_bKeyRight.
			if (iError == 300) {
				Tools.showLongToast(mapMain, "你的地图授权Key不正确!");
				m_bKeyRight = false;
			}
		}
	}
	/**
	 * Assigned anew on each navigation press in showDrivingLine.
	 */
	MKSearch mSearch = null;	// 搜索模块
	/**
	 * Static, so the last inflated pop-up view stays referenced after the activity closes.
	 */
	static View mPopView = null;	// 泡泡图
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_navigation:// 驾车路线
			Tools.showLongToast(mContext, getString(R.string.map_getting_routeplan));
			showDrivingLine();
			break;
		default:
			break;
		}
	}
}
