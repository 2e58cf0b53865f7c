/*
 * Supplies a fixed grid of nine entries built from three parallel arrays, where the tag string,
 * drawable and label at the same index form one PlazaGridVO. The constructor fills mList through
 * setDataSource. getView puts each entry's drawable and label into a plaza_grid_item cell and sets
 * the entry's tag on the ImageView. Recycled cells reuse the PlazaGridCache stored in their tag.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.vo.PlazaGridVO;

import java.util.ArrayList;

public class PlazaAlbumsAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "PlazaAlbumsAdapter";

	private GridView mGridView;
	private LayoutInflater mInflater;
	private Context mContext;

	private ArrayList<PlazaGridVO> mList = new ArrayList<PlazaGridVO>();

	/**
	 * Parallel to imageIds and imageNames: index i of each array belongs to the same cell, and the
	 * ninth entry pairs an empty tag with discover_empty.
	 */
	private String[] tags = new String[] { 
			"plaza_near_blog",
			"plaza_near_sight", 
			"plaza_near_friend",
			"plaza_hot_sight",
			"plaza_hot_friend",
			"plaza_province_ciceroni", 
			"plaza_theme_ciceroni",
			"key_plaza_hot_theme",
			"" };
	
	private int[] imageIds = new int[] { 
			R.drawable.discover_near_blog,
			R.drawable.discover_near_sight, 
			R.drawable.discover_nearfriend,
			R.drawable.discover_hot_sight,
			R.drawable.discover_hot_friend, 
			R.drawable.discover_province_cicer, 
			R.drawable.discover_theme_cicer,
			R.drawable.discover_hot_theme,
			R.drawable.discover_empty
			};
	
	/**
	 * Every label here is empty, so each cell's text is blank.
	 */
	private String[] imageNames = new String[] {
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			""
	};

	public PlazaAlbumsAdapter(Context ctx, GridView gridView) {
		mContext = ctx;
		mGridView = gridView;
		mInflater = LayoutInflater.from(ctx);
		setDataSource();
	}

	/**
	 * Loops over imageIds.length, so tags and imageNames must have at least as many entries; each
	 * call appends another nine items without clearing mList.
	 */
	public void setDataSource() {
		PlazaGridVO vo = null;
		for (int i = 0; i < imageIds.length; i++) {
			vo = new PlazaGridVO();
			vo.setTag(tags[i]);
			vo.setImageId(imageIds[i]);
			vo.setName(imageNames[i]);

			mList.add(vo);
		}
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

		PlazaGridCache viewCache;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.plaza_grid_item, null);
			viewCache = new PlazaGridCache(rowView);
			rowView.setTag(viewCache); // 设置缓存

		} else {
			viewCache = (PlazaGridCache) rowView.getTag(); // 直接从缓存中拿
		}

		PlazaGridVO row = mList.get(position);

		ImageView imageView = viewCache.getImageView();
		// Puts the entry's tag string on the image view, so other code can read which entry a cell
		// shows.
		imageView.setTag(row.getTag());
		imageView.setImageResource(row.getImageId());

		TextView imageName = viewCache.getImageName();
		imageName.setText(row.getName());

		return rowView;
	}

	/**
	 * Caches a cell's image and label views after the first findViewById lookup.
	 */
	private final class PlazaGridCache {

		private View baseView;
		private ImageView imageView;
		private TextView imageName;

		public PlazaGridCache(View v) {
			baseView = v;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.imageView);
			}

			return imageView;
		}

		public TextView getImageName() {
			if (imageName == null) {
				imageName = (TextView) baseView.findViewById(R.id.imageName);
			}
			return imageName;
		}
	}
}
