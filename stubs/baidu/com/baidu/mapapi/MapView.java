/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
 * that RoadQu calls. It draws no map and fetches no tiles.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A plain view that holds its overlays and child views. */
public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Does nothing here; in the SDK this shows the built-in zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	/** A FrameLayout's, so that the frame lays out and updates the child views it holds. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int TOP_LEFT = 51;
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
