/*
 * Draws one bitmap that the user drags with a finger. onDraw centres it once, on the first draw,
 * and onTouchEvent shifts left and top by the distance of each move. Both then call keepOnScreen,
 * which uses titleCover to find the strip hidden by the title bar and clamps the position into the
 * rest of the view.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 显示一张图片，手指可以拖动它，图片不会拖出屏幕，也不会拖到标题栏下面。
 */
public class ViewScroll extends View {
	private Bitmap mBitmap;
	private LinearLayout mTitleLayout;
	// 图片左上角的位置
	private float left, top;
	/**
	 * Touch point of the previous event, so each ACTION_MOVE adds only the distance moved since
	 * then.
	 */
	private float lastX, lastY;
	/**
	 * Set after the first draw, so centring happens once and later draws only clamp.
	 */
	private boolean placed = false;

	public ViewScroll(Context ctx, Bitmap bitmap, LinearLayout titleLayout) {
		super(ctx);
		mBitmap = bitmap;
		mTitleLayout = titleLayout;
	}

	/**
	 * 本View被标题栏盖住的高度，标题栏在本View上面时为0
	 */
	private int titleCover() {
		if (mTitleLayout == null || mTitleLayout.getVisibility() != View.VISIBLE) {
			return 0;
		}
		int[] title = new int[2];
		int[] self = new int[2];
		mTitleLayout.getLocationOnScreen(title);
		getLocationOnScreen(self);
		// Bottom of the title bar minus the top of this view, both in screen coordinates: a bar
		// ending at 150 over a view starting at 100 gives 50, and a bar that ends above the view
		// gives a negative number, which becomes 0.
		return Math.max(0, title[1] + mTitleLayout.getHeight() - self[1]);
	}

	/**
	 * 比可见区域小的图片留在区域里，大的图片不露出空白
	 */
	private void keepOnScreen() {
		int cover = titleCover();
		float dx = getWidth() - mBitmap.getWidth();
		float dy = getHeight() - cover - mBitmap.getHeight();
		// Keeps left within [min(0,dx), max(0,dx)]: a 480-wide view with a 600-wide bitmap gives
		// dx -120, so left stays in [-120, 0] and no gap shows; a 300-wide bitmap keeps left in
		// [0, 180].
		left = Math.max(Math.min(0, dx), Math.min(Math.max(0, dx), left));
		// The same rule vertically, shifted down by cover so the image never slides under the
		// title bar.
		top = Math.max(cover + Math.min(0, dy), Math.min(cover + Math.max(0, dy), top));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		if (!placed) {
			// 第一次显示时居中
			left = (getWidth() - mBitmap.getWidth()) / 2f;
			top = titleCover() + (getHeight() - titleCover() - mBitmap.getHeight()) / 2f;
			placed = true;
		}
		keepOnScreen();
		canvas.drawBitmap(mBitmap, left, top, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			left += event.getX() - lastX;
			top += event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			keepOnScreen();
			invalidate();
			break;
		}
		// True for every event, ACTION_DOWN included, so the view keeps receiving the moves of the
		// same gesture.
		return true;
	}
}
