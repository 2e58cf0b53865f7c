/*
 * Shows one location's profile. init reads the location id from RoadQuContext and getLocationInfo
 * fetches an AddressVO on a worker thread. The worker reports back through what-codes sent to
 * mHandler, which runs on the main thread to show or close the progress dialog, show toasts, or
 * fill the views. Filling the views attaches click listeners to the owner, blog and picture rows
 * only when those fields are non-empty. onClick hands data to the next screen through
 * RoadQuContext or PostIinfoVO static fields, and sets them before calling startActivity.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.user.impl.UserImpl;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.util.HashMap;

public class LocationPofileActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "MyPofileActivity";
	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;
	
	/**
	 * What-codes for mHandler. The worker thread posts them so that all view work happens on the
	 * main thread, and each handled case clears any of its own messages still queued.
	 */
	private static final int KEY_SHOWPROGRESSDIALOG = 0;
	private static final int KEY_CLOSEPROGRESSDIALOG = 1;
	private static final int KEY_SHOWPOFILE = 2;
	private static final int KEY_USER_EMPTY = 3;
	private static final int CMD_CONNECT_FAIL = 4;
	private static final int KEY_ACTION_SUCCESS = 5;
	private static final int KEY_ACTION_FAIL = 6;
	private static final int KEY_UPDATE_ATTENTION_BUTTON = 7;
	

	/**
	 * Static, so every instance of this screen shares one UserImpl.
	 */
	private static UserImpl userImpl = new UserImpl();
	private ProgressDialog mDialog;
	private LazyImageLoader mAsyncImageLoader = null;
	
	private ImageView btnBack;
	private ImageView btnPublicBlog;
	private Button btnLookOverMap;
	private SharedPreferences mPreferences;
	
	private TextView titleView;
	private ImageView profile_head;
	private TextView profileName;
	
	private TextView desc;
	private TextView dizhu;
	private LinearLayout dizhu_layout;
	private TextView tushuo;
	private LinearLayout tushuo_layout;
	private TextView xiangce;
	private LinearLayout xiangce_layout;

	/**
	 * Written by the worker thread and read on the main thread. It stays null until a fetch
	 * returns a non-null result.
	 */
	private AddressVO addVO = null;
	private String lId="";

	/**
	 * Assigns a new spinner to mDialog without dismissing an earlier one, so each show message
	 * needs a matching close message.
	 */
	private void showProgressDialog() {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(this.getString(R.string.loadMoreDataHint));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}

	/**
	 * The null check and the reset to null make repeated close messages harmless.
	 */
	private void closeProgressDialog() {
		if (this.mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is created, so it handles messages
	 * on the main thread's looper.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KEY_CLOSEPROGRESSDIALOG:
				closeProgressDialog();
				removeMessages(KEY_CLOSEPROGRESSDIALOG);
				break;

			case KEY_SHOWPROGRESSDIALOG:
				showProgressDialog();
				removeMessages(KEY_SHOWPROGRESSDIALOG);
				break;
				
			case KEY_SHOWPOFILE:	
				showLocationPofile();
				removeMessages(KEY_SHOWPOFILE);
				break;
			case KEY_USER_EMPTY:
				showMessage(R.string.menuUserEmpty);
				removeMessages(KEY_USER_EMPTY);
				break;
			// With no network the screen cannot load anything, so it closes after the toast.
			case CMD_CONNECT_FAIL:
				showMessage(R.string.menuNetFail);
				removeMessages(CMD_CONNECT_FAIL);
				finish();
				break;
			case KEY_ACTION_SUCCESS:
				showMessage(R.string.menuOperaSuc);
				removeMessages(KEY_ACTION_SUCCESS);
				break;
			// msg.obj carries the failure text. String.valueOf turns a null obj into the text
			// "null" instead of throwing.
			case KEY_ACTION_FAIL:
				showResultMessage(String.valueOf(msg.obj));
				removeMessages(KEY_ACTION_FAIL);
				break;
			case KEY_UPDATE_ATTENTION_BUTTON:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		Log.d(TAG, "onResume>>>>>>>>>>>>");
		super.onResume();
		showNotify("LocationPofileActivity");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must come after this call because it finds views in the location_profile layout.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.location_profile);
		init();
	}

	private void init() {
		// The caller must set this static field before starting the screen, because the id is read
		// only once, here.
		lId = RoadQuContext.locationPofileLid;
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		titleView = (TextView) findViewById(R.id.titleView);
		btnLookOverMap = (Button) findViewById(R.id.btn_lookOverMap);
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnPublicBlog = (ImageView) findViewById(R.id.btn_PublicBlog);

		titleView.setText(this.getString(R.string.proFile_location_info));

		btnLookOverMap.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnPublicBlog.setOnClickListener(this);
		
		profile_head = (ImageView) findViewById(R.id.profile_head);
		profileName = (TextView) findViewById(R.id.profile_name);
		
		desc = (TextView) findViewById(R.id.desc);
		dizhu_layout = (LinearLayout) findViewById(R.id.dizhu_layout);
		tushuo_layout = (LinearLayout) findViewById(R.id.tushuo_layout);
		xiangce_layout = (LinearLayout) findViewById(R.id.xiangce_layout);
		dizhu = (TextView) findViewById(R.id.dizhu);
		tushuo = (TextView) findViewById(R.id.tushuo);
		xiangce = (TextView) findViewById(R.id.xiangce);
		
		// The fetch is asynchronous and its result only reaches the views through a later handler
		// message, so creating the image loader after this call still comes before loadSyncImage
		// uses it.
		getLocationInfo();
		
		mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
	}

	private void showMessage(int id) {
		Tools.showShortToast(LocationPofileActivity.this, this.getString(id));
	}

	private void showResultMessage(String msg) {
		Tools.showShortToast(LocationPofileActivity.this, msg);
	}
	
	/**
	 * Only KEY_SHOWPOFILE leads here, and that message is sent only after addVO was non-null.
	 */
	private void showLocationPofile() {
		Log.d(TAG, "showLocationPofile>>>>>>>>>>>>>>>>>>>>addVO.getAvatar()"+addVO.getAvatar()
				+";addVO.getDesc():"+addVO.getDesc()
				+";addVO.getOwnerNickName():"+addVO.getOwnerNickName()
				+";addVO.getBlog():"+addVO.getBlog());
		
		if (!CString.isNullOrEmpty(addVO.getAvatar())) {
			loadSyncImage(profile_head, addVO.getAvatar());
		}
		if (!CString.isNullOrEmpty(addVO.getName())) {
			profileName.setText(addVO.getName());
		}
		
		if (!CString.isNullOrEmpty(addVO.getDesc())) {
			String strDesc = addVO.getDesc();
			// A 200-character description keeps its first 140 characters and gains "...", so 143
			// characters are shown.
			if(strDesc.length() > 140){
				strDesc = strDesc.substring(0,140)+"...";
			}
			desc.setText("简介："+strDesc);
		}
		else{
			desc.setText("暂无相关简介");
		}
		
		
		// Each row gets its click listener only when its field has text, so the matching onClick
		// cases run only after addVO has loaded.
		if (!CString.isNullOrEmpty(addVO.getOwnerNickName())) {
			dizhu.setText(addVO.getOwnerNickName()+"");
			dizhu_layout.setOnClickListener(this);
		}
		
		if (!CString.isNullOrEmpty(addVO.getBlog())) {
			tushuo.setText(addVO.getBlog()+"");
			tushuo_layout.setOnClickListener(this);
		}
		if (!CString.isNullOrEmpty(addVO.getPicture())) {
			xiangce.setText(addVO.getPicture()+"");
			xiangce_layout.setOnClickListener(this);
		}
	}
	/**
	 * With a null token, no request is made and no message is sent, so the views stay empty. The
	 * worker shows the dialog, fetches, and then sends either the profile message or the
	 * empty-user message.
	 */
	private void getLocationInfo() {
		if (Tools.isNetworkAvailable(this)) {
			final HashMap<String, String> params = new HashMap<String, String>();
			if (getToken() != null) {
				params.put("token", getToken());
				params.put("id", lId);
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
							addVO = userImpl.getLocationInfoById(mHandler, params);
							if (addVO != null) {
								mHandler.sendEmptyMessage(KEY_SHOWPOFILE);
							}else{
								mHandler.sendEmptyMessage(KEY_USER_EMPTY);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Sent outside the try block, so the dialog closes even if the fetch
						// throws.
						mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
					}
				};
				new Thread(r).start();
			}
		} else {
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}
	/**
	 * 加载网络头像
	 */
	private void loadSyncImage(final ImageView whichImage, final String photoUrl) {
		// The URL tag lets the callback check that this view still expects this image.
		whichImage.setTag(photoUrl);
		// 给头像设初始值为默认头像
		whichImage.setImageResource(R.drawable.loading);
		Drawable cachedImage = mAsyncImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// findViewWithTag returns the view itself only while its tag still equals
				// photoUrl. If the view has since been tagged with another URL, this returns null
				// and the late image is dropped.
				ImageView imageViewByTag = (ImageView) whichImage.findViewWithTag(photoUrl);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		// A cached drawable is returned at once. Otherwise the loading image stays until the
		// callback fires.
		if (cachedImage == null) {
			// 缓存中没有图片，先显示加载中
			whichImage.setImageResource(R.drawable.loading);
		} else {
			whichImage.setImageDrawable(cachedImage);
		}
	}
	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if (layoutFooter != null) {
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}
	
	private void lookOverMap(){
		
	}

	/**
	 * Every click first updates the tab styling, and each branch fills the shared Intent before
	 * starting its activity.
	 */
	public void onClick(View v) {
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_editor:
			lookOverMap();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_PublicBlog:
			it.setClass(this, PostWeiboActivity.class);
			// PostIinfoVO is cleared first so that values from an earlier post do not carry over
			// into this one.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("locationPofile");
			PostIinfoVO.setPostAdd(addVO);
			this.startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_near:
			it.setClass(this, DiscoverActivity.class);
			this.startActivity(it);
			startAnim();
			this.finish();
			break;
		case R.id.main_tab_camera:
			it.setClass(this, PostWeiboActivity.class);
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			this.startActivity(it);
			startAnim();
			this.finish();
			break;
		case R.id.main_tab_me:
			it.setClass(this, MainBlogActivity.class);
			this.startActivity(it);
			startAnim();
			this.finish();
			break;
		case R.id.main_tab_more:
			it.setClass(this, MoreMenuActivity.class);
			this.startActivity(it);
			startAnim();
			this.finish();
			break;
		case R.id.main_tab_mention:
			it.setClass(this, MentionBlogActivity.class);
			this.startActivity(it);
			startAnim();
			break;
		case R.id.btn_lookOverMap://查看地图
			// 地点信息尚未加载完成
			if (addVO == null) {
				break;
			}
			RoadQuContext.locationMapLat = addVO.getLat();
			RoadQuContext.locationMapLng = addVO.getLng();
			RoadQuContext.locationMapLname = addVO.getName();
			// Type 0 makes MapMain animate to the route end, which is this location, after a
			// driving search.
			RoadQuContext.locationMapType = 0;
			it.setClass(this, MapMain.class);
			this.startActivity(it);
			startAnim();
			break;
		case R.id.dizhu_layout:
			// The uid is cleared, so the user profile is found by the owner's nick name alone.
			RoadQuContext.userPofileUid = "";
			RoadQuContext.userPofileNickName = addVO.getOwnerNickName();
			RoadQuContext.userPofileFrom = "detail";
			it.setClass(this, UserPofileActivity.class);
			this.startActivity(it);
			startAnim();
			break;
			
		case R.id.tushuo_layout://推说
			// For example, lId "12" with name "Park" gives "location:12:Park:Park".
			String linkUrl = "location"+":"+lId+":"+addVO.getName()+":"+addVO.getName();
			Log.d(TAG, "case R.id.tushuo>>>>>>linkUrl："+linkUrl);
			Log.d(TAG, "tushuo>>>>>>"+linkUrl);
			RoadQuContext.linkUrl = linkUrl;
			RoadQuContext.linkFrom = "location";
			it.setClass(this, LinkBlogActivity.class);
			this.startActivity(it);
			startAnim();
			break;
		case R.id.xiangce_layout://照片
			// Appending "" turns the id into the string that the static field holds.
			RoadQuContext.locationPicLid = addVO.getLid()+"";
			it.setClass(this, LocationPictrueActivity.class);
			this.startActivity(it);
			startAnim();
			break;
		default:
			break;
		}
	}
}
