package com.zenvarex.roadqu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.zenvarex.roadqu.utils.RoadQuContext;

/**
 * 地图上的地点标注：RoadQuContext.locationMapLat/Lng 处的一个点，名称为 locationMapLname。
 * 点击标注时在该点上方显示 MapMain 的气泡(mPopView)，点击别处时隐藏。
 */
public class OverItemT extends ItemizedOverlay<OverlayItem> {

	private OverlayItem mItem;

	public OverItemT(Drawable marker, Context ctx) {
		super(boundCenterBottom(marker));
		// GeoPoint 以微度为单位
		GeoPoint point = new GeoPoint((int) (RoadQuContext.locationMapLat * 1E6),
				(int) (RoadQuContext.locationMapLng * 1E6));
		mItem = new OverlayItem(point, RoadQuContext.locationMapLname, "");
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItem;
	}

	@Override
	public int size() {
		return 1;
	}

	/**
	 * 点击标注：气泡移到标注点，写入地点名称并显示
	 */
	@Override
	protected boolean onTap(int i) {
		OverlayItem item = getItem(i);
		MapMain.mMapView.updateViewLayout(MapMain.mPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		TextView text = (TextView) MapMain.mPopView.findViewById(R.id.map_bubbleText);
		text.setText(item.getTitle());
		MapMain.mPopView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * 点击地图：先隐藏气泡，点中标注时 onTap(int) 会再显示
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		MapMain.mPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
}
