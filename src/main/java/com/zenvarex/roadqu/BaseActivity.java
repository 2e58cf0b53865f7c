package com.zenvarex.roadqu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.zenvarex.roadqu.core.GeoCurrentLocation;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.UnreadVo;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.HashMap;

/**
 * 所有页面的基类：自定义标题的布局、底部导航栏、未读提示、当前位置和登录信息。
 */
public class BaseActivity extends Activity {

	private static final String UNREAD_URL = "https://www.travelhub.example/api/mobile/account/unread";
	private static final String NOTIFY_CHANNEL = "unread";
	private static final int NOTIFY_ID = 1;

	// 底部导航栏
	protected LinearLayout layoutFooter;
	protected View btn_home_me, btn_home_near, btn_home_camera, btn_home_mention, btn_home_more;

	// 新建地标的名称和详细地址
	protected String createTitle, createDetail;

	private final Handler mNotifyHandler = new Handler();
	private GeoCurrentLocation mGeo;

	/**
	 * 当前位置写入RoadApplication的AddressVO
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			AddressVO vo = new AddressVO();
			vo.setLat(location.getLatitude());
			vo.setLng(location.getLongitude());
			((RoadApplication) getApplication()).setAddressVO(vo);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	protected void onCreateWithCustomHeader(Bundle savedInstanceState, int layoutResId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		initFooter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (RoadQuContext.mBMapMan == null) {
			RoadQuContext.mBMapMan = new BMapManager(getApplication());
			RoadQuContext.mBMapMan.init(RoadQuContext.KEY_BAIDU, new MKGeneralListener() {
				public void onGetNetworkState(int iError) {
				}

				public void onGetPermissionState(int iError) {
				}
			});
			RoadQuContext.mBMapMan.start();
		}
		mGeo = new GeoCurrentLocation(this);
		Location location = mGeo.getCurrentLocation(mLocationListener);
		if (location != null) {
			mLocationListener.onLocationChanged(location);
		}
	}

	@Override
	protected void onPause() {
		mGeo.getCurrentLocationManager().removeUpdates(mLocationListener);
		super.onPause();
	}

	protected void initFooter() {
		layoutFooter = (LinearLayout) findViewById(R.id.layoutFooter);
		if (layoutFooter != null) {
			btn_home_me = findViewById(R.id.main_tab_me);
			btn_home_near = findViewById(R.id.main_tab_near);
			btn_home_camera = findViewById(R.id.main_tab_camera);
			btn_home_mention = findViewById(R.id.main_tab_mention);
			btn_home_more = findViewById(R.id.main_tab_more);
		}
	}

	/**
	 * 标出所选的底部按钮，其他id不处理
	 */
	protected void setTailButtonClickStyle(int viewId) {
		View[] tabs = { btn_home_me, btn_home_near, btn_home_camera, btn_home_mention, btn_home_more };
		boolean isTab = false;
		for (View tab : tabs) {
			isTab |= tab != null && tab.getId() == viewId;
		}
		if (!isTab) {
			return;
		}
		for (View tab : tabs) {
			tab.setBackgroundResource(tab.getId() == viewId ? R.drawable.btn_tail_click_focus : 0);
		}
	}

	/**
	 * 取未读数，显示在底部导航栏和状态栏
	 */
	public void showNotify(final String callerTag) {
		if (getToken() == null) {
			return;
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getToken());
		final IBlog blog = RoadQuManager.buildBlogImpl();
		new Thread() {
			@Override
			public void run() {
				try {
					final UnreadVo vo = blog.getUnread(mNotifyHandler, UNREAD_URL, params);
					if (vo != null) {
						mNotifyHandler.post(new Runnable() {
							public void run() {
								RoadQuContext.unreadVo = vo;
								displayUnread();
								notifyUnread(vo);
							}
						});
					}
				} catch (Exception e) {
					Tools.printLog(Log.ERROR, callerTag, "showNotify", e);
				}
			}
		}.start();
	}

	private void notifyUnread(UnreadVo vo) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int mentions = vo.getMentions() + vo.getComments();
		int messages = vo.getMessages();
		if (mentions + messages == 0) {
			manager.cancel(NOTIFY_ID);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, NOTIFY_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent it = new Intent(this, MentionBlogActivity.class);
		builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
				.setContentText(mentions + "条新提及，" + messages + "条新私信").setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 底部导航栏上的未读数，为0时不显示
	 */
	protected void displayUnread() {
		UnreadVo vo = RoadQuContext.unreadVo;
		if (vo != null) {
			showUnread(R.id.unread_attentions, vo.getNewfuns());
			showUnread(R.id.unread_mentions, vo.getMentions() + vo.getComments());
			showUnread(R.id.unread_messages, vo.getMessages());
		}
	}

	private void showUnread(int id, int count) {
		TextView badge = (TextView) findViewById(id);
		if (badge != null) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	protected void clearUnreadMentions() {
		if (RoadQuContext.unreadVo != null) {
			RoadQuContext.unreadVo.setMentions(0);
			RoadQuContext.unreadVo.setComments(0);
			displayUnread();
		}
	}

	protected void clearUnreadMessages() {
		if (RoadQuContext.unreadVo != null) {
			RoadQuContext.unreadVo.setMessages(0);
			displayUnread();
		}
	}

	public void startAnim() {
		int[] anim = Tools.getAnimType();
		overridePendingTransition(anim[0], anim[1]);
	}

	public void showShortToast(String message) {
		Tools.showShortToast(this, message);
	}

	public void showLongToast(String message) {
		Tools.showLongToast(this, message);
	}

	public String getToken() {
		return ((RoadApplication) getApplication()).getToken();
	}

	public void setToken(String token) {
		((RoadApplication) getApplication()).setToken(token);
	}

	public UserVO getUserVO() {
		return ((RoadApplication) getApplication()).getUserVo();
	}

	public void setUserVO(UserVO vo) {
		((RoadApplication) getApplication()).setUserVo(vo);
	}

	public AddressVO getAddressVO() {
		return ((RoadApplication) getApplication()).getAddressVO();
	}
}
