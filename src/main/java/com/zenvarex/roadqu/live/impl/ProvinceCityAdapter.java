/*
 * Shows a list of ProvinceCiceroniVo records, where each row gives a name and a count line built
 * from the sight_theme_sight_count string and the record's number. Rows are reused through the
 * RowViewCache kept in their tag. setDataSource must supply a list before rows are drawn. The
 * count line is hidden whenever the number is zero or less.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.vo.ProvinceCiceroniVo;

import java.util.ArrayList;

public class ProvinceCityAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "ProvinceCityAdapter";

	private ListView mListView;
	private Context mContext;
	
	/**
	 * Point at the views of the row bound most recently; getView reassigns them on each call.
	 */
	private TextView name;
	private TextView count;

	private ArrayList<ProvinceCiceroniVo> mList;

	public ProvinceCityAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
	}

	/**
	 * A null list is ignored and the previous list is kept; a non-null list is held by reference.
	 */
	public void setDataSource(ArrayList<ProvinceCiceroniVo> list) {
		if (list != null)
			mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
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

		RowViewCache viewCache;
		if (rowView == null) {
			rowView = View.inflate(mContext, R.layout.province_city_item, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache); // 设置缓存
		} else {
			viewCache = (RowViewCache) rowView.getTag(); // 直接从缓存中拿
		}

		ProvinceCiceroniVo row = mList.get(position);

		name = viewCache.getName();
		name.setText(row.getName());
		
		count = viewCache.getSightCount();
		// The count text is set even when the view is hidden below, so a recycled row that is
		// shown again carries the current text.
		count.setText(CString.format(mContext.getString(R.string.sight_theme_sight_count), row.getNumber()));
		// 省份列表(allprovinces)不带景点数,number为0时不显示
		count.setVisibility(row.getNumber() > 0 ? View.VISIBLE : View.GONE);

		return rowView;
	}

	/**
	 * Each getter finds its view by id once and caches it for the row's later rebinds.
	 */
	public class RowViewCache {

		private View baseView;
		
		private TextView name;
		private TextView sightCount;
		
		public RowViewCache(View v) {
			baseView = v;
		}

		public TextView getName() {
			if (name == null)
				name = (TextView) baseView.findViewById(R.id.cityName);
			return name;
		}

		public TextView getSightCount() {
			if (sightCount == null)
				sightCount = (TextView) baseView.findViewById(R.id.sightCount);
			return sightCount;
		}
	}

}
