/*
 * Binds a list of UserVO records to ListView rows, each showing an avatar, nickname, distance, tag
 * text and a shortened latest post. Rows are recycled, and each row's tag holds a RowViewCache so
 * child lookups run only once per row. Avatars come from a LazyImageLoader, and the image view is
 * tagged with its URL so a late image lands only on a row still showing that URL. getCount reports
 * zero until setDataSource supplies a list.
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
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;

public class HotFriendAdapter extends BaseAdapter{

	private Context mContext;
    private ListView mListView;
    private ArrayList<UserVO> mList;
    
    private LazyImageLoader mLazyImageLoader;
    /**
     * These row child views are overwritten on every getView call and refer only to the row bound
     * most recently.
     */
    private ImageView user_head;
    private TextView nickname;
    private TextView distance;
    private TextView label;
    private TextView lastBlog;
    private String filePath= Constants.ICON_PATH;
    
    public HotFriendAdapter(Context ctx,ListView listView){
    	mContext = ctx;
    	mListView = listView;
		this.mLazyImageLoader = new LazyImageLoader(true,filePath);
    }
    
    /**
     * A null list is ignored and the previous data stays in place; a non-null list is kept by
     * reference, not copied.
     */
    public void setDataSource(ArrayList<UserVO> list){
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
		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// cache is stored in the tag; recycled rows get their cache back from the tag.
		if(rowView == null) {
			rowView = LinearLayout.inflate(mContext, R.layout.hot_friend_row, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		}
		else{
			viewCache = (RowViewCache)rowView.getTag();
		}
		
		UserVO row = mList.get(position);
		
		user_head = viewCache.getUserHead();
		String photoUrl = row.getAvatar();
		// The callback below looks the image view up by this tag, so if the row has since been
		// recycled for another user the tag differs and the late image is dropped.
		user_head.setTag(photoUrl);
		// The placeholder is set first so a recycled row never shows the previous user's avatar
		// while loading.
		user_head.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		if (cachedImage == null) {
			user_head.setImageResource(R.drawable.loading);
		}
		else {
			user_head.setImageDrawable(cachedImage);
		}
		
		nickname = viewCache.getUserNickname();
		nickname.setText(row.getNickname());
		
		distance = viewCache.getUserDistance();
		distance.setText(Tools.getDistance(row.getGeodist()));
		
		LinearLayout layoutLabel = viewCache.getLayoutLabel();
		// Both branches set visibility because a recycled row may still carry the state of the
		// last user it showed.
		if(row.getUtags().trim().length()==0){
			layoutLabel.setVisibility(View.GONE);
		}else{
			layoutLabel.setVisibility(View.VISIBLE);
		}
		label = viewCache.getUserLabel();
		label.setText(row.getUtags());

		lastBlog = viewCache.getLastBlog();
		
		String s = null;
		// A 45-character post shows its first 30 characters plus four dots, while a post of
		// exactly 30 characters is shown whole.
		if(row.getBlogs().length()>30){
			s = row.getBlogs().subSequence(0, 30)+"....";
		}else{
			s = row.getBlogs();
		}
		lastBlog.setText(mContext.getString(R.string.sight_user_lastblog)+s);
		return rowView;
	}
	
	/**
	 * Looks each child view up with findViewById on first request and returns the stored reference
	 * after that.
	 */
	public class RowViewCache{
		private ImageView userHead;
		private TextView userDistance;
		private LinearLayout layoutLabel;
		private TextView userLabel;
		private TextView userNickname;
		private TextView lastBlog;
		
		private View baseView;

		public RowViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		public ImageView getUserHead() {
			if(userHead==null)
				userHead = (ImageView)baseView.findViewById(R.id.userHead);
			return userHead;
		}

		public TextView getUserDistance() {
			if(userDistance==null)
				userDistance = (TextView)baseView.findViewById(R.id.userDistance);
			return userDistance;
		}
		
		public LinearLayout getLayoutLabel() {
			if(layoutLabel==null)
				layoutLabel = (LinearLayout)baseView.findViewById(R.id.layout_label);
			return layoutLabel;
		}

		public TextView getUserLabel() {
			if(userLabel==null)
				userLabel = (TextView)baseView.findViewById(R.id.userLabel);
			return userLabel;
		}

		public TextView getUserNickname() {
			if(userNickname==null)
				userNickname = (TextView)baseView.findViewById(R.id.userNickname);
			return userNickname;
		}

		public TextView getLastBlog() {
			if(lastBlog==null)
				lastBlog = (TextView)baseView.findViewById(R.id.lastBlog);
			return lastBlog;
		}
		
	}

}
