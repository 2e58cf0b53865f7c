/*
 * Binds UserVO records to rows of the user_listener_listen_list_row layout, showing the avatar,
 * nickname, a line of follow, follower and post counts, and a listen or cancel-listen button. A
 * static flag shared by every instance decides whether any button appears; when buttons are shown,
 * the row's subscription state picks which one. The avatar and the visible button take the user's
 * uid, parsed as an int, as their view id and get the listener the owner supplied, so a click
 * handler can read the uid back from the clicked view. Rows reuse a RowViewCache from the view
 * tag, and avatars load through a LazyImageLoader matched by URL tag.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;

public class UserlistenerAndListenAdapter extends BaseAdapter {

	private static final String TAG = "WeiboDataAdapter";
	/**
	 * Static, so a value set through any instance applies to the rows of all instances. While it
	 * is false, both buttons are hidden.
	 */
	private static boolean buttomVisible = false;

	private String filePath = Constants.ICON_PATH;
	private Context mContext;
	private ArrayList<UserVO> mList;
	private ListView mListView;
	
	private ImageView user_head ;
	private TextView user_nickname ;
	private TextView buttom_text ;
	private Button btn_listen ;
	private Button btn_cancel_listen ;
	
	
	private LazyImageLoader mLazyImageLoader;

	View.OnClickListener listen = null;
	View.OnClickListener headClickListener = null;
	View.OnClickListener cancellisten = null;
	public UserlistenerAndListenAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		this.mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true, filePath);// 是否进行本地缓存
				
	}

	/**
	 * Takes effect for rows bound after the call; rows already on screen keep their buttons until
	 * they are redrawn.
	 */
	public void setButtomVisible(boolean visible) {
		buttomVisible = visible;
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
			this.mList = list;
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
			rowView = View.inflate(mContext, R.layout.user_listener_listen_list_row,
					null);
	 		viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (RowViewCache) convertView.getTag();
		}
		UserVO row = mList.get(position);

		user_head = viewCache.getUserHead();
		// Each uid must be a decimal integer string, or parseInt throws NumberFormatException. A
		// uid of "1024" gives id 1024, which headClickListener can read back from the clicked
		// avatar.
		user_head.setId(Integer.parseInt(row.getUid()));
		user_head.setOnClickListener(headClickListener);
				
		user_nickname = viewCache.getUserNickname();
		 
		// Every child view is fetched here, before any setId below, because the cache finds a view
		// by its layout id only on its first request.
		buttom_text = viewCache.getButtomText();
		btn_listen = viewCache.getBtnListen();
		btn_cancel_listen = viewCache.getBtnCancelListen();
		
		String photoUrl = row.getAvatar();
		// The load callback matches on this URL tag, so an image that arrives after the row was
		// rebound is not applied to it.
		user_head.setTag(photoUrl);
		user_head.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The view is looked up when the image arrives, since the row may have
						// been rebound to another user by then.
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

		user_nickname.setText(row.getNickname());
		// With 3 follows, 10 followers and 7 posts this line reads 收听[3] 听众[10] 途说[7].
		buttom_text.setText("收听[" + row.getSubscribes() + "] 听众["
				+ row.getFuns() + "] 途说["
				+ row.getBlogs() + "]");
		 
		boolean issubscribled = row.isIssubscribled();
		// When the flag is off, both buttons are hidden whatever the subscription state.
		if(!buttomVisible){
			btn_listen.setVisibility(View.GONE);
			btn_cancel_listen.setVisibility(View.GONE);
		}else{
			// Each branch hides one button and shows the other, so a recycled row never shows
			// both. The shown button takes the uid as its id and gets the matching listener.
			if (issubscribled) {// 已经关注
				btn_listen.setVisibility(View.GONE);
				btn_cancel_listen.setId(Integer.parseInt(row.getUid()));
				btn_cancel_listen.setVisibility(View.VISIBLE);
				btn_cancel_listen.setText(R.string.proFile_cancel_listen);
				btn_cancel_listen.setOnClickListener(cancellisten);
			} else {// 未关注
				btn_cancel_listen.setVisibility(View.GONE);
				btn_listen.setId(Integer.parseInt(row.getUid()));
				btn_listen.setVisibility(View.VISIBLE);
				btn_listen.setText(R.string.proFile_listen);
				btn_listen.setOnClickListener(listen);
			}
		}

		return rowView;
	}

	/**
	 * Wraps one inflated row and looks up each child view on its first request. The setters can
	 * replace a cached reference, which the getter then returns without a lookup.
	 */
	public class RowViewCache {

		private View baseView;

		private ImageView userHead;
		private TextView userNickname;
		private TextView buttomText;
		private Button btnListen;
		private Button btnCancelListen;
		

		public RowViewCache(View v) {
			baseView = v;
		}

		public Button getBtnListen() {
			if(btnListen ==null){
				btnListen = (Button) baseView.findViewById(R.id.btn_listen);
			}
			return btnListen;
		}

		public void setBtnListen(Button btnListen) {
			this.btnListen = btnListen;
		}

		public Button getBtnCancelListen() {
			if(btnCancelListen==null){
				btnCancelListen = (Button) baseView.findViewById(R.id.btn_cancel_listen);
			}
			return btnCancelListen;
		}

		public void setBtnCancelListen(Button btnCancelListen) {
			this.btnCancelListen = btnCancelListen;
		}

		public ImageView getUserHead() {
			if(userHead==null){
				userHead = (ImageView) baseView.findViewById(R.id.user_head);
			}
			return userHead;
		}

		public void setUserHead(ImageView userHead) {
			this.userHead = userHead;
		}

		public TextView getUserNickname() {
			if(userNickname ==null){
				userNickname = (TextView) baseView
						.findViewById(R.id.user_nickname);
			}
			return userNickname;
		}

		public void setUserNickname(TextView userNickname) {
			this.userNickname = userNickname;
		}

		public TextView getButtomText() {
			if(buttomText==null){
				buttomText = (TextView) baseView.findViewById(R.id.buttom_text);
			}
			return buttomText;
		}

		public void setButtomText(TextView buttomText) {
			this.buttomText = buttomText;
		}

	}
}
