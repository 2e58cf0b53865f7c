/*
 * Lists ThemeVO records as single-line theme_search_row rows, parsing each name as HTML with
 * Html.fromHtml so that markup in it is shown as styled text. Rows are reused through the RowCache
 * stored in their tag. setDataSource must supply a list before rows are drawn.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.vo.ThemeVO;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {

	private static final String TAG = "ThemeAdapter";
	
	private Context mContext;
	private ListView mListView;
	
	private ArrayList<ThemeVO> mList;
	
	public ThemeAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
	}

	/**
	 * Null leaves the current list in place; otherwise the caller's list itself is kept.
	 */
	public void setDataSource(ArrayList<ThemeVO> list) {
		if (list != null)
			mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a missing list or an out-of-range position.
		if (mList == null || position < 0 || position >= mList.size())
			return null;
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		RowCache rowCache;
		if (rowView == null) {
			rowView = View.inflate(mContext, R.layout.theme_search_row, null);
			rowCache = new RowCache(rowView);
			rowView.setTag(rowCache); // 设置缓存
		} else {
			rowCache = (RowCache) rowView.getTag(); // 直接从缓存中拿
		}
		
		ThemeVO row = mList.get(position);
		
		TextView themeName = rowCache.getThemeName();
		// fromHtml turns tags and entities in the name into styled text; for example, "&amp;"
		// shows as "&".
		themeName.setText(Html.fromHtml(row.getName()));
		
		return rowView;
	}
	
	/**
	 * Finds the name view once and keeps it for later rebinds of the same row.
	 */
	private final class RowCache {

		private View baseView;

		private TextView themeName;
		
		public RowCache(View v) {
			baseView = v;
		}

		public TextView getThemeName() {
			if(themeName == null)
				themeName = (TextView) baseView.findViewById(R.id.themeName);
			return themeName;
		}

	}

}
