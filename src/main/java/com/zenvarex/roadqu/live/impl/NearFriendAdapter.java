/*
 * Binds UserVO items to near_friend_row views. Each row shows an avatar loaded through
 * LazyImageLoader, the nickname, a relative time from DateTime, a distance from Tools, tags, a
 * shortened last blog and the last location. getView reuses rows through a RowViewCache kept in
 * each view's tag. The async avatar callback finds its target view in the ListView by the URL tag
 * set during binding.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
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
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;
import java.util.Date;

public class NearFriendAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<UserVO> mList;
	private String filePath = Constants.ICON_PATH;
	private LazyImageLoader mLazyImageLoader;
	private ListView mListView;
	/**
	 * These view fields are overwritten on every getView call and hold only the views of the row
	 * bound last; they carry no per-row state.
	 */
	private ImageView user_head;//头像
	private TextView nickname;//用户名
	private TextView distance;//距离
	private TextView dateTime;//日期
	private TextView label;//标签
	private TextView lastBlog;//最近日志
	private TextView lastLocation;//最后的位置
	
	public NearFriendAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true,filePath);
	}
	
	/**
	 * A null list is ignored and the previous one kept; the list is held by reference, not copied.
	 */
	public void setDataSource(ArrayList<UserVO> list) {
		if(list != null) {
			mList = list;
		}
	}
	
	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position outside the list, or when no list is set, instead of
		// throwing.
		if(mList != null && position >= 0 && position < mList.size()) {
			return mList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		RowViewCache viewCache;
		if(rowView == null) {
			rowView = View.inflate(mContext, R.layout.near_friend_row, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (RowViewCache)rowView.getTag();
		}
		
		UserVO row = mList.get(position);
		
		user_head = viewCache.getUserHead();//用户头像
		String photoUrl = row.getAvatar();
		// The tag is set before the load starts so the callback can match this view by URL.
		user_head.setTag(photoUrl);
		user_head.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// Finds whichever row view currently carries this URL as its tag; if the row was
				// recycled for another user, no view matches and the image is skipped.
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		if (cachedImage == null) {
			user_head.setImageResource(R.drawable.loading);
		} else {
			user_head.setImageDrawable(cachedImage);
		}
		
		nickname = viewCache.getUserNickname();//用户名
		nickname.setText(row.getNickname());

		dateTime = viewCache.getDateTime();//日期
		// getDateline is passed to Date as milliseconds, and DateTime.getHowLongStr turns it into
		// the shown text.
		dateTime.setText(DateTime.getHowLongStr(new Date(row.getDateline())));

		distance = viewCache.getUserDistance();//距离
		distance.setText(Tools.getDistance(row.getGeodist()));
		
		LinearLayout layoutLabel = viewCache.getLayoutLabel();//用户标签
		// Both branches are needed because a recycled row may have been hidden for an earlier
		// user; the tags string must be non-null here.
		if(row.getUtags().trim().length() == 0) {
			layoutLabel.setVisibility(View.GONE);
		} else {
			layoutLabel.setVisibility(View.VISIBLE);
		}
		label = viewCache.getUserLabel();//用户标签
		label.setText(row.getUtags());
		
		lastBlog = viewCache.getLastBlog();//最近日志
		String blogText = "";
		// Blogs longer than 30 characters are cut to their first 30 plus four dots, so a
		// 45-character text shows as 34; the blog string must be non-null.
		if (row.getBlogs().length() > 30) {
			blogText = row.getBlogs().subSequence(0, 30)+"....";
		} else {
			blogText = row.getBlogs();
		}
		// The string-resource prefix and the blog are parsed together as HTML, so markup in either
		// is rendered rather than shown literally.
		lastBlog.setText(Html.fromHtml(mContext.getString(R.string.sight_user_lastblog)+blogText));
		
		lastLocation = viewCache.getLastLocation();//最后的位置
		lastLocation.setText(Html.fromHtml(mContext.getString(R.string.sight_user_lastlocation)+row.getLname()));
		return rowView;
	}
	
	/**
	 * Caches each child of a near_friend_row view on its first lookup, so a recycled row searches
	 * for its views only once.
	 */
	public class RowViewCache {

	    private View baseView;  
	    private ImageView userHead;//头像
		private TextView userDistance;//距离
		private LinearLayout layoutLabel;//标签布局
		private TextView lblDateTime;//日期
		private TextView userLabel;//标签
		private TextView userNickname;//用户名
		private TextView lastBlog;//最后的blog
		private TextView lastLocation;//最后的位置
		
		public RowViewCache(View v) {
			baseView = v;  
		}

		public ImageView getUserHead() {//用户头像
			if(userHead ==  null) {
				userHead = (ImageView)baseView.findViewById(R.id.userHead);
			}
			return userHead;
		}

		public TextView getUserDistance() {//距离
			if(userDistance ==  null) {
				userDistance = (TextView)baseView.findViewById(R.id.userDistance);
			}
			return userDistance;
		}
		
		public LinearLayout getLayoutLabel() {//标签布局
			if(layoutLabel ==  null) {
				layoutLabel =(LinearLayout) baseView.findViewById(R.id.layout_label);
			}
			return layoutLabel;
		}
		
		public TextView getDateTime() {//日期
			if(lblDateTime ==  null) {
				lblDateTime = (TextView)baseView.findViewById(R.id.lblDateTime);
			}
			return lblDateTime;
		}
		
		public TextView getUserLabel() {//标签
			if(userLabel ==  null) {
				userLabel = (TextView)baseView.findViewById(R.id.userLabel);
			}
			return userLabel;
		}

		public TextView getUserNickname() {//用户名
			if(userNickname ==  null) {
				userNickname = (TextView)baseView.findViewById(R.id.userNickname);
			}
			return userNickname;
		}
		
		public TextView getLastBlog() {//最后的blog
			if(lastBlog ==  null) {
				lastBlog = (TextView)baseView.findViewById(R.id.lastBlog);
			}
			return lastBlog;
		}
		
		public TextView getLastLocation() {//最后的位置
			if(lastLocation ==  null) {
				lastLocation = (TextView)baseView.findViewById(R.id.lastLocation);
			}
			return lastLocation;
		}
	}

}
