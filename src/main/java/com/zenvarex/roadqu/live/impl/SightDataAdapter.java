/*
 * Binds SightVO records to sight_search_row rows in a ListView, filling in the photo, name,
 * optional distance, address, type, impression and a description cut to 20 characters. Rows are
 * reused through the RowViewCache kept in each row's tag. Photos come from a LazyImageLoader
 * rooted at Constants.ICON_PATH. An image that arrives later through the loader callback is placed
 * by looking up the ImageView in mListView whose tag equals its URL. The adapter's child-view
 * fields are reassigned on every getView call, so they only reflect the row bound last.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.SightVO;

import java.util.ArrayList;

public class SightDataAdapter extends BaseAdapter {

	private ListView mListView;
	private Context mContext;
	
	private ArrayList<SightVO> mList;
	private LazyImageLoader mLazyImageLoader;
	private String filePath = Constants.ICON_PATH;
	
	/**
	 * Shared across all rows; each getView call overwrites them with the current row's views.
	 */
	private ImageView sightHead;
	private TextView name;
	private TextView distance;
	private TextView address;
	private TextView type;
	private TextView impress;
	private TextView desc;
	
	private LinearLayout layoutImpress, layoutDesc;
	
	/**
	 * When true, getView shows and fills the distance field; otherwise it leaves the field as the
	 * layout or a previous binding left it.
	 */
	private boolean showDistance = false;

	public SightDataAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true, filePath);
	}
	
	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}

	/**
	 * Null is ignored and the current list is kept; a non-null list is held by reference.
	 */
	public void setDataSource(ArrayList<SightVO> list) {
		if (list != null)
			mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// A missing list or an out-of-range position gives null.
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
		// A recycled row carries its RowViewCache in its tag. A fresh row is inflated and tagged
		// here so later calls skip the findViewById lookups.
		if (rowView == null) {
			rowView = View.inflate(mContext, R.layout.sight_search_row, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache); // 设置缓存
		} else {
			viewCache = (RowViewCache) rowView.getTag(); // 直接从缓存中拿
		}
		
		SightVO row = mList.get(position);
		
		sightHead = viewCache.getSightHead();
		
		String photoUrl = row.getAvatar();
		// The URL tag is the key the callback uses to find this view; rebinding a recycled row to
		// another URL stops an older image from landing here.
		sightHead.setTag(photoUrl);
		sightHead.setImageResource(R.drawable.loading);
		
		// A cached Drawable comes back directly; a null return keeps the placeholder until the
		// callback delivers the image.
		Drawable cacheImage = mLazyImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Searching by tag rather than using sightHead stops a late image from landing on
				// a row that now shows another sight.
				ImageView imageByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageByTag != null && imageDrawable != null) {
					imageByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		
		if (cacheImage == null)
			sightHead.setImageResource(R.drawable.loading);
		else
			sightHead.setImageDrawable(cacheImage);
		
		name = viewCache.getSightName();
		name.setText(row.getName());
		
		if (showDistance) {
			distance = viewCache.getSightDistance();
			distance.setVisibility(View.VISIBLE);
			distance.setText(Tools.getDistance(row.getGeodist()));
		}
		
		address = viewCache.getSightaddr();
		address.setText("地址:" + row.getSightaddr());
		
		type = viewCache.getSightType();
		type.setText("类型:" + row.getType());
		
		impress = viewCache.getSightImpress();
		String strImpress = row.getImpress();
		// Double quotes are removed only from the displayed text; the emptiness check below uses
		// the unchanged string.
		impress.setText(strImpress.replaceAll("\"", ""));
		layoutImpress = viewCache.getLayout_impress();
		// Both visibility states are set because recycled rows keep whatever the previous item
		// left.
		if (strImpress.trim().length() == 0)
			layoutImpress.setVisibility(View.GONE);
		else
			layoutImpress.setVisibility(View.VISIBLE);
		
		layoutDesc = viewCache.getLayout_desc();
		// Made visible first so that a row recycled from an item with a blank description shows
		// again.
		layoutDesc.setVisibility(View.VISIBLE);
		desc = viewCache.getSightDesc();
		String strDesc = row.getDescription();
		// For example, a 30-character description becomes its first 20 characters plus "...", 23
		// characters in all; descriptions of 20 characters or fewer are shown whole.
		if (strDesc.length() > 20) {
			strDesc = strDesc.substring(0, 20) + "...";
		}
		// Empty or whitespace-only text hides the description block.
		if (strDesc.trim().length() == 0) {
			layoutDesc.setVisibility(View.GONE);
		}
		desc.setText(strDesc);
		
		return rowView;
	}
	
	/**
	 * Holds one row's child views, each looked up by id on first request and reused afterwards.
	 */
	public class RowViewCache {

		private View baseView;
		private ImageView sightHead;
		private TextView sightName;
		private TextView sightType;
		private TextView sightaddr;
		private TextView sightDistance;
		private TextView sightImpress;
		private TextView sightDesc;
		
		private LinearLayout layout_impress;
		private LinearLayout layout_desc;
		
		public RowViewCache(View v) {
			baseView = v;
		}

		public ImageView getSightHead() {
			if(sightHead == null)
				sightHead = (ImageView)baseView.findViewById(R.id.sightHead);
			return sightHead;
		}
		
		public TextView getSightType() {
			if(sightType == null)
				sightType = (TextView)baseView.findViewById(R.id.sightType);
			return sightType;
		}
		
		public TextView getSightImpress() {
			if(sightImpress == null)
				sightImpress = (TextView)baseView.findViewById(R.id.sightImpress);
			return sightImpress;
		}
		
		public LinearLayout getLayout_desc() {
			if(layout_desc == null)
				layout_desc = (LinearLayout)baseView.findViewById(R.id.layout_desc);
			return layout_desc;
		}
		
		public LinearLayout getLayout_impress() {
			if(layout_impress == null)
				layout_impress = (LinearLayout)baseView.findViewById(R.id.layout_impress);
			return layout_impress;
		}
		
		public TextView getSightName() {
			if(sightName == null)
				sightName = (TextView)baseView.findViewById(R.id.sightName);
			return sightName;
		}
		
		public TextView getSightDistance() {
			if(sightDistance == null)
				sightDistance = (TextView)baseView.findViewById(R.id.sightDistance);
			
			return sightDistance;
		}
		
		public TextView getSightaddr() {
			if(sightaddr == null)
				sightaddr = (TextView)baseView.findViewById(R.id.sightaddr);
			return sightaddr;
		}

		public TextView getSightDesc() {
			if (sightDesc == null)
				sightDesc = (TextView) baseView.findViewById(R.id.sightDesc);
			return sightDesc;
		}

	}
	
}
