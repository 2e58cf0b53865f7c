/*
 * A vertical LinearLayout that builds one child per adapter item and rebuilds all of them whenever
 * the adapter reports a change. Each child gets its position as view id and the shared click
 * listener, so that listener tells rows apart by getId(). The touch listener is asked in
 * dispatchTouchEvent before any child sees the event, so it can consume touches aimed at rows.
 */
package com.zenvarex.roadqu.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 用LinearLayout代替ListView，可以放在ScrollView里。每一行由adapter生成，
 * 行的id就是它的位置，点击时交给setOnclickLinstener设置的监听。
 * 和ListView一样，setOnTouchListener设置的监听收到列表上的每个触摸事件，包括落在行上的。
 */
public class LinearLayoutForListView extends LinearLayout {
	private BaseAdapter adapter;
	private View.OnClickListener onClickListener = null;
	private View.OnTouchListener onTouchListener = null;

	// adapter.notifyDataSetChanged()时重建所有行
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindLinearLayout();
		}

		@Override
		public void onInvalidated() {
			bindLinearLayout();
		}
	};

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != null) {
			// Unregistering first stops the old adapter's changes from rebuilding this layout.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// Registered before the first bind, so any later notifyDataSetChanged rebuilds the rows.
		adapter.registerDataSetObserver(observer);
		bindLinearLayout();
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		onTouchListener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, and then neither the rows nor this layout handle it.
		if (onTouchListener != null && onTouchListener.onTouch(this, ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnclickListener(View.OnClickListener onClickListener) {
		// Rows built earlier keep the previous listener until the next rebuild.
		this.onClickListener = onClickListener;
	}

	private void bindLinearLayout() {
		removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Views are never reused: every rebuild asks the adapter for all rows with a null
			// convertView.
			View v = adapter.getView(i, null, this);
			v.setId(i);
			v.setOnClickListener(onClickListener);
			addView(v);
		}
	}
}
