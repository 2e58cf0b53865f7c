/*
 * Shows one user's profile, picked by nickname or by id from static fields in RoadQuContext that
 * the opening screen fills before starting this activity. A worker thread fetches the user through
 * userImpl, stores it in userVO and posts what-codes to mHandler. mHandler then draws the profile,
 * sets the follow button's label and opens or closes the progress dialog on the main thread. The
 * follow button toggles the relationship the same way: a worker thread makes the request and posts
 * the result code back. Footer buttons and the counter rows move to other screens, handing over
 * the viewed user through RoadQuContext.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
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
import com.zenvarex.roadqu.user.impl.UserImpl;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.net.URLEncoder;
import java.util.HashMap;

public class UserPofileActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "MyPofileActivity";
	
	/**
	 * What-codes for mHandler; after handling a code, handleMessage removes any copies of that
	 * code still queued, so repeats pending at that moment are dropped.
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
	 * Static, so one instance is shared by every UserPofileActivity.
	 */
	private  static UserImpl userImpl = new UserImpl();
	private  static String fromWhere = "";
	
	private ImageView profile_sex;
	private ImageView profile_head;
	private TextView profileName;
	private TextView tingzong,shouting,tushuo,dipan;
	private LinearLayout tingzong_layout,shouting_layout,tushuo_layout;
	private Button btnEditor,btnAttention;
	
	private LazyImageLoader mAsyncImageLoader = null;

	private ProgressDialog mDialog;
	/**
	 * Written by worker threads and read on the main thread; click handlers check only for null,
	 * so it can be non-null while its uid is null after an empty lookup.
	 */
	private UserVO userVO = null;
	private  ImageView btnBack,btnPublicBlog;
	private String uId = "";
	private String  nickname = "";
	
	/**
	 * Builds a new dialog on each call and keeps only the latest one in mDialog.
	 */
	private void showProgressDialog() {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loadMoreDataHint));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		mDialog.show();
	}
	
	/**
	 * The null check lets a close arrive with no dialog open without error; getUserInfo posts a
	 * close even after an exception.
	 */
	private void closeProgressDialog() {
		if (mDialog != null) {
			mDialog.cancel();
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Made during field initialisation on the main thread, so the no-argument Handler binds to the
	 * main Looper; every view change runs here, and worker threads only post codes.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KEY_SHOWPROGRESSDIALOG: 
				showProgressDialog();
				removeMessages(KEY_SHOWPROGRESSDIALOG);
				break;
			case KEY_CLOSEPROGRESSDIALOG: 
				closeProgressDialog();
				removeMessages(KEY_CLOSEPROGRESSDIALOG);
				break;
			case KEY_SHOWPOFILE: 
				showUserPofile();
				removeMessages(KEY_SHOWPOFILE);
				break;
			case KEY_USER_EMPTY: 
				showMessage(R.string.menuUserEmpty);
			
				removeMessages(KEY_USER_EMPTY);
				break;
			// Ends the activity, so a failed network check or request in the follow buttons closes
			// the profile too.
			case CMD_CONNECT_FAIL:
				showMessage(R.string.menuNetFail);
				removeMessages(CMD_CONNECT_FAIL);
				finish();
				break;
			case KEY_ACTION_SUCCESS:
				showMessage(R.string.menuOperaSuc);
				removeMessages(KEY_ACTION_SUCCESS);
				break;
			// msg.obj carries the server's result text; String.valueOf turns a null obj into
			// "null" rather than throwing.
			case KEY_ACTION_FAIL:
				showResultMessage(String.valueOf(msg.obj));
				removeMessages(KEY_ACTION_FAIL);
				break;
			case KEY_UPDATE_ATTENTION_BUTTON:
				updateAttentionButton();
				removeMessages(KEY_UPDATE_ATTENTION_BUTTON);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume>>>>>>>>>>>>");
		super.onResume();
		showNotify("UserPofileActivity");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init looks up views, so the custom layout must be set before it runs.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.my_profile);
		init();
	}
	
	/**
	 * Reads the target user and entry point from RoadQuContext; they must be set before this
	 * activity starts, because only onCreate reads them.
	 */
	private void init() {
		uId = RoadQuContext.userPofileUid;
		fromWhere = RoadQuContext.userPofileFrom;
		nickname = RoadQuContext.userPofileNickName;
		btnEditor = (Button) findViewById(R.id.btn_editor);
		btnAttention= (Button) findViewById(R.id.btn_attention);
		profile_head = (ImageView) findViewById(R.id.profile_head);
		profileName = (TextView) findViewById(R.id.profile_name);
		profile_sex =(ImageView) findViewById(R.id.profile_sex); 
		tingzong_layout =( LinearLayout) findViewById(R.id.tingzong_layout); 
		shouting_layout =( LinearLayout) findViewById(R.id.shouting_layout); 
		tushuo_layout =( LinearLayout) findViewById(R.id.tushuo_layout); 
		tingzong = (TextView)findViewById(R.id.tingzong);
		shouting = (TextView)findViewById(R.id.shouting);
		tushuo = (TextView)findViewById(R.id.tushuo);
		dipan = (TextView)findViewById(R.id.dipan);
		
		btnBack =(ImageView) findViewById(R.id.btn_back);
		btnPublicBlog =(ImageView) findViewById(R.id.btn_PublicBlog);
		btnEditor.setOnClickListener(this);
		btnAttention.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnPublicBlog.setOnClickListener(this);
		// The fetch is asynchronous and showUserPofile runs only from the message queue after init
		// returns, so the image loader created below exists by the time it is used.
		getUserInfo();
		// "more" means the user's own profile, which is edited, not followed; showUserPofile may
		// later switch to this layout anyway when the nicknames match.
		if(fromWhere.equals("more")){
			btnEditor.setVisibility(View.VISIBLE);
			btnAttention.setVisibility(View.GONE);
		}else{
			btnEditor.setVisibility(View.GONE);
			btnAttention.setVisibility(View.VISIBLE);
			btnPublicBlog.setVisibility(View.VISIBLE);
		}
		mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
	}
	/**
	 * Runs only after a fetch that returned a uid or after a successful toggle, so userVO is set
	 * by then.
	 */
	private void updateAttentionButton() {
		if(userVO.isIssubscribled()){
			btnAttention.setText(R.string.proFile_cancel_listen);
		}else{
			btnAttention.setText(R.string.proFile_listen);
		}
	}
	private void showMessage(int id){
		Tools.showShortToast(this,
				getString(id));
	}
	private void showResultMessage(String msg){
		Tools.showShortToast(this,msg);
	}
	private void showUserPofile() {
		if (userVO != null) {
			loadSyncImage(profile_head, userVO.getAvatar());
			profile_sex.setVisibility(View.VISIBLE);
			// Sex code 1 shows the girl icon, 2 the boy icon; any other value hides the icon.
			if(userVO.getSex() == 1){
				profile_sex.setImageResource(R.drawable.girl);
			}else if(userVO.getSex() == 2){
				profile_sex.setImageResource(R.drawable.boy);
			}else{
				profile_sex.setVisibility(View.GONE);
			}
			// Compares the signed-in user's nickname with the profile's; on a match the editor is
			// shown whatever fromWhere said.
			if(getUserVO().getNickname().equals(userVO.getNickname())){
				btnEditor.setVisibility(View.VISIBLE);
				btnAttention.setVisibility(View.GONE);
				btnPublicBlog.setVisibility(View.GONE);
			}
			profileName.setText(userVO.getNickname());
			// The counters and their row listeners are set only for a user with a uid, so the rows
			// stay inert until a real profile has been drawn.
			if(userVO.getUid() != null){
				tingzong.setText(String.valueOf(userVO.getFuns()));
				shouting.setText(String.valueOf(userVO.getSubscribes()));
				tushuo.setText(String.valueOf(userVO.getBlog()));
				dipan.setText(String.valueOf(userVO.getOwnerPois()));
				tingzong_layout.setOnClickListener(this);
				shouting_layout.setOnClickListener(this);
				tushuo_layout.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Without a network this posts CMD_CONNECT_FAIL, which closes the screen; with a null token
	 * nothing is sent and no dialog appears.
	 */
	private void getUserInfo() {
		if (Tools.isNetworkAvailable(this)) {
			Log.d(TAG,"getUserInfo>>>>>>>>>>>>>>>"+nickname);
			if (getToken() != null) {
				mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
				final HashMap<String,String> params = new HashMap<String,String>();
				params.put("token", getToken());
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						try {
							// A non-empty nickname wins over the id: with nickname "abc" the
							// request carries token and nickname; with "" or null it carries token
							// and id. The one-argument URLEncoder.encode uses the platform default
							// charset.
							if(nickname != null && !nickname.equals("")){
								params.put("nickname", URLEncoder.encode(nickname));
								 userVO = userImpl.getUserInfoByNickName(mHandler,params);
							}else{
								params.put("id", uId);
								 userVO = userImpl.getUserInfoById(mHandler,params);
							}
							
							// The else-if is the exact opposite of this test, so one of the two
							// branches always runs; the profile message is queued before the
							// button update and is handled first.
							if(userVO == null || userVO.getUid() == null){
								mHandler.sendEmptyMessage(KEY_USER_EMPTY);
							}else if(userVO != null && userVO.getUid() != null){
								mHandler.sendEmptyMessage(KEY_SHOWPOFILE);
								mHandler.sendEmptyMessage(KEY_UPDATE_ATTENTION_BUTTON);
							}
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Outside the try, so the dialog is closed on success, on an empty result
						// and on an exception.
						mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
					}
				};
				new Thread(r).start();
			}
		}else{
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}
	/**
	 * Tags the view with its URL so the callback can find it again; findViewWithTag checks the
	 * view itself, so if the tag was changed for another URL before loading ends, the late
	 * drawable is dropped.
	 */
	private void loadSyncImage(final ImageView whichImage, final String photoUrl) {
		//设置默认图片
		whichImage.setTag(photoUrl);    
		whichImage.setImageResource(R.drawable.loading);  
		// Returns a cached drawable at once, or null while the load goes on and the callback fires
		// later.
		Drawable cachedImage = mAsyncImageLoader.loadDrawable(photoUrl,new LazyImageLoader.LazyImageCallback() {  
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
				//通过当前提供的url地址找到ImageView  
				ImageView imageViewByTag = (ImageView) whichImage.findViewWithTag(photoUrl);  
				if (imageViewByTag != null && imageDrawable != null) {  
					imageViewByTag.setImageDrawable(imageDrawable);  
				}  
			}  
		});  
		//如果是第一次缓存过或者不是第一次从缓存获得Drawable  
		if (cachedImage == null) {  
			whichImage.setImageResource(R.drawable.loading);  
		} else {  
			whichImage.setImageDrawable(cachedImage);  
		}
	}
	
	//插入底端菜单栏
	@Override
	protected void initFooter() {
		// displayUnread and the listeners need the footer views that super.initFooter sets up;
		// listeners are added only when that footer exists.
		super.initFooter();
		displayUnread();
		if(layoutFooter != null){
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);
		}
	}
	/**
	 * Called only from onClick after userVO is checked for null; a null uid is put into the touid
	 * parameter as is.
	 */
	private void attentionUser() {
		if (Tools.isNetworkAvailable(this)) {
			if (getToken() != null) {
				final HashMap<String,String> params = new HashMap<String,String>();
				params.put("token", getToken());
				params.put("touid",userVO.getUid());
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						try {
							mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
							String result = userImpl.setAttentionUser(mHandler,params);
							mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
							// A result of "true", in any letter case, is success; any other text
							// is shown to the user as a toast. A null result throws here and takes
							// the catch path, which also closes the screen.
							if(result.equalsIgnoreCase("true")){
								// The flag is set on the worker thread before the button update is
								// queued, so updateAttentionButton reads the new state.
								userVO.setIssubscribled(true);
								mHandler.sendEmptyMessage(KEY_ACTION_SUCCESS);
								mHandler.sendEmptyMessage(KEY_UPDATE_ATTENTION_BUTTON);
							}else{
								Message msg = new Message();
								msg.obj = result;
								msg.what = KEY_ACTION_FAIL;
								mHandler.sendMessage(msg);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
							mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
						}
					}
				};
				new Thread(r).start();
			}
		}else{
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}
	/**
	 * Mirrors attentionUser with the cancel request; on success it clears the subscribed flag
	 * instead of setting it.
	 */
	private void cancelAttentionUser() {
		if (Tools.isNetworkAvailable(this)) {
			if (getToken() != null) {
				final HashMap<String,String> params = new HashMap<String,String>();
				params.put("token", getToken());
				params.put("touid",userVO.getUid());
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						try {
							mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
							String result = userImpl.cancelAttentionUser(mHandler,params);
							mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
							if(result.equalsIgnoreCase("true")){
								userVO.setIssubscribled(false);
								mHandler.sendEmptyMessage(KEY_ACTION_SUCCESS);
								mHandler.sendEmptyMessage(KEY_UPDATE_ATTENTION_BUTTON);
							}else{
								Message msg = new Message();
								msg.obj = result;
								msg.what = KEY_ACTION_FAIL;
								mHandler.sendMessage(msg);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
							mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
						}
					}
				};
				new Thread(r).start();
			}
		}else{
			mHandler.sendEmptyMessage(CMD_CONNECT_FAIL);
		}
	}
	@Override
	public void onClick(View v) {
		// Runs for every click, including the profile's own buttons, before the id is dispatched.
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Footer targets for me, near, camera and more finish this screen; mention, the counter
		// rows, post, and follow keep it on the back stack.
		case R.id.main_tab_me:
			it.setClass(this, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			finish();
			break;
		case R.id.main_tab_near:
			it.setClass(this, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			finish();
			break;
		case R.id.main_tab_camera:
			it.setClass(this, PostWeiboActivity.class);
			// Clears leftover post state first, so the "image" source does not carry a nickname
			// set earlier by the "userPofile" case.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			startActivity(it);
			startAnim();
			finish();
			break;
		case R.id.main_tab_mention:
			it.setClass(this, MentionBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_more:
			it.setClass(this, MoreMenuActivity.class);
			startActivity(it);
			startAnim();
			finish();
			break;
		case R.id.tushuo_layout:
			if(userVO != null){
				RoadQuContext.otherUId = userVO.getUid();
				RoadQuContext.otherUNickName = userVO.getNickname();
				it.setClass(this, UserBlogActivity.class);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.btn_PublicBlog:
			if(userVO != null){
				it.setClass(this, PostWeiboActivity.class);
				PostIinfoVO.clearAll();
				PostIinfoVO.setFrom("userPofile");
				PostIinfoVO.setNickname(userVO.getNickname());
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.btn_editor:
			if(userVO != null){
				it.setClass(this, UserPofileUpdateActivity.class);
				startActivity(it);
				startAnim();
				finish();
			}
			break;
		case R.id.btn_attention:
			if(userVO != null){
				// Chooses the request from the locally stored flag, which only a successful
				// response changes.
				if(userVO.isIssubscribled()){
					cancelAttentionUser();
				}else {
					attentionUser();
				}
			}
			break;
		case R.id.tingzong_layout:
			if(userVO != null){
				// Fans (tingzong) and subscriptions (shouting) open the same list activity; the
				// value written to userPofileFrom tells it which list to show.
				RoadQuContext.userPofileFrom = "tingzong";
				RoadQuContext.otherUNickName = userVO.getNickname();
				RoadQuContext.otherUId = userVO.getUid();
				it.setClass(this, UserListenerAndListenActivity.class);
				startActivity(it);
				startAnim();
			}
			break;
		case R.id.shouting_layout:
			if(userVO != null){
				RoadQuContext.userPofileFrom = "shouting";
				RoadQuContext.otherUNickName = userVO.getNickname();
				RoadQuContext.otherUId = userVO.getUid();
				it.setClass(this, UserListenerAndListenActivity.class);
				startActivity(it);
				startAnim();
			}
			break;
		default:
			break;
		}
	}
}
