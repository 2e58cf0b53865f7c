/*
 * Fills a Gallery with square image cells, one for each Pictrue in the list given to
 * setDataSource. Each cell shows a loading picture until LazyImageLoader delivers the image at the
 * URL that Tools.replacePicUrl derives. Every view is tagged with that URL, so an image arriving
 * after the view was reused for another position is dropped.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.Pictrue;

import java.util.ArrayList;

/**
 * 微博详情里Gallery的图片，每张显示"_c"小图。点击由Gallery的OnItemClickListener处理。
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Pictrue> mList;
	private LazyImageLoader mLazyImageLoader;

	public ImageAdapter(Context context) {
		mContext = context;
		mLazyImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
	}

	public void setDataSource(ArrayList<Pictrue> list) {
		mList = list;
	}

	public int getCount() {
		// Zero before setDataSource, so the Gallery can be attached before the data arrives.
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		// Needs setDataSource first; with no list this throws.
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// One value is used for both width and height, so each cell is square and CENTER_CROP
			// fills it.
			int size = mContext.getResources().getInteger(R.integer.preview_pic_size);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		final ImageView iView = imageView;
		String thumbnailUrl = Tools.replacePicUrl(mList.get(position).getUrl_pic());
		// 以url为tag，防止回来晚的图片放到别的位置
		iView.setTag(thumbnailUrl);
		// Reset first, so a reused view does not keep showing the previous position's picture
		// while this one loads.
		iView.setImageResource(R.drawable.preview_pic_loading);
		mLazyImageLoader.loadDrawable(thumbnailUrl, new LazyImageLoader.LazyImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// A null drawable leaves the loading picture in place.
				if (imageDrawable != null && imageUrl.equals(iView.getTag())) {
					iView.setImageDrawable(imageDrawable);
				}
			}
		});
		return iView;
	}
}
