/*
 * Binds a list of SightVO records to ListView rows showing an avatar, name, short description,
 * post count and visit count. getView reuses recycled rows and gets a RowViewCache from each row's
 * tag, so child views are found once per row. Avatars load through a LazyImageLoader, and the URL
 * stored as the image view's tag decides whether a late image still belongs to that row. The
 * description block is shown or hidden per row, and every bind resets it so recycling cannot leak
 * the state of an earlier row. getCount is zero until setDataSource gives a non-null list, which
 * prevents getView from reading a null list.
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
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.vo.SightVO;

import java.util.ArrayList;

public class HotSightDataAdapter extends BaseAdapter{

	private final static String TAG = "HotSightDataAdapter";
	private Context mContext;
    private ListView mListView;
    private ArrayList<SightVO> mList;
    
    private LazyImageLoader mLazyImageLoader;
    private ImageView sightHead;
    private TextView name;
    private LinearLayout layoutDesc;
    private TextView desc;
    private TextView blogCount;
    private TextView visiteCount;

    private String filePath=Constants.ICON_PATH;
    
    public HotSightDataAdapter(Context ctx,ListView listView){
    	this.mContext = ctx;
    	this.mListView = listView;
    	this.mLazyImageLoader = new LazyImageLoader(true,filePath);
    }
    
    /**
     * Passing null keeps the current list, and a given list is held by reference.
     */
    public void setDataSource(ArrayList<SightVO> list){
    	if(list!=null){
    		mList = list;
    	}
    }

	@Override
	public int getCount() {
		return (mList==null)?0:mList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mList!=null&&position>=0&&position<mList.size())?mList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		RowViewCache viewCache;
		// New rows are inflated and carry their cache in the tag; recycled rows reuse that cache.
		if(rowView == null){
			rowView = LinearLayout.inflate(mContext, R.layout.hotsight_search_row, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		}
		else{
			viewCache = (RowViewCache)rowView.getTag();
		}
		
		SightVO row = mList.get(position);
		
        // 网络头像处理
		sightHead = viewCache.getSightHead();
		String photoUrl = row.getAvatar();
		// findViewWithTag in the callback matches by this URL, so a row recycled for another sight
		// ignores an image that arrives late.
		sightHead.setTag(photoUrl);
		sightHead.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		// A non-null return is an image the loader could give at once; null keeps the placeholder
		// until the callback supplies one.
		if (cachedImage == null) {
			sightHead.setImageResource(R.drawable.loading);
		}
		else {
			sightHead.setImageDrawable(cachedImage);
		}
		
		//地名
		name = viewCache.getSightName();
		name.setText(row.getName());
		
		layoutDesc = viewCache.getLayout_desc();
		// This resets visibility because a recycled row may have been hidden for an earlier
		// sight's blank description.
		layoutDesc.setVisibility(View.VISIBLE);

		//描述
		desc = viewCache.getSightDesc();
		String strDesc = row.getDescription();
		// A 26-character description becomes its first 20 characters plus three dots, 23 in all;
		// descriptions of 20 characters or fewer pass unchanged.
		if(strDesc.length()>20){
			strDesc = strDesc.substring(0, 20)+"...";
		}
		// This blank check runs after truncation and hides the whole description block, not just
		// its text.
		if(strDesc.trim().length()==0){
			layoutDesc.setVisibility(View.GONE);
		}
		desc.setText(strDesc);
		
		//景点微博数
		blogCount = viewCache.getSightBlogCount();
		// The string resource is a template that CString.format fills with the count.
		blogCount.setText(CString.format(mContext.getString(R.string.sight_blog),row.getBlogcount()));
		
		visiteCount = viewCache.getSightVisitCount();
		visiteCount.setText(CString.format(mContext.getString(R.string.sight_visit), row.getVisitcount()));
		return rowView;
	}
	
	/**
	 * Caches this row's child views, looking each up on its first request.
	 */
	public class RowViewCache{
		
		private ImageView sightHead;
		private TextView sightName;
		private LinearLayout layout_desc;
		private TextView sightDesc;
		private TextView sightBlogCount;
		private TextView sightVisiteCount;
		
		private View baseView;
		
		public RowViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getSightHead() {
			if(sightHead==null)
				sightHead = (ImageView)baseView.findViewById(R.id.sightHead);
			return sightHead;
		}

		public TextView getSightName() {
			if(sightName==null)
				sightName = (TextView)baseView.findViewById(R.id.sightName);
			return sightName;
		}

		public LinearLayout  getLayout_desc() {
			if(layout_desc==null)
				layout_desc = (LinearLayout)baseView.findViewById(R.id.layout_desc);
			return layout_desc;
		}

		public TextView getSightDesc() {
			if(sightDesc==null)
				sightDesc = (TextView)baseView.findViewById(R.id.sightDesc);
			return sightDesc;
		}

		public TextView getSightBlogCount() {
			if(sightBlogCount==null)
				sightBlogCount = (TextView)baseView.findViewById(R.id.sightBlogCount);
			return sightBlogCount;
		}

		public TextView getSightVisitCount() {
			if(sightVisiteCount==null)
				sightVisiteCount = (TextView)baseView.findViewById(R.id.sightVisiteCount);
			return sightVisiteCount;
		}
		
	}
}
