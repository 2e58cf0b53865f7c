/*
 * Binds a list of SightVO records to rows of the theme_sight_item layout for a ListView. getView
 * reuses a recycled row when it is given one and reaches the row's child views through a
 * RowViewCache kept in the row tag. It then fills in the avatar, name, address, impression and a
 * shortened description. Avatars go through a LazyImageLoader: an image it returns is shown at
 * once, and otherwise a placeholder stays until the loader's callback finds the image view in the
 * list by its URL tag. Nothing is shown until setDataSource supplies a list.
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
import com.zenvarex.roadqu.vo.SightVO;

import java.util.ArrayList;

public class ThemeSightAdapter extends BaseAdapter {


	/**
	 * Field initialisers run before the constructor body, so this path is already set when the
	 * loader below is built with it.
	 */
	private String filePath = Constants.ICON_PATH;
	
	private Context mContext;
	private ArrayList<SightVO> mList;
	/**
	 * These fields are overwritten on each getView call with the views of the row just bound, so
	 * they carry nothing from one row to the next.
	 */
	private TextView address;
	private TextView impress;
	private LazyImageLoader mLazyImageLoader;
	private ListView mListView;
	private ImageView sightHead;
	private TextView name ;
	private TextView desc;
	private LinearLayout layoutDesc;
	private LinearLayout layoutImpress;

	public ThemeSightAdapter(Context ctx, ListView listView) {
		this.mContext = ctx;
		this.mListView = listView;
		this.mLazyImageLoader = new LazyImageLoader(true, filePath);// 是否进行本地缓存
	}

	/**
	 * A null list is ignored and the previous list stays. Otherwise the list is kept by reference,
	 * so later changes to it show up in getCount and getView.
	 */
	public void setDataSource( ArrayList<SightVO> list){
		if(list!=null){
			this.mList = list;
		}
	}

	@Override
	public int getCount() {
		// Zero until a list has been set, so the ListView asks for no rows before then.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// A missing list or an out-of-range position gives null instead of throwing.
		return (mList == null || position < 0 || position >= mList.size()) ? null
				: mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row carries its RowViewCache in the view tag, so each child view is looked up
		// only once per inflated row.
		RowViewCache viewCache = null;
		if (rowView == null) {
			rowView = View.inflate(mContext, R.layout.theme_sight_item,
					null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (RowViewCache) convertView.getTag();
		}
		final SightVO row = mList.get(position);

		sightHead = viewCache.getSightHead();
		String photoUrl = row.getAvatar();
		// The URL tag is what the load callback searches for. A recycled row takes the new URL, so
		// a late image for its old URL no longer matches this view.
		sightHead.setTag(photoUrl);
		sightHead.setImageResource(R.drawable.loading);
		// A non-null result is shown at once. On null the placeholder stays, and the callback is
		// relied on to set the image later.
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The view is looked up by tag when the callback runs instead of being
						// captured here, because by then the row may be showing a different item.
						ImageView imageViewByTag = (ImageView) mListView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cachedImage == null) {
			sightHead.setImageResource(R.drawable.loading);
		} else {
			sightHead.setImageDrawable(cachedImage);
		}

		name = viewCache.getSightName();
		name.setText(row.getName());

		address = viewCache.getSightaddr();
		address.setText(row.getSightaddr());
		
		// Made visible first, because a recycled row may have had its description hidden for an
		// earlier blank one.
		layoutDesc = viewCache.getLayout_desc();   
		layoutDesc.setVisibility(View.VISIBLE);
		impress =  viewCache.getSightImpress();
		String strImpress = row.getImpress();
		// Every double quote is removed, so a quoted word shows without its quotes. A null
		// impression clears the text.
		impress.setText(strImpress == null ? null : strImpress.replaceAll("\"", ""));
		layoutImpress = viewCache.getLayout_impress();
		// Shown again first, since a recycled row may have been hidden by an earlier empty impression.
		layoutImpress.setVisibility(View.VISIBLE);
		// Blank means null, empty or only whitespace, judged on the text before the quotes are
		// stripped.
		if(strImpress == null || strImpress.trim().length()==0){
			layoutImpress.setVisibility(View.GONE);
		}
		desc = viewCache.getSightDesc();
		String strDesc = row.getDescription();
		// Text over 20 characters is cut to its first 20 plus "...", so a 25-character description
		// shows 20 characters and the ellipsis. Exactly 20 characters is left whole.
		if(strDesc.length() > 20){
			strDesc = strDesc.substring(0, 20)+"...";
		}
		// A description made only of whitespace hides its whole layout, although its text is still
		// set below.
		if(strDesc.trim().length()==0){
			layoutDesc.setVisibility(View.GONE);
		}
		desc.setText(strDesc);
		
		return rowView; 
	}

	/**
	 * Wraps one inflated row and looks up each child view by id on its first request, then keeps
	 * that reference for later binds of the same row.
	 */
	public class RowViewCache{

		private View baseView;

		private ImageView sightHead;
		private TextView sightName;
		private TextView sightaddr;
		private TextView sightDesc;
		private TextView sightImpress;
		private TextView sightDistance;
		private LinearLayout layout_desc;
		private LinearLayout layout_impress;

		public RowViewCache(View v) {
			baseView = v;
		}

		public ImageView getSightHead() {
			if(sightHead == null){
				sightHead = (ImageView) baseView.findViewById(R.id.sightHead);
			}
			return sightHead;
		}

		public TextView getSightName() {
			if(sightName == null){
				sightName = (TextView) baseView.findViewById(R.id.sightName);
			}
			return sightName;
		}

		public TextView getSightImpress() {
			if(sightImpress == null){
				sightImpress = (TextView) baseView.findViewById(R.id.sightImpress);
			}
			return sightImpress;
		}

		public LinearLayout getLayout_impress() {
			if(layout_impress ==null){
				layout_impress = (LinearLayout) baseView.findViewById(R.id.layout_impress);
			}
			return layout_impress;
		}

		public TextView getSightDistance() {
			if(sightDistance ==null){
				sightDistance = (TextView) baseView.findViewById(R.id.sightDistance);
			}
			return sightDistance;
		}

		public LinearLayout getLayout_desc() {
			if(layout_desc ==null){
				layout_desc = (LinearLayout) baseView.findViewById(R.id.layout_desc);
			}
			return layout_desc;
		}

		public TextView getSightaddr() {
			if(sightaddr == null){
				sightaddr = (TextView) baseView.findViewById(R.id.sightaddr);
			}
			return sightaddr;
		}

		public TextView getSightDesc() {
			if(sightDesc == null){
				sightDesc = (TextView) baseView.findViewById(R.id.sightDesc);
			}
			return sightDesc;
		}
		
	}

}
