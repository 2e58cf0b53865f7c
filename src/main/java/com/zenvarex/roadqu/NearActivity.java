/*
 * Shows a list of places near the user's current position, or matching a typed keyword, lets the
 * user pick one to return to the calling screen, and lets them submit a new address for that
 * position. The first page is fetched on a worker thread and stored in addrLst. Scrolling to the
 * footer row fetches the next page into mTempAddrLst, and the handler appends it. Worker threads
 * never touch views. They post "what" codes to mHandler, which rebuilds the adapter, shows or
 * hides the progress bar and shows toasts on the main thread. A reverse-geocode lookup fills
 * addressVo and caches the last address name in the shared "Roadqu" preferences, which prefill the
 * new-address dialog.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.nearby.INear;
import com.zenvarex.roadqu.nearby.impl.NearAdapter;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.GoogleAddrVO;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as the click listener for the title-bar and search buttons, and as the list's scroll
 * listener that drives paging.
 */
public class NearActivity extends BaseActivity implements OnClickListener, OnScrollListener {

	private static final String TAG = "NearActivity";
	/**
	 * Sent as "eachpage" on every request, and added to mStartpos each time another page is
	 * requested.
	 */
	private static final int PAGE_SIZE = 20;
	private EditText keyWord;
	private ImageButton btnBack;
	private Button btnSearch;
	private String key;
	private Button btnDevLocation;
	private Button btnAutoLocation;

	private INear mNear;
	private IBlog mBlog;
	private ListView mPointListView;
	/**
	 * Backs the adapter. A first-page fetch replaces it with the returned list, and CMD_SHOW_MORE
	 * appends extra pages to it.
	 */
	private ArrayList<AddressVO> addrLst = new ArrayList<AddressVO>();
	/**
	 * Holds only the latest extra page, until the handler merges it into addrLst.
	 */
	private ArrayList<AddressVO> mTempAddrLst = new ArrayList<AddressVO>();
	private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private LinearLayout loadingLayout;
	private ProgressBar progressBar;
	/**
	 * Index of the last visible row, written in onScroll and compared with the adapter count in
	 * onScrollStateChanged.
	 */
	private int mLastItem = 0;
	/**
	 * Offset of the next page: reset to 0 by a fresh nearby or search query, then advanced by
	 * PAGE_SIZE before each load-more.
	 */
	private int mStartpos = 0;
	private NearAdapter point_NearAdapter;
	private Context mContext;
	/**
	 * Static, so every instance of this activity shares it. It holds the total read from the first
	 * item, capped at 200.
	 */
	private static int point_mTotalCount = 0;
	private LinearLayout layoutProgress;
	// -------Handler---------------------//
	private static final int CMD_CLOSE_PROGRESS_BAR = 104;
	private static final int CMD_SHOW_PROGRESS_BAR = 106;
	private static final int CMD_RETURN_SUCCESS = 107;
	private static final int CMD_RETURN_FAIL = 108;
	public static final int HANDLER_SET_POI_ADDRESS = 109;
	private static final int CMD_GET_GOOGLE_DATA_FAIL = 110;
	private static final int CMD_NO_DATE = 111;
	private static final int CMD_SHOW_KAIKEN_WIN = 112;

	private static final int CMD_SHOW_LISTVIEW = 100;
	private static final int CMD_SHOW_MORE = 101;
	/**
	 * 0 means nearby mode and 1 means keyword search. onScrollStateChanged uses it to pick which
	 * load-more request to send.
	 */
	private int type = 0;
	private ProgressDialog progressDialog = null;
	private EditText addrTitle;
	private EditText addrDetail;
	private GoogleAddrVO addressVo = new GoogleAddrVO();
	/**
	 * Carries the chosen AddressVO back through setResult in refreshParentActivity.
	 */
	private Intent returnIntent= new Intent();

	private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

	/**
	 * Fallback text for the dialog's detail field when reverse geocoding has not filled addressVo
	 * yet.
	 */
	private String lastAddressName;
	private int getAddressCount=0;
	
	/**
	 * Runs on the main thread. Every view change requested from a worker thread arrives here as a
	 * message code.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CMD_SHOW_LISTVIEW:
				if (addrLst != null) {
					if (addrLst.size() != 0) {
						// The total comes from the count on the first element. For example, a
						// count of 350 becomes 200, so the footer stays only while the adapter has
						// fewer than 200 rows.
						point_mTotalCount = addrLst.get(0).getCount();
						if (point_mTotalCount > 200) {
							point_mTotalCount = 200;
						}
					}
					point_NearAdapter = new NearAdapter(mContext, addrLst, mPointListView);

					// The footer count check stops a second copy of the footer being added when a
					// new search rebuilds the adapter.
					if ((point_NearAdapter.getCount() < point_mTotalCount) && (mPointListView.getFooterViewsCount() < 1)) {
						mPointListView.addFooterView(loadingLayout);
					}
					mPointListView.setAdapter(point_NearAdapter);
				}
				break;
			case CMD_SHOW_MORE:
				if (mTempAddrLst != null) {
					// Merges the page, then refreshes the existing adapter. This depends on
					// CMD_SHOW_LISTVIEW having created point_NearAdapter first.
					addrLst.addAll(mTempAddrLst);
				}
				point_NearAdapter.notifyDataSetChanged();
				mHandler.removeMessages(CMD_SHOW_MORE);
				break;
			case CMD_SHOW_KAIKEN_WIN:
				buildNewAddressDialog(mContext);// 添加地址接口
				mHandler.removeMessages(CMD_SHOW_KAIKEN_WIN);
				break;
			case CMD_CLOSE_PROGRESS_BAR:
				layoutProgress.setVisibility(View.GONE);
				mHandler.removeMessages(CMD_CLOSE_PROGRESS_BAR);
				break;
			case CMD_SHOW_PROGRESS_BAR:
				layoutProgress.setVisibility(View.VISIBLE);
				mHandler.removeMessages(CMD_SHOW_PROGRESS_BAR);
				break;
			case CMD_RETURN_SUCCESS:
				showLongToast("操作成功！");
				break;
			case CMD_RETURN_FAIL:
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				showLongToast(msg.obj.toString());
				break;
			// Sent when the network check fails or a search request throws IOException. It hides
			// the progress bar, shows a toast and closes the screen.
			case 55:
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				showShortToast(getString(R.string.menuNetFail));
				mHandler.removeMessages(55);
				finish();
				break;
			case CMD_GET_GOOGLE_DATA_FAIL:
				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				showLongToast(getString(R.string.cantnot_get_google_add));
				mHandler.removeMessages(CMD_GET_GOOGLE_DATA_FAIL);
				break;
			case CMD_NO_DATE:
				// Rebinds the list to the current addrLst. After an empty first page, that is the
				// empty list just returned, so the old rows disappear.
				clearOldData();
				Tools.showLongToast(mContext, getString(R.string.near_no_data));
				mHandler.removeMessages(CMD_NO_DATE);
				break;
			}

		}
	};

	private final OnItemClickListener pointListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			// The footer row sits at position addrLst.size(), so the bounds check ignores taps on
			// it.
			if (addrLst != null) {
				if (pos < addrLst.size()) {
					AddressVO addr= addrLst.get(pos);
					
					Log.v(TAG, "addr.NAME"+addr.getName());
					returnIntent.putExtra("addr", addr);
					refreshParentActivity();
				}
			}

		}
	};
	
	/**
	 * Drops the paging footer and binds a fresh adapter over whatever addrLst holds now.
	 */
	private void clearOldData() {
		if(mPointListView.getFooterViewsCount()>0){
			mPointListView.removeFooterView(loadingLayout);
		}
		point_NearAdapter = new NearAdapter(mContext, addrLst, mPointListView);
		mPointListView.setAdapter(point_NearAdapter);
		point_NearAdapter.notifyDataSetChanged();
	}

	// ------------生命周期方法---------------------//
	@Override
	public void onCreate(Bundle b) {
		Log.d(TAG, " onCreate()");
		// Inflates near_main through the base class's custom-header variant of onCreate.
		super.onCreateWithCustomHeader(b, R.layout.near_main);
		mContext = this;
		// Keeps the soft keyboard closed when the screen opens, even though the keyword box is
		// present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		init();
	}

	// ---------------自定义方法---------------------------//

	private void init() {

		mContext = this;

		// Builds the footer in code: a spinner and a loading label, centred inside loadingLayout.
		// It is attached to the list only when more rows remain.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(this);
		layout.addView(progressBar, WClayoutParams);

		TextView textView = new TextView(this);
		textView.setText(getString(R.string.menuLoadingData));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		layout.addView(textView, FFlayoutParams);
		layout.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(this);
		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
		loadingLayout.setBackgroundResource(0);
		loadingLayout.addView(layout, WClayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		
		btnBack=(ImageButton)findViewById(R.id.title_bar_btn_left);
		btnBack.setOnClickListener(this);
		
		btnSearch = (Button) findViewById(R.id.near_searchBtn);
		btnSearch.setOnClickListener(this);
		keyWord = (EditText) findViewById(R.id.near_keyWord);
		btnDevLocation = (Button) findViewById(R.id.btn_dev_location);
		btnDevLocation.setOnClickListener(this);
		btnAutoLocation = (Button) findViewById(R.id.btn_auto_location);
		btnAutoLocation.setOnClickListener(this);

		mPointListView = (ListView) findViewById(R.id.near_pointLstView);
		mPointListView.setOnItemClickListener(pointListener);
		mPointListView.setOnScrollListener(this);

		mBlog = RoadQuManager.buildBlogImpl();
		mNear = RoadQuManager.buildNearImpl();
		
		//获取上次存储的地址信息
		if (getAddressVO().getLat()>0) {
		 SharedPreferences settings = getSharedPreferences("Roadqu", MODE_PRIVATE);  
			
		 lastAddressName = settings.getString("key_last_gps_name", "");
		}

		getNearPointList();

	}

	private void getNearPointList() {
		// Needs both a network connection and a location object. Otherwise message 55 closes the
		// screen.
		if (!Tools.isNetworkAvailable(this) || (getAddressVO() == null)) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		Log.d(TAG, "getNearPointList>>>>>>>>>>>>>>>>>>>>>>>");
		 mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
		// Restarts paging from the first row, because this request replaces the whole list.
		mStartpos = 0;
		HashMap<String, String> params = new HashMap<String, String>();
		String token = getToken();
		// With no token, no request is sent.
		if (token != null) {
			params.put("token", getToken());
			params.put("startpos", String.valueOf(mStartpos));
			params.put("lng", String.valueOf(getAddressVO().getLng()));
			params.put("lat", String.valueOf(getAddressVO().getLat()));
			params.put("eachpage", String.valueOf(PAGE_SIZE));

			Runnable r = new Runnable() {
				public void run() {
					try {
						mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);

						// Blocking call on the worker thread. addrLst is assigned here and read by
						// the handler after CMD_SHOW_LISTVIEW arrives.
						addrLst = mBlog.getAddressList(mHandler, "https://www.poi-service.example/api/mobile/location/poi", params);

						if (addrLst != null) {
							if (addrLst.size() > 0) {
								mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
							} else {//如果返回为空，则掉清空原来数据的方法
								mHandler.sendEmptyMessage(CMD_NO_DATE);
								return;
							}
						}

					} catch (IOException e) {
						Tools.printLog(Log.ERROR, TAG, TAG + "Near point:" + e.getMessage(), e);
					} catch (JSONException je) {
						Tools.printLog(Log.ERROR, TAG, TAG + "Near point:" + je.getMessage(), je);
					} finally {
						// Runs whether the request succeeds, returns nothing or throws, so the
						// progress bar is always hidden.
						mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					}

				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Fetches the page at mStartpos, which onScrollStateChanged has already advanced, around the
	 * same coordinates as the first page.
	 */
	private void loadMorePointList() {
		if (!Tools.isNetworkAvailable(this) || (getAddressVO() == null)) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		String token = getToken();
		if (token != null) {
			params.put("token", getToken());
			params.put("lng", String.valueOf(getAddressVO().getLng()));
			params.put("lat", String.valueOf(getAddressVO().getLat()));
			params.put("startpos", String.valueOf(mStartpos));
			params.put("eachpage", String.valueOf(PAGE_SIZE));

			Runnable r = new Runnable() {
				public void run() {
					// Empties the previous extra page before the request replaces the reference
					// with the new result.
					if (mTempAddrLst != null) {
						mTempAddrLst.clear();
					}
					try {
						mTempAddrLst = mBlog.getAddressList(mHandler, "https://www.poi-service.example/api/mobile/location/poi", params);
						if (mTempAddrLst != null) {
							// A non-empty page is appended by the handler. An empty one goes to
							// CMD_NO_DATE, which rebinds the adapter to addrLst.
							if (mTempAddrLst.size() > 0) 
							{
								mHandler.sendEmptyMessage(CMD_SHOW_MORE);
							}
							else {
								mHandler.sendEmptyMessage(CMD_NO_DATE);
								return;
							}
						}

					} catch (IOException e) {
						Tools.printLog(Log.ERROR, TAG, TAG + "loadMoreWeiboList:" + e.getMessage(), e);
					}

					catch (JSONException e) {
						Tools.printLog(Log.ERROR, TAG, TAG + "loadMoreWeiboList:" + e.getMessage(), e);
					}
				}
			};
			new Thread(r).start();
		}
	}

	private void hideInput() {
		// Hides the keyboard after a 100 ms delay, from the Timer's own thread instead of the main
		// thread.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}
		};
		timer.schedule(task, 100);

	}

	/**
	 * Back closes the screen. Auto-location refreshes the nearby list and starts reverse
	 * geocoding. The add button opens the new-address dialog. Search runs a keyword query.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_btn_left:
			finish();
			 break;
		case R.id.btn_auto_location://重新定位
			// Switches paging back to nearby mode, so later pages come from the location endpoint.
			type = 0;
			getNearPointList();
			
			getLocation();
			
			
			break;
		case R.id.btn_dev_location:// 添加地址
			mHandler.sendEmptyMessage(CMD_SHOW_KAIKEN_WIN);

			break;
		case R.id.near_searchBtn:// 搜索
			key = keyWord.getText().toString();
			// An empty keyword only shows a toast. type and the list stay unchanged.
			if ((key == null) || ("".equals(key))) {
				showShortToast(getString(R.string.near_search_Err));
			} else {
				// Set before search() so that scrolling afterwards pages through search results.
				type = 1;
				hideInput();
				search();
			}
			break;
		}
	}
	
	/**
	 * 获取地址
	 */
	private void getLocation(){
		getAddressCount++;
		// The same "latitude must be positive" rule as in init decides whether a position is
		// available.
		if (getAddressVO().getLat()>0) {
			// Creates the MKSearch once, bound to the shared map manager, and reuses it on later
			// taps.
			if (mMKSearch == null) {
				mMKSearch = new MKSearch();
				mMKSearch.init(RoadQuContext.mBMapMan, new MySearchListener());
			}
			// 设定当前位置为反向地理编码位置，
			mHandler.postDelayed(new ReverseGeocodeTask(), 1000);
		}else {
			Tools.showLongToast(mContext, "无法获取当前地址信息");
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event closes the screen. Held-key repeats and other keys go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// ----------实现OnScrollListener--------------------------------------//
	public void onScroll(final AbsListView view, final int firstItem, final int visibleItemCount, final int totalItemCount) {
		Log.d(TAG, "onScroll>>>>>>mLastItem" + mLastItem);
		// Example: firstItem 10 with 11 visible rows gives 20. With 20 data rows, the footer is
		// position 20, so the value equals the adapter count exactly when the footer is on screen.
		mLastItem = firstItem + visibleItemCount - 1;

		// Once the visible window reaches the capped total, no further page exists, so the footer
		// is taken off.
		if ((firstItem + visibleItemCount) >= (point_mTotalCount)) {
			mPointListView.removeFooterView(loadingLayout);
		}

	}

	public void onScrollStateChanged(final AbsListView view, final int state) {
		if (point_NearAdapter == null) {
			return;
		}
		// Loads more only when scrolling has stopped with the footer row as the last visible item.
		if ((mLastItem == (point_NearAdapter.getCount()))
				&& (state == OnScrollListener.SCROLL_STATE_IDLE)) {
			// The offset advances before the request, 0 to 20 to 40, so each request asks for the
			// next block of PAGE_SIZE rows.
			mStartpos = mStartpos + PAGE_SIZE;
			if (type == 0) {
				Log.d(TAG, "loadMorePointList>>>>>>>>>>>>>>>>>");
				loadMorePointList();
			} else {
				Log.d(TAG, "loadMoreSearchPointList>>>>>>>>>>>>>>>>>");
				loadMoreSearchPointList();
			}

		}

	}

	/**
	 * Keyword search: same network and location checks as the nearby list. It sends the
	 * URL-encoded name with cityid "0" instead of coordinates.
	 */
	private void search() {
		if (!Tools.isNetworkAvailable(this) || (getAddressVO() == null)) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		mStartpos = 0;
		HashMap<String, String> params = new HashMap<String, String>();
		String token = getToken();
		if (token != null) {
			params.put("token", getToken());
			params.put("startpos", String.valueOf(mStartpos));
			// The single-argument URLEncoder.encode uses the platform default charset.
			params.put("name", URLEncoder.encode(key));
			params.put("cityid", "0");
			params.put("eachpage", String.valueOf(PAGE_SIZE));

			mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
			Runnable r = new Runnable() {
				public void run() {
					// One Message whose "what" is chosen by outcome: list shown, no data, or 55 on
					// IOException.
					Message msg = new Message();
					try {
						addrLst = mBlog.getAddressList(mHandler, "https://www.poi-service.example/api/mobile/location/searchpoi", params);

						if ((addrLst != null) && (addrLst.size() > 0)) {
							msg.what = CMD_SHOW_LISTVIEW;
						} else {
							msg.what = CMD_NO_DATE;
						}
						mHandler.sendMessage(msg);
					} catch (IOException e) {
						msg.what = 55;
						mHandler.sendMessage(msg);
						Tools.printLog(Log.ERROR, TAG, TAG + "Near point:" + e.getMessage(), e);
					} catch (JSONException je) {
						Tools.printLog(Log.ERROR, TAG, TAG + "Near point:" + je.getMessage(), je);
					}

					// Reached after success, IOException or JSONException, so the progress bar is
					// hidden in each case.
					mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Next page of the current keyword. An empty page posts nothing, so the list is left as it is.
	 */
	private void loadMoreSearchPointList() {
		if (!Tools.isNetworkAvailable(this) || (getAddressVO() == null)) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		String token = getToken();
		if (token != null) {
			params.put("token", getToken());
			params.put("name", URLEncoder.encode(key));
			params.put("cityid", "0");
			params.put("startpos", String.valueOf(mStartpos));
			params.put("eachpage", String.valueOf(PAGE_SIZE));

			Runnable r = new Runnable() {
				public void run() {
					if (mTempAddrLst != null) {
						mTempAddrLst.clear();
					}
					try {
						mTempAddrLst = mBlog.getAddressList(mHandler, "https://www.poi-service.example/api/mobile/location/searchpoi", params);
						if ((mTempAddrLst != null) && (mTempAddrLst.size() > 0)) {
							mHandler.sendEmptyMessage(CMD_SHOW_MORE);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			new Thread(r).start();
		}
	}

	// ----------生命周期方法-------------//
	@Override
	public void onResume() {
		super.onResume();
		showNotify("NearActivity");
		Log.d(TAG, " onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, " onPause()");
	}

	@Override 
	public void onStop() {
		super.onStop();
		Log.d(TAG, " onStop()");
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, " onDestroy()");
	}

	/**
	 * Dialog for naming a new address. Its detail field is prefilled with the reverse-geocoded
	 * address, or with the cached name from preferences when that is null or empty.
	 */
	private void buildNewAddressDialog(final Context context) {
		Log.d(TAG, "buildNewAddressDialog>>>>>>>>>>>>>>>>>>>>>>>>");
		final View entryView = LayoutInflater.from(this).inflate(
				R.layout.create_address, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		addrTitle = (EditText) entryView.findViewById(R.id.create_AddrTitle);
		addrDetail = (EditText) entryView.findViewById(R.id.create_AddrDetail);
		String addressName=addressVo.getAddress();
		if (CString.isNullOrEmpty(addressName)) {
			addressName=lastAddressName;
		}
		addrDetail.setText(addressName);

		builder.setTitle(R.string.createNewAddr);
		builder.setView(entryView);
		builder.setPositiveButton(R.string.createNewAddr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// isShow becomes true only when a title was entered and the create request
						// was started.
						boolean isShow = false;
						createTitle = addrTitle.getText().toString();
						createDetail = addrDetail.getText().toString();
						if ((createTitle == null) || "".equals(createTitle)) {
							showLongToast(getString(R.string.createNewAddr_inputErr));
						} else {
							isShow = true;
							sendCreateAddressCMD();
						}
						try {
							// Reflects on the mShowing field of the dialog's superclass. Any
							// failure is caught and ignored, leaving the dialog's default button
							// behaviour.
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// mShowing为false时点击按钮后对话框不会关闭
							field.set(dialog, isShow);
						} catch (Exception e) {
						}

					}
				});

		builder.setNegativeButton(R.string.menuTitleBack,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// Marks the dialog as showing, so the cancel button closes it as
							// normal.
							field.set(dialog, true);
						} catch (Exception e) {
						}
					}
				});
		Dialog d1 = builder.create();
		// Shows the dialog with a system-alert window type.
		d1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d1.show();
	}

	/**
	 * Sends a new address with city, sub-city, title, detail and current coordinates, on a worker
	 * thread.
	 */
	private void sendCreateAddressCMD() {
		if (!Tools.isNetworkAvailable(this) ) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		// Modal progress dialog shown on the main thread. The worker thread dismisses it at the
		// end, whether or not a token existed.
		progressDialog = ProgressDialog.show(mContext,
				getResources().getString(R.string.progress_Dialog_title),
				getResources().getString(R.string.progress_Dialog_favorite_msg),
				true);
		new Thread() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				String token = getToken();
				if (token != null) {
					params.put("token", getToken());
					params.put("city",URLEncoder.encode(addressVo.getCity()));
					params.put("subcity",  URLEncoder.encode(addressVo.getSubCity()));
					params.put("name", URLEncoder.encode(createTitle));
					params.put("address", URLEncoder.encode(createDetail));
					params.put("lng", String.valueOf(getAddressVO().getLng()));
					params.put("lat", String.valueOf(getAddressVO().getLat()));

					String status;
					try {
						status = mNear.sendFavoriteCMD(mHandler, "https://www.poi-service.example/api/mobile/area/explore", params);
						Message msg = new Message();
						// Only the exact string "true" counts as success. Any other string becomes
						// the toast text through CMD_RETURN_FAIL.
						if (status.equals("true")) {
							msg.what = CMD_RETURN_SUCCESS;
							mHandler.sendMessage(msg);
						} else {
							msg.obj = status;
							msg.what = CMD_RETURN_FAIL;
							mHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				progressDialog.dismiss();
			}
		}.start();
	}
	
	public void refreshParentActivity() {
	        // Passes ACTIVITY_REQUEST_CODE_NEARMAIN as the result code and returns returnIntent
	        // with the picked address.
	        setResult(ACTIVITY_REQUEST_CODE_NEARMAIN, returnIntent);
			finish();
	}
	
	//-----------------
	private MKSearch mMKSearch;
	
	/**
	 * Posted with a delay from getLocation. It needs mMKSearch to be created before it runs.
	 */
	class ReverseGeocodeTask implements Runnable {

		public void run() {
			// Degrees are scaled to integer millionths for GeoPoint. For example, 39.915 becomes
			// 39915000, and the cast cuts off any remaining fraction.
			GeoPoint geoPoint = new GeoPoint((int) (getAddressVO().getLat() * 1E6),
					(int) (getAddressVO().getLng() * 1E6));
			mMKSearch.reverseGeocode(geoPoint);
		}

	}
	
	/**
	 * Only the reverse-geocode callback does work. The route and POI callbacks exist to satisfy
	 * MKSearchListener.
	 */
	public class MySearchListener implements MKSearchListener {

		/*
		 * 反地理编码方法的回调函数
		 */
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			// A null result leaves addressVo and the stored preferences as they were.
			if (result != null) {	
				Log.d(TAG, "onGetAddrResult>>>>>>>>>>>>>>>>>>>>>>>>>>");
				addressVo.setAddress(result.strAddr);
				addressVo.setCity(result.addressComponents.city);
				
				//将信息存储到本地
				SharedPreferences settings = getSharedPreferences("Roadqu", MODE_PRIVATE); 
				SharedPreferences.Editor editor = settings.edit();  
				// Caches coordinates and address name under keys in the "Roadqu" file. init reads
				// key_last_gps_name back as the dialog fallback.
				editor.putString("key_last_gps_lat", String.valueOf(getAddressVO().getLat()));
				editor.putString("key_last_gps_lng", String.valueOf(getAddressVO().getLng()));
				editor.putString("key_last_gps_name",String.valueOf(result.strAddr));
				
				// commit writes the preferences synchronously on the callback's thread.
				editor.commit();		
			}
		}

		/**
		 * POI results are not requested here, so this callback does nothing.
		 */
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {

		}

		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

		}

		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {

		}

		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {

		}
	}
}
