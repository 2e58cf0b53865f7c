/*
 * Shows a paged list of the users another user follows, or of that user's followers, and lets the
 * viewer follow or unfollow each one. init reads the target user from RoadQuContext and starts the
 * first page request. Later pages load when the list comes to rest with its loading footer in
 * view. Every request runs on a new thread and reports back through mHandler's message codes, so
 * all view changes happen on the main thread. mStartpos, mListSource, mTempListSource and mAdapter
 * are shared between those worker threads and the handler.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.UserlistenerAndListenAdapter;
import com.zenvarex.roadqu.user.impl.UserImpl;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Lists the users one user follows or is followed by
 */
public class UserListenerAndListenActivity extends BaseActivity implements
        View.OnClickListener, AbsListView.OnScrollListener {
    
    /**
     * Handler message codes follow. The KEY_ codes drive the follow/unfollow dialog and its
     * toasts; the CMD_ codes drive list loading.
     */
    private static final String TAG = "OtherBlogActivity";              // TAG, Log information
    private static final int KEY_SHOWPROGRESSDIALOG = 0;            // show progress dialog
    private static final int KEY_CLOSEPROGRESSDIALOG = 1;           // Close progress dialog
    private static final int KEY_ACTION_SUCCESS=5;//发表动作成功
    private static final int KEY_ACTION_FAIL=6;//发表动作失败
    private static final int CMD_SHOW_PROGRESS_BAR = 103;           // show progress bar
    private static final int CMD_CLOSE_PROGRESS_BAR = 104;          // close progress bar
    private static final int CMD_SHOW_LISTVIEW = 100;               // show list view
    private static final int CMD_SHOW_MORE = 101;                   // show more info
    private static final int CMD_SHOW_NO_DATA = 105;					// no data
    private static final int CMD_NO_MORE = 106;                     // load more brought no page
    private static final int CMD_NET_FAIL = 55;                     // network fail

    /**
     * mStartpos advances by this step, and each request asks for this many rows.
     */
    private static final int PAGE_SIZE = 20;                        // The number of response data in a page
    /**
     * This is static, so every instance shares it. CMD_SHOW_LISTVIEW sets it from the first user's
     * getCount(), and it decides whether the loading footer is shown or removed.
     */
    private static int mTotalCount = 0;                             // The total number of data

    /**
     * This one static instance sends the follow and unfollow requests for every instance of the
     * activity.
     */
    private static UserImpl userImpl = new UserImpl();           //userImpl单例对象
    private ImageButton btnBack;                                    // TitleButton - Return button
    private ImageButton publicBlog;                                 // Titlebutton - PublicBlog tweet
    /**
     * This is the full-screen progress view, shown while the first page loads.
     */
    private LinearLayout layoutProgress;                            // Loading View 
    /**
     * This is the list footer built in init: a spinner and a "loading" text. Seeing it at the end
     * of the list is what triggers the next page.
     */
    private LinearLayout loadingLayout;                             // Loading View  - LinaLayout
    private ListView mListView;                                     // Tweet list data
    private IBlog mBlog;                                            // Category of dispensing mechanism
    private ProgressBar progressBar;                                // ProgressBar
    private ProgressDialog mDialog;                                 // Progress Dialog
    /**
     * This holds the adapter position of the last visible row, computed in onScroll and compared
     * in onScrollStateChanged.
     */
    private int mLastItem = 0;                                      // the last data for list record
    /**
     * This is the offset sent as "startpos". It is reset to 0 by the first-page loaders, raised by
     * PAGE_SIZE before each next-page request, and lowered again on CMD_NO_MORE.
     */
    private int mStartpos = 0;										// get data from the starting position
    private String otherUId;                                        // Others uid
    private String from;                                            // from what
    private TextView titleText;                                     // titleText
    private String otherUNickName;                                  // Others Nickname
    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    /**
     * This is the adapter's data. A worker thread replaces it with the first page, and
     * CMD_SHOW_MORE appends later pages to it.
     */
    private ArrayList<UserVO> mListSource = new ArrayList<UserVO>();
    /**
     * This holds only the most recently fetched next page. It is filled on a worker thread and
     * copied into mListSource by CMD_SHOW_MORE.
     */
    private ArrayList<UserVO> mTempListSource = new ArrayList<UserVO>();
    private UserlistenerAndListenAdapter mAdapter = null;
    

    /**
     * show ProgressDialog
     */
    private void showProgressDialog(){
        // Each call builds a new dialog and overwrites the reference, so closeProgressDialog only
        // dismisses the latest one.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.menuPostData));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.show();
    }
    
    /**
     * close ProgressDialog.
     */
    private void closeProgressDialog(){
        // This does nothing when no dialog is open. Nulling the field makes a repeated
        // KEY_CLOSEPROGRESSDIALOG a no-op.
        if (null != mDialog) {
            mDialog.cancel();
            mDialog.dismiss();
            mDialog = null;
        }
    }
    
    /**
     * show result message
     * @param incoming parameters
     */
    private void showMessage(int id){
    	Tools.showShortToast(this, getString(id));
    }
    
    /**
     * show result message
     * @param incoming parameters
     */
    private void showResultMessage(String msg){
    	Tools.showShortToast(this, msg);
    }
   
   /**
    * Focus on a user
    */
    private void attentionUser(final int uid){
    	// With no network, it goes straight to CMD_NET_FAIL, which shows a toast and finishes the
    	// activity. A missing token returns silently with no request and no message.
    	if(Tools.isNetworkAvailable(this)){
    		final HashMap<String, String> params = new HashMap<String, String>();
    		if (null==getToken()) {
    			return;
			}
    		params.put("token",getToken());
    		params.put("touid",String.valueOf(uid));

    		Runnable r = new Runnable() {

    			@Override
    			public void run() {
    				try {
    					// The worker thread must not touch views, so the dialog is opened and
    					// closed through mHandler. It closes before the result is checked, so the
    					// toast never appears behind it.
    					mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
    					String result=userImpl.setAttentionUser(mHandler,params);
    					mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
    					// Only the reply text "true", in any letter case, counts as success. Any
    					// other text is passed in msg.obj and shown as the failure toast.
    					if (result.equalsIgnoreCase("true")) {
    						mHandler.sendEmptyMessage(KEY_ACTION_SUCCESS);
    					}else {
    						Message msg=new Message();
    						msg.obj=result;
    						msg.what=KEY_ACTION_FAIL;
    						mHandler.sendMessage(msg);
    					}
    				} catch (Exception ex) {
    					ex.printStackTrace();
    					mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    				}
    			}

    		};
    		new Thread(r).start();
    	}else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }
    
    /**
     *Cancel focus on a user
     */
    private void cancelAttentionUser(final int uid){
    	// This mirrors attentionUser with the unfollow call. The two differ only in the userImpl
    	// method they invoke.
    	if(Tools.isNetworkAvailable(this)){
    		if (null==getToken()) {
    			return;
			}
    		final HashMap<String, String> params = new HashMap<String, String>();
    		params.put("token",getToken());
    		params.put("touid",String.valueOf(uid));
    		Runnable r = new Runnable() {

    			@Override
    			public void run() {
    				try {
    					mHandler.sendEmptyMessage(KEY_SHOWPROGRESSDIALOG);
    					String result=userImpl.cancelAttentionUser(mHandler, params);
    					mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
    					if (result.equalsIgnoreCase("true")) {
    						mHandler.sendEmptyMessage(KEY_ACTION_SUCCESS);
    					}else {
    						Message msg=new Message();
    						msg.obj=result;
    						msg.what=KEY_ACTION_FAIL;
    						mHandler.sendMessage(msg);
    					}
    				} catch (Exception ex) {
    					ex.printStackTrace();
    					mHandler.sendEmptyMessage(KEY_CLOSEPROGRESSDIALOG);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    				}
    			}
    		};
    		new Thread(r).start();
    	}else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        // The base class sets up the custom header with this layout before init looks up its
        // views, so the layout must come first.
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.weibo_other_list);
        init();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	showNotify("UserListenerAndListenActivity");
    }
    
    /**
     * bind the scroll event
     */
    private void bindEvent(){
    	Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
    	mListView.setOnScrollListener(this);
    }
    
    /**
     * Shielding scroll events
     */
    private void unbindEvent(){
    	Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
    	mListView.setOnScrollListener(null);
    }

    /**
	 * init parameters
	 */
    private void init(){
    	// The caller must fill these RoadQuContext fields before starting this activity. A null
    	// nickname or "from" value throws in this method.
    	otherUId = RoadQuContext.otherUId;//Before the other activities have been assigned to the otherUId
    	from=RoadQuContext.userPofileFrom;
    	otherUNickName = RoadQuContext.otherUNickName;//Before the other activities have been assigned to the otherUNickName
    	// A nickname longer than six characters is cut to its first six plus "...", so a
    	// nine-character name shows six characters followed by the dots.
    	if (otherUNickName.length()>6) {
    		otherUNickName=otherUNickName.substring(0, 6)+"...";
		}
    	
    	btnBack = (ImageButton) findViewById(R.id.btn_back);
    	btnBack.setOnClickListener(this);
    	
    	titleText=(TextView) findViewById(R.id.titleText);
    	layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
    	
    	publicBlog = (ImageButton) findViewById(R.id.btn_PublicBlog);
    	publicBlog.setVisibility(View.GONE);
    	
    	//Setting the loading layout
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	progressBar = new ProgressBar(this);
    	layout.addView(progressBar,WClayoutParams);
    	
    	TextView textView = new TextView(this);
    	textView.setText(getString(R.string.menuLoadingData));
    	textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
    	textView.setTextColor(Color.BLACK);
    	layout.addView(textView,FFlayoutParams);
    	layout.setGravity(android.view.Gravity.CENTER);
    	
    	// The loading row is wrapped in this centred container, which becomes the list footer. It
    	// is added in CMD_SHOW_LISTVIEW and removed in onScroll.
    	loadingLayout = new LinearLayout(this);
    	loadingLayout.setBackgroundColor(Color.TRANSPARENT);
    	loadingLayout.setBackgroundResource(0);
    	loadingLayout.addView(layout,WClayoutParams);
    	loadingLayout.setGravity(android.view.Gravity.CENTER);
    	
    	layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
    	
    	mListView = (ListView) findViewById(R.id.weiboListView);
    	mListView.setOnScrollListener(this);
    	mBlog = RoadQuManager.buildBlogImpl();
    	//"tingzong" lists the user's followers, otherwise the users they follow
    	if (from.equals("tingzong")) {
    		titleText.setText(otherUNickName);
    		getMyfollowers();
    	}else {
    		titleText.setText(otherUNickName);
    		getMyfollowings();
    	}
    }
    
    @Override
    public void onScroll(AbsListView view, int firstItem, int visibleItemCount,
    		int totalItemCount) {
    	// This is the adapter position of the bottom visible row, counting the footer. With 20
    	// user rows, the footer sits at position 20, so seeing it gives 0 + 21 - 1 = 20 when all
    	// 21 positions are on screen.
    	mLastItem = (firstItem + visibleItemCount - 1);
    	Log.d(TAG, "onScroll>>>>>>>>>>>>>>>firstItem:"+firstItem+" ; mLastItem:"+mLastItem+";mTotalCount:"+mTotalCount);
    	// Once the visible positions reach the server total, the footer is removed so no more
    	// loads are triggered. For example, with mTotalCount 25, the footer stays until firstItem
    	// + visibleItemCount is at least 25.
    	if ((firstItem + visibleItemCount) >= (mTotalCount)) {
    		mListView.removeFooterView(loadingLayout);
    	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
    	// A load starts only when scrolling stops and the last visible position equals the adapter
    	// count. If the adapter counts one row per user, that means the footer is in view.
    	// mAdapter is null until the first page arrives.
    	if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    			&& null != mAdapter
    			&& mLastItem == mAdapter.getCount()) {
    		// The offset is raised before the request is built, so the request asks for the next
    		// page. For example, it goes from 0 to 20 for the second page.
    		mStartpos = mStartpos + PAGE_SIZE;
    		if (from.equals("tingzong")) {
    			Log.d(TAG, "getMoreMyfollowers>>>>>>>>>>>");
    			getMoreMyfollowers();
    		}else {
    			Log.d(TAG, "getMoreMyfollowings>>>>>>>>>>>");
    			getMoreMyfollowings();
    		}
    	}
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.btn_back://Return
    		finish();
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * The users this user follows
     */
    private void getMyfollowings() {
    	if (Tools.isNetworkAvailable(this)) {
    		mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
    		// A first-page load always restarts paging at offset 0.
    		mStartpos = 0;
    		final HashMap<String, String> params = new HashMap<String, String>();
    		if (null==getToken()) {
    			return;
    		}
    		params.put("token", getToken());
    		params.put("id", otherUId);
    		params.put("startpos", String.valueOf(mStartpos));
    		params.put("eachpage", String.valueOf(PAGE_SIZE));

    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				try {                
    					// The result is assigned straight to mListSource on this worker thread.
    					// The handler reads it when CMD_SHOW_LISTVIEW arrives.
    					mListSource = mBlog.getMyfollowings(mHandler,"https://www.service.example/api/mobile/account/myfollowings", params);
    					// A null result sends neither LISTVIEW nor NO_DATA. Only the progress bar
    					// is closed.
    					if (mListSource != null) {
    						if (mListSource.size()>0) {
    							mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
    						}else {
    							mHandler.sendEmptyMessage(CMD_SHOW_NO_DATA);
    						}
    					}
    				} catch (IOException e) {
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					Tools.printLog(Log.ERROR, TAG, "OtherBlogActivitygetMyAttention:"
    							+ e.getMessage(), e);
    				} catch (JSONException je) {
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					Tools.printLog(Log.ERROR, TAG, "OtherBlogActivitygetMyAttention:"
    							+ je.getMessage(), je);
    				}
    				// This runs after both success and a caught exception, so the progress view
    				// always hides. Other exception types skip it.
    				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
    			}
    		};
    		new Thread(r).start();
    	} else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }
    
    /**
     * The next page of the users this user follows
     */
    private void getMoreMyfollowings() {
    	if (Tools.isNetworkAvailable(this)) {
    		final HashMap<String, String> params = new HashMap<String, String>();
    		// Scrolling is disabled before the request and re-enabled only by CMD_SHOW_MORE or
    		// CMD_NO_MORE. If the token is null, the method returns here and the listener stays
    		// unbound.
    		unbindEvent();
    		if (null==getToken()) {
    			return;
    		}
    		params.put("token", getToken());
    		params.put("id", otherUId);
    		params.put("startpos", String.valueOf(mStartpos));
    		params.put("eachpage", String.valueOf(PAGE_SIZE));

    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				// The previous page was already copied into mListSource by addAll, so clearing
    				// it here leaves the rows on screen as they are.
    				if (mTempListSource != null) {
    					mTempListSource.clear();
    				}
    				try {
    					mTempListSource = mBlog.getMyfollowings(mHandler,"https://www.service.example/api/mobile/account/myfollowings", params);
    					// An empty or null page is treated like a failed page. CMD_NO_MORE rolls
    					// mStartpos back so the same offset is asked for again.
    					if (null != mTempListSource && mTempListSource.size() > 0) {
    						mHandler.sendEmptyMessage(CMD_SHOW_MORE);
    					}else {
    						mHandler.sendEmptyMessage(CMD_NO_MORE);
    					}
    				} catch (IOException e) {
    					// CMD_NO_MORE is sent first so the offset is restored and scrolling
    					// rebound. CMD_NET_FAIL then finishes the activity.
    					mHandler.sendEmptyMessage(CMD_NO_MORE);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					e.printStackTrace();
    				} catch (JSONException e) {
    					mHandler.sendEmptyMessage(CMD_NO_MORE);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					e.printStackTrace();
    				}
    			}
    		};
    		new Thread(r).start();
    	} else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }
    
    /**
     * The users who follow this user
     */
    private void getMyfollowers() {
    	// This is the follower counterpart of getMyfollowings. The same offset reset, progress
    	// messages and result handling apply.
    	if (Tools.isNetworkAvailable(this)) {
    		mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
    		mStartpos = 0;
    		final HashMap<String, String> params = new HashMap<String, String>();
    		if (null==getToken()) {
    			return;
    		}
    		params.put("token", getToken());
    		params.put("id", otherUId);
    		params.put("startpos", String.valueOf(mStartpos));
    		params.put("eachpage", String.valueOf(PAGE_SIZE));

    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				try {                
    					mListSource = mBlog.getMyfollowers(mHandler,"https://www.service.example/api/mobile/account/myfollowers", params);
    					if (mListSource != null) {
    						if (mListSource.size()>0) {
    							mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
    						}else {
    							mHandler.sendEmptyMessage(CMD_SHOW_NO_DATA);
    						}
    					}
    				} catch (IOException e) {
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					Tools.printLog(Log.ERROR, TAG, "OtherBlogActivitygetMyAttention:"
    							+ e.getMessage(), e);
    				} catch (JSONException je) {
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					Tools.printLog(Log.ERROR, TAG, "OtherBlogActivitygetMyAttention:"
    							+ je.getMessage(), je);
    				}
    				mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
    			}
    		};
    		new Thread(r).start();
    	} else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }
    
    /**
     * The next page of the users who follow this user
     */
    private void getMoreMyfollowers() {
    	// This is the follower counterpart of getMoreMyfollowings, with the same unbind, offset
    	// and retry behaviour.
    	if (Tools.isNetworkAvailable(this)) {
    		final HashMap<String, String> params = new HashMap<String, String>();
    		unbindEvent();
    		if (null==getToken()) {
    			return;
    		}
    		params.put("token", getToken());
    		params.put("id", otherUId);
    		params.put("startpos", String.valueOf(mStartpos));
    		params.put("eachpage", String.valueOf(PAGE_SIZE));

    		Runnable r = new Runnable() {
    			@Override
    			public void run() {
    				if (mTempListSource != null) {
    					mTempListSource.clear();
    				}
    				try {
    					mTempListSource = mBlog.getMyfollowers(mHandler,"https://www.service.example/api/mobile/account/myfollowers", params);
    					if (null != mTempListSource && mTempListSource.size() > 0) {
    						mHandler.sendEmptyMessage(CMD_SHOW_MORE);
    					}else {
    						mHandler.sendEmptyMessage(CMD_NO_MORE);
    					}
    				} catch (IOException e) {
    					mHandler.sendEmptyMessage(CMD_NO_MORE);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					e.printStackTrace();
    				} catch (JSONException e) {
    					mHandler.sendEmptyMessage(CMD_NO_MORE);
    					mHandler.sendEmptyMessage(CMD_NET_FAIL);
    					e.printStackTrace();
    				}
    			}
    		};
    		new Thread(r).start();
    	} else {
    		mHandler.sendEmptyMessage(CMD_NET_FAIL);
    	}
    }

    /**
     * mHandler adapter weibo
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case KEY_SHOWPROGRESSDIALOG://show progress
            	showProgressDialog();
            	// Each case removes any queued messages with the same code after handling, so a
            	// burst of identical requests takes effect once.
            	removeMessages(KEY_SHOWPROGRESSDIALOG);
                break;
            case KEY_CLOSEPROGRESSDIALOG://close progress
            	closeProgressDialog();
            	removeMessages(KEY_CLOSEPROGRESSDIALOG);
            	break;
            case KEY_ACTION_SUCCESS://Action success
            	showMessage(R.string.menuOperaSuc);
            	removeMessages(KEY_ACTION_SUCCESS);
            	break;
            case KEY_ACTION_FAIL://Action fail
            	showResultMessage(String.valueOf(msg.obj));
            	removeMessages(KEY_ACTION_FAIL);
            	break;
            case CMD_NET_FAIL://Network connection failed, have to exit this Activity
                showLongToast(getString(R.string.menuNetFail));
                // The progress view is hidden through a new message before finish(), so it does
                // not stay visible if finishing is delayed.
                mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                removeMessages(CMD_NET_FAIL);
                finish();
                break;
            case CMD_SHOW_NO_DATA: //Data empty
            	showLongToast(getString(R.string.near_no_data));
            	removeMessages(CMD_SHOW_NO_DATA);
            	break;
            case CMD_SHOW_LISTVIEW:
            	if (mListSource != null) {
            		if (mListSource.size() != 0) {
            			// The total number of users on the server comes from the first user in the
            			// page. An empty list leaves the previous mTotalCount.
            			mTotalCount = mListSource.get(0).getCount();
            		}
            		// A new adapter is built on every first-page load. The follow, unfollow and
            		// avatar listeners are attached before the adapter goes on the list.
            		mAdapter = new UserlistenerAndListenAdapter(
            				UserListenerAndListenActivity.this, mListView);
            		mListView.setVisibility(View.VISIBLE);
            		mAdapter.setDataSource(mListSource);
            		mAdapter.setListen(listen);
            		mAdapter.setCancellisten(cancellisten);
            		mAdapter.setButtomVisible(true);
            		mAdapter.setHeadClickListener(headClickListener);//head proFile
            		// The footer is added only when more users exist than were loaded and none is
            		// attached yet. It goes on before setAdapter, which older Android releases
            		// require for footers. For example, with 20 loaded of 45, the footer is shown.
            		if (mAdapter.getCount() < mTotalCount && mListView.getFooterViewsCount() < 1) {
            			mListView.addFooterView(loadingLayout);
            		}
            		mListView.setAdapter(mAdapter);
            	}
            	removeMessages(CMD_SHOW_LISTVIEW);
                break;
            case CMD_SHOW_MORE:
            	if (mTempListSource != null) {
            		// The new page is appended to the adapter's own list, and notifyDataSetChanged
            		// redraws it. Rebinding first lets the next idle scroll request the page
            		// after.
            		mListSource.addAll(mTempListSource);
            	}
            	bindEvent();//bind touch events
            	mAdapter.notifyDataSetChanged();
            	removeMessages(CMD_SHOW_MORE);
                break;
            case CMD_NO_MORE://the next scroll asks for the same page again
            	// This undoes the increment from onScrollStateChanged. For example, the offset
            	// goes 20 to 40, the page comes back empty, and it drops back to 20.
            	mStartpos = mStartpos - PAGE_SIZE;
            	bindEvent();
                break;
            case CMD_SHOW_PROGRESS_BAR:
            	layoutProgress.setVisibility(View.VISIBLE);
            	removeMessages(CMD_SHOW_PROGRESS_BAR);
                break;
            case CMD_CLOSE_PROGRESS_BAR:
            	layoutProgress.setVisibility(View.GONE);
            	removeMessages(CMD_CLOSE_PROGRESS_BAR);
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Click to listen to a user
     */
    View.OnClickListener listen = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// The button's view id is read as the user id. The label and listener swap to the
        	// "cancel" state at once, before the request finishes.
        	Button btn = (Button) v;
        	btn.setText(getString(R.string.proFile_cancel_listen));
        	btn.setOnClickListener(cancellisten);
        	int uid=btn.getId();
        	attentionUser(uid);
        }
    };
    
    /**
     * Click on a head image to open the user's profile
     */
    View.OnClickListener headClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent it=new Intent();
			// The profile screen reads its target from these static RoadQuContext fields, so they
			// must be set before startActivity. The clicked view's id is used as the user id.
			RoadQuContext.userPofileUid=String.valueOf(v.getId());
			RoadQuContext.userPofileNickName="";
			RoadQuContext.userPofileFrom="detail";
			it.setClass(UserListenerAndListenActivity.this,UserPofileActivity.class);
			startActivity(it);
			startAnim();
		}
	};
    
    
    /**
     *  * Cancel focus on people click event
     * */
    View.OnClickListener cancellisten = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// This is the reverse of listen. The button switches back to the follow label and
        	// listener, then the unfollow request is sent for the id read from the button.
        	Button btn = (Button) v;
        	btn.setText(getString(R.string.proFile_listen));
        	btn.setOnClickListener(listen);
        	int uid=btn.getId();
        	cancelAttentionUser(uid);
        }
    };
    
}
