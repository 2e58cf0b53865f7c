/*
 * Binds UserVO search results to rows of the user_search_row layout, showing the avatar, the
 * nickname and a summary of the user's latest post. getView reuses rows through a RowViewCache
 * kept in the row tag. Avatars load through a LazyImageLoader whose callback updates the image
 * view found by its URL tag in the list. The post line combines the post time and source, and the
 * post content below it is rendered from HTML. Three click listeners can be set and read back
 * through the accessors.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class UserAdapter extends BaseAdapter {

	private static final String TAG = "UserAdapter";
	

	/**
	 * Initialised before the constructor body runs, so the loader built there receives this cache
	 * path.
	 */
	private String filePath = Constants.ICON_PATH;
	
	private Context mContext;
	private ArrayList<UserVO> mList;
	private LazyImageLoader mLazyImageLoader;
	private ListView mListView;
	private TextView user_nickname;
	private ImageView user_head;

	View.OnClickListener listen = null;
	View.OnClickListener headClickListener = null;
	View.OnClickListener cancellisten = null;

	public UserAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true, filePath);// 是否进行本地缓存
															
	}

	public View.OnClickListener getCancellisten() {
		return cancellisten;
	}

	public void setCancellisten(View.OnClickListener cancellisten) {
		this.cancellisten = cancellisten;
	}

	public View.OnClickListener getHeadClickListener() {
		return headClickListener;
	}

	public void setHeadClickListener(View.OnClickListener headClickListener) {
		this.headClickListener = headClickListener;
	}

	public View.OnClickListener getListen() {
		return listen;
	}

	public void setListen(View.OnClickListener listen) {
		this.listen = listen;
	}

	/**
	 * A null list is ignored and the previous list stays. Otherwise the list is kept by reference.
	 */
	public void setDataSource(ArrayList<UserVO> list) {
		if (list != null) {
			mList = list;
		}
	}

	@Override
	public int getCount() {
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
		RowViewCache viewCache = null;
		if (rowView == null) {
			rowView = View.inflate(mContext, R.layout.user_search_row,
					null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (RowViewCache) convertView.getTag();
		}
		// getView is only reached for positions below getCount, which is nonzero only after a list
		// has been set.
		final UserVO row = mList.get(position);

		user_head = viewCache.getUserHead();
		String photoUrl = row.getAvatar();
		// The URL tag is what the load callback matches, so an image that arrives after this row
		// was rebound to another user is not applied to it.
		user_head.setTag(photoUrl);
		user_head.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The view is found by tag when the image arrives, not captured, since the
						// row may by then show a different user.
						ImageView imageViewByTag = (ImageView) mListView
								.findViewWithTag(imageUrl);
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

		user_nickname = viewCache.getUserNickname();
		user_nickname.setText(row.getNickname());

		TextView lastBlog = viewCache.getLastBlog();
		// A user with no last post gets the no-post label and an empty content line.
		BlogVO blog = row.getLastblog();
		TextView lastBlogContent = viewCache.getLastBlog_content();

		String strBlog = "";
		if(blog != null){
			Calendar calendar = Calendar.getInstance();
			// getDateline is read as milliseconds since the epoch, and Calendar only turns it into
			// a Date for formatting.
			calendar.setTimeInMillis(blog.getDateline());

			// "HH" is a 24-hour clock, so 14:05 on 3 March prints as "03-03 14:05". Formatting uses
			// the default time zone and locale.
			SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
			String time = df.format(calendar.getTime());
			// A post from source web at 03-03 14:05 gives the label 最近广播：03-03 14:05 来自 web.
			strBlog = "最近广播：" + time + " 来自 " + blog.getSrctype();
			// The content is parsed as HTML, so its markup renders as styled text instead of
			// showing as tags.
			lastBlogContent.setText(Html.fromHtml(blog.getContent()));
		}else {
			strBlog = "没有广播";
			// Cleared explicitly, because a recycled row would otherwise keep showing the previous
			// user's post.
			lastBlogContent.setText("");
		}
		// Both labels pass through Html.fromHtml, so any markup in the source name is rendered as
		// well.
		lastBlog.setText(Html.fromHtml(strBlog));
		
		return rowView;
	}

	/**
	 * Wraps one inflated row and looks up each child view on its first request, keeping the
	 * reference for later binds.
	 */
	public class RowViewCache {

		private View baseView;
		private ImageView userHead;
		private TextView userNickname;
		private TextView lastBlog;
		private TextView lastBlog_content;

		public RowViewCache(View v) {
			baseView = v;
		}

		public ImageView getUserHead() {
			if(userHead == null){
				userHead = (ImageView) baseView.findViewById(R.id.user_head);
			}
			return userHead;
		}

		public TextView getUserNickname() {
			if(userNickname == null){
				userNickname = (TextView) baseView.findViewById(R.id.user_nickname);
			}
			return userNickname;
		}

		public TextView getLastBlog() {
			if(lastBlog == null){
				lastBlog = (TextView) baseView.findViewById(R.id.lastBlog);
			}
			return lastBlog;
		}

		public TextView getLastBlog_content() {
			if(lastBlog_content == null){
				lastBlog_content = (TextView) baseView.findViewById(R.id.lastBlog_content);
			}
			return lastBlog_content;
		}
				
	}

}
