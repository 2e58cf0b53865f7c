/*
 * Detail screen for one sight, whose id is copied from RoadQuContext.sightId. init wires the
 * views, then starts a worker thread that sends the token and id through IBlog to the detail
 * endpoint. A non-null SightVO is announced to the Handler, which fills the views on the main
 * thread. The "want to go" and "have been" buttons run similar background requests and pass the
 * returned status string back as a Handler message. The other buttons store values in static
 * RoadQuContext or PostIinfoVO fields before starting the next screen.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.SightVO;

import java.util.HashMap;

public class SightDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final int KEY_SHOWPROGRESSDIALOG = 0;
	private static final int KEY_CLOSEPROGRESSDIALOG = 1;
	/**
	 * Message codes handled by mHandler. KEY_USER_EMPTY is sent when the detail request returns
	 * null, and it falls to the default branch, so the views stay unfilled.
	 */
	private static final int KEY_SHOW_SIGHT_DETAIL = 2;
	private static final int KEY_USER_EMPTY = 3;
	private static final int CMD_CONNECT_FAIL = 4;
	private static final int CMD_SHOW_WANTO_STATUS = 5;
	private static final int CMD_SHOW_HADBEEN_STATUS = 6;

	/**
	 * Static copy of the sight id, read once in init and sent by all three requests.
	 */
	private static int sId;
	/**
	 * Static, set in onCreate. The Handler uses it for toasts and string lookup.
	 */
	private static Context mContext;
	private static String TAG = "SightDetailActivity";
	private ProgressDialog mDialog;
	private ImageView sightHead, btnBack;
	private TextView sightName, desc, impress, tushuo, pictrue, sightOwner,
			sightLocation;
	/**
	 * Written by the worker thread and null until the detail request succeeds. Every click branch
	 * that needs it checks for null first, so those buttons do nothing before the details arrive.
	 */
	private SightVO sightVO = null;
	/**
	 * Reused on each arrive click, with lid, position and name overwritten from sightVO.
	 */
	private AddressVO addVO = new AddressVO();
	private Button btnArrive, btnWanto, btnHavebeen, btnMap;
	private LinearLayout layoutImpress, layoutTushuo, layoutImage;
	private IBlog mBlog;
	private LazyImageLoader mAsyncImageLoader = null;

	/**
	 * Receives results from the worker threads so that views are only touched on the thread that
	 * created the activity.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KEY_SHOWPROGRESSDIALOG:

				removeMessages(KEY_SHOWPROGRESSDIALOG);
				break;
			case KEY_CLOSEPROGRESSDIALOG:

				removeMessages(KEY_CLOSEPROGRESSDIALOG);
				break;
			case KEY_SHOW_SIGHT_DETAIL:
				showSightPofile();
				removeMessages(KEY_SHOW_SIGHT_DETAIL);
				break;
			case CMD_CONNECT_FAIL:
				Tools.showLongToast(mContext,
						getString(R.string.menuNetFail));
				removeMessages(CMD_CONNECT_FAIL);
				finish();
				break;
			case CMD_SHOW_WANTO_STATUS:
				// A status equal to "true" in any case counts as success. Any other string is
				// shown to the user as the error text. A null status would throw here, so the
				// request is expected to return a string.
				if (msg.obj.toString().equalsIgnoreCase("true")) {
					Tools.showLongToast(mContext, getString(R.string.menuOperaSuc));
					// Shows the count plus one without updating sightVO. With wantcount 5 the
					// button shows 6, and another successful press still shows 6.
					btnWanto.setText(CString.format(mContext.getString(R.string.sight_detail_wanto),sightVO.getWantcount()+1));
				} else {
					Tools.showLongToast(mContext, msg.obj.toString());
				}

				removeMessages(CMD_SHOW_WANTO_STATUS);
				break;
			case CMD_SHOW_HADBEEN_STATUS:
				if (msg.obj.toString().equalsIgnoreCase("true")) {
					Tools.showLongToast(mContext, getString(R.string.menuOperaSuc));
					btnHavebeen.setText(CString.format(mContext.getString(R.string.sight_detail_havebeen),sightVO.getGonecount()+1));
				} else {
					Tools.showLongToast(mContext, msg.obj.toString());
				}
				removeMessages(CMD_SHOW_HADBEEN_STATUS);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCustomHeader(savedInstanceState,
				R.layout.sight_detai_main);
		// Set before init, since init starts the request whose results the Handler shows through
		// this context.
		mContext = SightDetailActivity.this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.showNotify("SightDetailActivity");
	}

	private void init() {
		// The launching screen must set RoadQuContext.sightId before this screen starts.
		sId = RoadQuContext.sightId;
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		sightHead = (ImageView) findViewById(R.id.sight_head);
		sightName = (TextView) findViewById(R.id.sight_name);
		sightLocation = (TextView) findViewById(R.id.sight_location);
		sightOwner = (TextView) findViewById(R.id.sightOwner);
		desc = (TextView) findViewById(R.id.desc);
		impress = (TextView) findViewById(R.id.impress);
		tushuo = (TextView) findViewById(R.id.tushuo);
		pictrue = (TextView) findViewById(R.id.pictrue);
		btnArrive = (Button) findViewById(R.id.btn_arrive);
		btnArrive.setOnClickListener(this);
		btnWanto = (Button) findViewById(R.id.btn_wanto);
		btnWanto.setOnClickListener(this);
		btnHavebeen = (Button) findViewById(R.id.btn_havebeen);
		btnHavebeen.setOnClickListener(this);
		btnMap = (Button) findViewById(R.id.btn_map);
		btnMap.setOnClickListener(this);
		layoutImpress = (LinearLayout) findViewById(R.id.layout_impress);
		layoutImpress.setOnClickListener(this);
		layoutTushuo = (LinearLayout) findViewById(R.id.layout_tushuo);
		layoutTushuo.setOnClickListener(this);
		layoutImage = (LinearLayout) findViewById(R.id.layout_image);
		layoutImage.setOnClickListener(this);
		mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
		mBlog = RoadQuManager.buildBlogImpl();
		getSightDetailInfo();
	}

	/**
	 * 得到景点详情
	 */
	private void getSightDetailInfo() {
		if (Tools.isNetworkAvailable(this)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("token", getToken());
						params.put("id", String.valueOf(sId));
						// Blocks the worker thread. The Handler is passed in so the call can post
						// messages of its own.
						sightVO = mBlog.getSightDetailInfo(mHandler,
								"https://www.tripsite.example/api/mobile/area/poidetail", params);

						if(sightVO!=null){
							mHandler.sendEmptyMessage(KEY_SHOW_SIGHT_DETAIL);
						}else{
							mHandler.sendEmptyMessage(KEY_USER_EMPTY);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		} else {
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}

	}
	
	
	/**
	 * Runs on the main thread from KEY_SHOW_SIGHT_DETAIL. It expects the description, impress and
	 * owner fields to be non-null strings, because it calls methods on them directly.
	 */
	private void showSightPofile() {
		String photoUrl = sightVO.getAvatar();
		loadSyncImage(sightHead, photoUrl);
		sightName.setText(sightVO.getName());
		String strdesc = sightVO.getDescription();
		if(strdesc.trim().equalsIgnoreCase("")){
			strdesc = "暂无简介";
		}
		desc.setText(strdesc);
		// Strips double quotes, then cuts anything over 10 characters. "abcdefghijklmn" becomes
		// "abcdefghij...". The blank check runs after the cut.
		String strImpress = sightVO.getImpress().replaceAll("\"", "");
		if(strImpress.length()>10){
			strImpress = strImpress.substring(0,10)+"...";
		}
		if(strImpress.trim().equalsIgnoreCase("")){
			strImpress = "暂无印象";
		}
		impress.setText(getString(R.string.sight_detail_impress) + strImpress);
		tushuo.setText(CString.format(mContext.getString(R.string.sight_detail_tushuo),sightVO.getBlog()));
		pictrue.setText(CString.format(mContext.getString(R.string.sight_detail_image),sightVO.getPicture()));
		String strOwner = sightVO.getOwner();
		if(strOwner.trim().equals("")){
			strOwner = "暂无地主";
		}
		sightOwner.setText("地主:"+strOwner);
		// Province and city are joined with no separator. The label is only replaced when the
		// result is not blank, so otherwise the layout's own text stays.
		String address = sightVO.getProvincename() + sightVO.getCityname();
		if (address.trim().length() > 0) {
			sightLocation.setText("地址:" + address);
		}
		btnWanto.setText(CString.format(mContext.getString(R.string.sight_detail_wanto),sightVO.getWantcount()));
		btnHavebeen.setText(CString.format(mContext.getString(R.string.sight_detail_havebeen),sightVO.getGonecount()));
	}

	/**
	 * Tags the view with the URL and shows the loading image. The loader returns a cached drawable
	 * at once, or null and calls back later. The callback looks the tag up on the view itself, so
	 * a view re-tagged with another URL in the meantime is left alone.
	 */
	private void loadSyncImage(final ImageView whichImage, final String photoUrl) {
		whichImage.setTag(photoUrl);
		whichImage.setImageResource(R.drawable.loading);
		Drawable cachedImage = mAsyncImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) whichImage
								.findViewWithTag(photoUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// A cached drawable is shown right away. Otherwise the loading image stays until the
		// callback arrives.
		if (cachedImage == null) {
			whichImage.setImageResource(R.drawable.loading);
		} else {
			whichImage.setImageDrawable(cachedImage);
		}
	}

	/**
	 * 想去
	 */
	private void wanto() {
		if (Tools.isNetworkAvailable(this)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("token", getToken());
						params.put("id", String.valueOf(sId));
						String status = mBlog.wanto(mHandler,
								"https://www.tripsite.example/api/mobile/area/want", params);
						Message msg = new Message();
						msg.what = CMD_SHOW_WANTO_STATUS;
						msg.obj = status;
						mHandler.sendMessage(msg);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		} else {
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}
	
	/**
	 * 去过
	 */
	private void hadbeen() {
		if (Tools.isNetworkAvailable(this)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("token", getToken());
						params.put("id", String.valueOf(sId));
						String status = mBlog.hadbeen(mHandler,
								"https://www.tripsite.example/api/mobile/area/gone", params);
						Message msg = new Message();
						msg.what = CMD_SHOW_HADBEEN_STATUS;
						msg.obj = status;
						mHandler.sendMessage(msg);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		} else {
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}

	@Override
	public void onClick(View v) {
		// One Intent per click. Each branch sets its target class only when sightVO is loaded.
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_impress:
			if (sightVO != null) {
				RoadQuContext.sightImpress = sightVO.getImpress();
				it.setClass(mContext, SightImperss.class);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.layout_tushuo:
			if (sightVO != null) {
				// Built as "location:<lid>:<name>:<name>". For lid 12 and name "Park", this gives
				// "location:12:Park:Park".
				String linkUrl = "location:" + sightVO.getLid() + ":"
						+ sightVO.getName() + ":" + sightVO.getName();
				Log.d(TAG, "case R.id.tushuo>>>>>>linkUrl：" + linkUrl);
				Log.d(TAG, "tushuo>>>>>>" + linkUrl);
				RoadQuContext.linkUrl = linkUrl;
				RoadQuContext.linkFrom = "location";
				it.setClass(this, LinkBlogActivity.class);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.layout_image:
			if (sightVO != null) {
				RoadQuContext.locationPicLid = sightVO.getLid() + "";
				it.setClass(this, LocationPictrueActivity.class);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.btn_arrive:
			if (sightVO != null) {
				// Copies lid, latitude, longitude and name into addVO. PostIinfoVO is cleared
				// before the source and address are set, so earlier post state does not carry into
				// PostWeiboActivity.
				addVO.setLid(sightVO.getLid());
				addVO.setLat(sightVO.getLat());
				addVO.setLng(sightVO.getLng());
				addVO.setName(sightVO.getName());
				it.setClass(this, PostWeiboActivity.class);
				PostIinfoVO.clearAll();
				PostIinfoVO.setFrom("locationPofile");
				PostIinfoVO.setPostAdd(addVO);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.btn_wanto:
			if (sightVO != null) {
				wanto();
			}

			break;
		case R.id.btn_havebeen:
			if (sightVO != null) {
				hadbeen();
			}

			break;
		case R.id.btn_map:
			if (sightVO != null) {
				// The map screen reads latitude, longitude, name and type from RoadQuContext, so
				// all four are set before it starts.
				RoadQuContext.locationMapLat = sightVO.getLat();
				RoadQuContext.locationMapLng = sightVO.getLng();
				RoadQuContext.locationMapLname = sightVO.getName();
				RoadQuContext.locationMapType = 1;
				it.setClass(mContext, MapMain.class);
				startActivity(it);
				startAnim();
			}

			break;
		default:
			break;
		}
	}

}
