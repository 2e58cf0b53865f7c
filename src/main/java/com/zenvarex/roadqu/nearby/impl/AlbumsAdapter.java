/*
 * Feeds a GridView with one square thumbnail per blog entry. The first picture of each BlogVO,
 * rewritten by Tools.replacePicUrl, is fetched through a LazyImageLoader that caches under
 * Constants.ALBUMS_PATH. setWidth must be called before cells are drawn because each cell's side
 * comes from that width, and setDataSource supplies the entries. Rows are recycled through a
 * holder kept in the row tag, and each image view's tag holds the URL it is waiting for.
 */
package com.zenvarex.roadqu.nearby.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.Pictrue;

import java.util.ArrayList;

public class AlbumsAdapter extends BaseAdapter {
	private static final String TAG = "AlbumsAdapter";
	private Context mContext;
	private ArrayList<BlogVO> mList;
	private LayoutInflater mInflater;
	/**
	 * Static, so a width set through any instance applies to every AlbumsAdapter; it is zero until
	 * setWidth runs.
	 */
	private static int width;
	private LazyImageLoader mLazyImageLoader;
	private String filePath = Constants.ALBUMS_PATH;
	private GridView mGridView;

	public AlbumsAdapter(Context context, GridView gridView) {
		this.mContext = context;
		mGridView = gridView;
		mLazyImageLoader = new LazyImageLoader(true, filePath);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * A null list is ignored and the previous list stays; a non-null list is kept by reference.
	 */
	public void setDataSource(ArrayList<BlogVO> list) {
		if (list != null) {
			mList = list;
		}
	}
	public void setWidth(int screenWidth){
		width = screenWidth;
	}
	public int getCount() {
		return null == mList ? 0 : mList.size();
	}

	public Object getItem(int position) {
		if (mList != null && position >= 0 && position < mList.size()) {
			return mList.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		WeiboRowViewCache viewCache = null;

		if (row == null) {
			row = mInflater.inflate(R.layout.albums_item, null);
			viewCache = new WeiboRowViewCache(row);
			row.setTag(viewCache);
		} else {
			viewCache = (WeiboRowViewCache) row.getTag();
		}

		BlogVO weiboRow = mList.get(position);
		
		ArrayList<Pictrue> pictrues = weiboRow.getPictrues();
		String thumbnailImage = "";
		// An entry with no pictures leaves the URL empty and takes the else branch below.
		if (pictrues.size() != 0) {
			thumbnailImage = Tools.replacePicUrl(pictrues.get(0).getUrl_pic());
		}
		if (!thumbnailImage.equals("")) {
			final ImageView iView = viewCache.getThumbnailImage();
			// Four columns share the width minus 10 pixels, and the cell is made square. For
			// example, a width of 720 gives (720-10)/4 = 177 pixels under integer division.
			int columnWidth = (width-10)/4;
			Log.d(TAG, "columnWidth>>>>>>>"+columnWidth);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth,columnWidth);
			iView.setLayoutParams(lp);
			// The tag is set before loading so the callback can compare the URL it delivers
			// against the one this cell now expects.
			iView.setTag(thumbnailImage);
			// The loading placeholder stays if the loader hands back a null drawable. A drawable
			// that arrives after the cell was bound to another URL is dropped.
			iView.setImageResource(R.drawable.loading);
			mLazyImageLoader.loadDrawable(thumbnailImage,
					new LazyImageLoader.LazyImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (imageDrawable != null && imageUrl.equals(iView.getTag())) {
								iView.setImageDrawable(imageDrawable);
							}
						}
					});
		} else {
			// A recycled cell drops the picture and URL of the blog it showed before.
			viewCache.getThumbnailImage().setTag(null);
			viewCache.getThumbnailImage().setImageDrawable(null);
		}
		return row;
	}


	/**
	 * Holds one grid cell and looks up its thumbnail view only on first use, so a recycled cell
	 * skips findViewById.
	 */
	private final class WeiboRowViewCache {
		private View baseView;
		private ImageView thumbnailImageShow;

		public WeiboRowViewCache(View row) {
			this.baseView = row;
		}

		public ImageView getThumbnailImage() {
			if (null == thumbnailImageShow) {
				thumbnailImageShow = (ImageView) baseView
						.findViewById(R.id.albums_pic);
			}
			return thumbnailImageShow;
		}
	}

}
