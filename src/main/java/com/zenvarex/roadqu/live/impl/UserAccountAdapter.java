/*
 * Binds UserVO accounts to rows of the user_list_row layout, showing the avatar, nickname, a sex
 * icon, a mark on the row of the logged-in user and a delete icon. The owner supplies the list,
 * the login name and two click listeners through setters. getView attaches those listeners to each
 * row's avatar and delete icon and stores the row position as those views' ids, so a listener can
 * tell which account was tapped. Rows are recycled with a UserRowViewCache in the row tag, and
 * avatars load through a LazyImageLoader whose callback finds the image by its URL tag.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;

public class UserAccountAdapter extends BaseAdapter {
	private static final String TAG = "UserAccountAdapter";

	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	// 删除点击事件
	View.OnClickListener delOnClickListener = null;
	// 弹出修改菜单
	View.OnClickListener changeOnClickListener = null;

	private String filePath = Constants.ICON_PATH;

	private Context mContext;
	private ArrayList<UserVO> mList;
	private ListView mListView;
	private LazyImageLoader mLazyImageLoader;
	private String loginUser;// 当前用户名

	public UserAccountAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true, filePath);// 是否进行本地缓存																	
	}

	/**
	 * Compared case-insensitively with each row's username in getView. While it is null, no row is
	 * marked.
	 */
	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	/**
	 * A null list is ignored. Otherwise the list is kept by reference and read directly by
	 * getCount, getItem and getView.
	 */
	public void setDataSource(ArrayList<UserVO> list) {
		if (list != null) {
			mList = list;
		}
	}

	public void setDelOnClickListener(View.OnClickListener delOnClickListener) {
		this.delOnClickListener = delOnClickListener;
	}

	public void setChangeOnClickListener(
			View.OnClickListener changeOnClickListener) {
		this.changeOnClickListener = changeOnClickListener;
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
	public View getView(int position, View rowVieww, ViewGroup parent) {
		View rowView = rowVieww;
		UserRowViewCache viewCache = null;
		if (rowView == null) {
			rowView = View.inflate(mContext,
					R.layout.user_list_row, null);
			viewCache = new UserRowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (UserRowViewCache) rowVieww.getTag();
		}
		UserVO row = mList.get(position);
		String imageUrl = row.getAvatar();
		ImageView imageView = viewCache.getUserHeadImage();
		// The row position becomes the view id, for example 3 for the fourth row, so the change
		// listener can read it. The cache already holds this view, so losing its layout id does
		// not break later binds.
		imageView.setId(position);
		imageView.setOnClickListener(changeOnClickListener);
		// The load callback finds this view again by its URL, so a recycled row that now has a
		// different URL is not updated with the old image.
		imageView.setTag(imageUrl);
		imageView.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(imageUrl,
				new LazyImageLoader.LazyImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// The view is looked up in the list when the image arrives, because the
						// row may have been rebound to another account since the request was made.
						ImageView imageViewByTag = (ImageView) mListView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.loading);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
		TextView userName = viewCache.getUserName();
		userName.setText(row.getNickname());
		ImageView userSex = viewCache.getUserSex();
		// Shown first so that a recycled row whose earlier account hid the icon can show it again.
		// String.valueOf compares the text form of whatever getSex returns, and any value other
		// than the two codes hides the icon.
		userSex.setVisibility(ImageView.VISIBLE);
		if (String.valueOf(row.getSex()).equals("2")) {// 2为男
			userSex.setImageResource(R.drawable.boy);
		} else if (String.valueOf(row.getSex()).equals("1")) {// 1为女
			userSex.setImageResource(R.drawable.girl);
		} else {
			userSex.setVisibility(ImageView.GONE);
		}

		ImageView userSelected = viewCache.getUserSelected();
		// equalsIgnoreCase returns false for a null loginUser, so no row is marked until
		// setLoginUser has been given a name.
		if (row.getUsername().equalsIgnoreCase(loginUser)) {// 判断该用户是否是当前登录用户
			userSelected.setVisibility(ImageView.VISIBLE);
		} else {
			userSelected.setVisibility(ImageView.GONE);
		}

		ImageView userDelete = viewCache.getUserDelete();
		// Uses the same position-as-id scheme as the avatar, so the delete listener can tell which
		// row was tapped.
		userDelete.setId(position);
		userDelete.setOnClickListener(delOnClickListener);

		return rowView;
	}

	/**
	 * Wraps one inflated row and looks up each child view on its first request, keeping the
	 * reference for later binds.
	 */
	private final class UserRowViewCache {

		private View baseView;
		private ImageView userHeadImage;// 用户头像
		private ImageView userSelected;// 用户是否被选中
		private TextView userName;// 用户名称
		private ImageView userSex;// 用户性别
		private ImageView userDelete; // 删除用户

		public UserRowViewCache(View v) {
			baseView = v;
		}

		/**
		 * This lookup must happen before getView changes the view's id, because findViewById finds
		 * the view only by its layout id. After the first call the cached reference is used
		 * instead.
		 */
		public ImageView getUserHeadImage() {
			if (userHeadImage == null) {
				userHeadImage = (ImageView) baseView
						.findViewById(R.id.userImageIcon);
			}
			return userHeadImage;
		}

		public ImageView getUserSelected() {
			if (userSelected == null) {
				userSelected = (ImageView) baseView
						.findViewById(R.id.userSelected);
			}
			return userSelected;
		}

		public TextView getUserName() {
			if (userName == null) {
				userName = (TextView) baseView.findViewById(R.id.userName);
			}
			return userName;
		}

		public ImageView getUserSex() {
			if (userSex == null) {
				userSex = (ImageView) baseView.findViewById(R.id.userSex);
			}
			return userSex;
		}

		public ImageView getUserDelete() {
			if (userDelete == null) {
				userDelete = (ImageView) baseView.findViewById(R.id.useDelete);
			}
			return userDelete;
		}

	}
}
