/*
 * Lets the user write and send a short post, optionally with a photo, a location and mentions, or
 * forward an existing post. The draft reaches this screen through static PostIinfoVO state.
 * setDefaultView reads that state on every resume and clears some pieces as it goes;
 * clearPostCache wipes all of it when the user leaves or after a successful send. Network work
 * (follower pages, sending, forwarding) runs on plain threads that report back through mHandler
 * messages, and only handleMessage changes the views. A follower picker loads 20 rows at a time as
 * the user scrolls. The location hint comes from a cached name, a Baidu reverse geocode, or a loop
 * of up to six attempts.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.zenvarex.roadqu.core.CameraPreView;
import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.UserlistenerAndListenAdapter;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.EmotesConfig;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.AddressVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as click, scroll and item-click listener for its own views, so all three
 * callback interfaces route into this activity.
 */
public class PostWeiboActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener
{

    private static final String TAG = "PostWeiboActivity";

    public static final String KEY_WEIBO_PARAMS = "PostWeiboActivity";

    /**
     * Request code passed to startActivityForResult when opening NearActivity to pick a location.
     */
    private static final int ACTIVITY_REQUEST_CODE_NEARMAIN = 99;

    /**
     * Message codes for mHandler. Worker threads send these so that every view change happens in
     * handleMessage on the main thread.
     */
    private static final int CMD_NET_FAIL = 55;

    private static final int CMD_SHOW_LISTVIEW = 90;

    private static final int CMD_SHOW_MORE = 91;

    private static final int CMD_SHOW_NODATE = 92;
    /**
     * Used by sending and forwarding, unlike the list progress codes below, which drive the
     * follower picker's loading layout.
     */
    private static final int CMD_SHOW_POSTTING_BAR = 93;

    private static final int CMD_CLOSE_POSTTING_BAR = 94;

    private static final int CMD_SHOW_PROGRESS_BAR = 100;

    private static final int CMD_CLOSE_PROGRESS_BAR = 101;
    private static final int CMD_CANT_LOCATION_GPS = 104;

    private static final int CMD_SEND_DATA_ERROR = 105;

    private static final int CMD_TRANSIMIT_ERROR = 106;
    private static final int CMD_SUCCESS = 107;
    /**
     * Public, unlike the other codes. A message with this code carries the address text in obj, or
     * null to ask for another location attempt.
     */
    public static final int HANDLER_SET_POI_ADDRESS = 108;

    /**
     * Sent as eachpage, added to mStartpos for each further page, and compared with the first
     * page's row count to decide whether the loading footer is needed.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Server-reported follower total, capped at 200 in CMD_SHOW_LISTVIEW. It is static, so every
     * instance of this activity shares it and it outlives them; onScroll compares visible rows
     * against it to drop the footer.
     */
    private static int mTotalCount = 0;

    private Button searchBtn;

    private EditText keyWord;

    private ListView fansListView;

    /**
     * Rebuilt for every first page or search and emptied by clearOldData; CMD_SHOW_MORE notifies
     * whichever instance is current.
     */
    private UserlistenerAndListenAdapter fansAdapter;
    /**
     * Rows shown in the follower picker. A first-page or search request replaces the list
     * wholesale, and CMD_SHOW_MORE grows it by appending mTempListSource. Worker threads write it
     * and the main thread reads it.
     */
    private ArrayList<UserVO> mListSource = new ArrayList<>();
    /**
     * Holds the latest extra page until CMD_SHOW_MORE appends it to mListSource.
     */
    private ArrayList<UserVO> mTempListSource = new ArrayList<>();
    /**
     * Footer row with a spinner and loading text, built in init and attached only while more
     * followers remain to load.
     */
    private LinearLayout loadingLayout;

    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT);

    /**
     * Index of the last visible row, updated on every scroll and compared with the adapter count
     * when scrolling stops.
     */
    private int mLastItem = 0;
    /**
     * Offset sent as startpos. It is reset to 0 for a first page or a search and raised by
     * PAGE_SIZE just before each further page is requested.
     */
    private int mStartpos = 0;
    /**
     * Chooses which request fetches further pages: true after the search button, false after the
     * picker is opened from the mention button.
     */
    private boolean isSearch = false;
    private Context mContext;
    private ProgressBar progressBar;
    private LinearLayout layoutProgress;
    private ProgressDialog mDialog;

    private IBlog mBlog;
    /**
     * Location attached to the post; post refuses to send while its latitude is -1.
     */
    private AddressVO mAddressVO = null;

    /**
     * Shows the location line; getLocation, the handler and setDefaultView all write to it.
     */
    private TextView postAddressHint;

    private ImageButton btnBack;

    private ImageButton btnNext;

    /**
     * Where the compose screen was opened from, read from PostIinfoVO. "detail" forwards, "more"
     * sends without a photo button, "userPofile" and "themePofile" prefill text, and any other
     * value is a normal post.
     */
    private String from = "";

    private EditText txtcontent;

    /**
     * Path of the photo to upload; an empty string means no photo. setDefaultView and post call
     * trim and length on it, so it must be non-null once set.
     */
    private String mPhotoPath;

    /**
     * Static popup that showEmotsPopWin shows only when it is non-null.
     */
    private static PopupWindow mEmotePopWin;

    private ImageView btnTopic;

    private ImageView btnFace;

    private LinearLayout layoutFaces;

    private LinearLayout layoutInsertIamge;

    private ImageView btnInsertImage;

    private ImageView insertImage;

    private ImageView delInsertImage;

    private ImageView ibInsertReply;

    /**
     * Picks which camera class supplies the snapshot bitmap: "fromCamera" reads CameraPreView, and
     * any other non-empty value reads CameraActivity.
     */
    private String mKind;

    private String blogContent;
    /**
     * Snapshot shown as the inserted image; clearPostCache nulls it together with CameraPreView's
     * copy.
     */
    private Bitmap mBitmap = null;
    private LinearLayout layout_fans;
    /**
     * Id of the post being forwarded, which transimit sends as id.
     */
    private String blogId ="";
    /**
     * Text of a forwarded post. When it is non-empty, setDefaultView combines it with nickname to
     * build the forward text.
     */
    private String oldContent="";
    private String nickname="";
    private LinearLayout addressLinear;
    /**
     * Created once, by the first getLocation that finds the current position more than 30 away
     * from the cached one. While it exists, later calls do not schedule another reverse geocode.
     */
    private MKSearch mMKSearch;
    /**
     * Visible only while the posting dialog is up, toggled by CMD_SHOW_POSTTING_BAR and
     * CMD_CLOSE_POSTTING_BAR.
     */
    private ProgressBar mLoadLocationBar;
    /**
     * Counts getLocation calls on this instance. It is never reset, so it bounds the retry loop in
     * HANDLER_SET_POI_ADDRESS to six attempts per activity instance.
     */
    private int getAddressCount =0;
    private RelativeLayout marksLayout;
    /**
     * Empties the follower picker after a request returns no rows. It drops the footer and
     * installs a fresh adapter with null data, so rows from an earlier page or search disappear.
     */
    private void clearOldData()
    {
        if (fansListView.getFooterViewsCount() > 0)
        {
            fansListView.removeFooterView(loadingLayout);
        }
        fansAdapter = new UserlistenerAndListenAdapter(mContext, fansListView);
        fansAdapter.setDataSource(null);
        fansListView.setAdapter(fansAdapter);
        fansAdapter.notifyDataSetChanged();
    }

    /**
     * The face panel and the editor share the same space: showing faces hides the editor, the
     * image strip, the follower picker and the marks.
     */
    private void showFaceLayout()
    {
        layoutFaces.setVisibility(View.VISIBLE);
        txtcontent.setVisibility(View.GONE);
        layoutInsertIamge.setVisibility(View.GONE);
        layout_fans.setVisibility(View.GONE);
        marksLayout.setVisibility(View.GONE);
    }

    /**
     * Returns to the editor view and also closes the follower picker, so it works as a reset from
     * either panel.
     */
    private void hideFaceLayout()
    {
        layoutFaces.setVisibility(View.GONE);
        txtcontent.setVisibility(View.VISIBLE);
        layoutInsertIamge.setVisibility(View.VISIBLE);
        layout_fans.setVisibility(View.GONE);
        marksLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opening the picker always starts a fresh first-page request, so the list reloads each time
     * it opens.
     */
    private void showFansLayout()
    {
        layout_fans.setVisibility(View.VISIBLE);
        txtcontent.setVisibility(View.GONE);
        layoutInsertIamge.setVisibility(View.GONE);
        layoutFaces.setVisibility(View.GONE);
        marksLayout.setVisibility(View.GONE);
        getFansList();
     
    }
    /**
     * Restores the editor after a follower is chosen or another tool button is pressed.
     */
    private void hideFansLayout()
    {
        layout_fans.setVisibility(View.GONE);
        txtcontent.setVisibility(View.VISIBLE);
        layoutInsertIamge.setVisibility(View.VISIBLE);
        layoutFaces.setVisibility(View.GONE);
        marksLayout.setVisibility(View.VISIBLE);
 
    }
   
    /**
     * Runs a first-page search of followings filtered by the keyword. mStartpos is reset so paging
     * restarts. The params map is filled on the main thread before the worker starts, so the
     * worker reads values fixed at click time.
     */
    private void searchFansList()
    {
        if (Tools.isNetworkAvailable(this))
        {
            mStartpos = 0;
            mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            HashMap<String, String> params = new HashMap<>();
            if (getToken() != null)
            {
                params.put("token", getToken());
                params.put("id", getUserVO().getUid());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                // The keyword is URL-encoded here, before it goes into params.
                params.put("name", URLEncoder.encode(keyWord.getText().toString()));
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                        	Log.d(TAG, "searchFansList>>>>>>>>>>>>>>>>>>>>>>>>.");
                            // Blocks on the network. The result replaces mListSource entirely, and
                            // a null result sends neither the list message nor the no-data
                            // message.
                            mListSource = mBlog.getMyfollowers(mHandler,
                                    "https://www.tripnote.example/api/mobile/account/myfollowings", params);
                            if(mListSource!=null)
                            {
                                if (mListSource.size() > 0)
                                {
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
                                }
                                else
                                {
                                    mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
                                }
                            }

                        }
                        catch (IOException e)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "getMyAttention:" + e.getMessage(), e);
                        }
                        catch (JSONException je)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "getMyAttention:" + je.getMessage(), je);

                        }
                        // Sent after both success and caught failures, so the progress layout
                        // closes once the request ends either way.
                        mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    }
                };

                // Each call starts its own thread; results reach the views only through mHandler.
                new Thread(r).start();
            }
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * Loads the next search page at the current mStartpos. The scroll listener is detached first
     * so idle-scroll events cannot start another page request while this one runs; CMD_SHOW_MORE
     * reattaches it.
     */
    private void getMoreSearchFansList()
    {
        if (Tools.isNetworkAvailable(this))
        {
            HashMap<String, String> params = new HashMap<>();
            unbindEvent();
            if (getToken() != null)
            {
                params.put("token", getToken());
                params.put("id", getUserVO().getUid());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("name", URLEncoder.encode(keyWord.getText().toString()));

                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears the previous extra page before the request; the field is then
                        // replaced by the returned list.
                        if (mTempListSource != null)
                        {
                            mTempListSource.clear();
                        }
                        try
                        {
                            mTempListSource = mBlog.getMyfollowers(mHandler,
                                    "https://www.tripnote.example/api/mobile/account/myfollowings", params);
                            
                            // Only a non-empty page sends CMD_SHOW_MORE, which appends the rows
                            // and rebinds the scroll listener.
                            if (mTempListSource != null && mTempListSource.size() > 0)
                            {
                                mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    /**
     * Loads the first page of followings without a keyword. It follows the same flow as
     * searchFansList: reset the offset, show progress, fetch on a worker thread, send
     * CMD_SHOW_LISTVIEW, CMD_SHOW_NODATE or CMD_NET_FAIL, and finally CMD_CLOSE_PROGRESS_BAR.
     */
    private void getFansList()
    {
        if (Tools.isNetworkAvailable(this))
        {
            mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            mStartpos = 0;
            HashMap<String, String> params = new HashMap<>();
            if (getToken() != null)
            {
                params.put("token", getToken());
                params.put("id", getUserVO().getUid());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {

                        try
                        {
                            mListSource = mBlog.getMyfollowers(mHandler,
                                    "https://www.tripnote.example/api/mobile/account/myfollowings", params);
                            if(mListSource!=null)
                            {
                                if (mListSource.size() > 0)
                                {
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW);
                                }
                                else
                                {
                                    mHandler.sendEmptyMessage(CMD_SHOW_NODATE);
                                }
                            }

                        }
                        catch (IOException e)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "getMyAttention:" + e.getMessage(), e);
                        }
                        catch (JSONException je)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "getMyAttention:" + je.getMessage(), je);

                        }
                        mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);

                    }
                };

                new Thread(r).start();
            }
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * Reattaches this activity as scroll listener so that reaching the footer can request another
     * page.
     */
    private void bindEvent()
    {
        Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
        fansListView.setOnScrollListener(this);
    }

    /**
     * Detaches the scroll listener; CMD_SHOW_MORE calls bindEvent to undo this.
     */
    private void unbindEvent()
    {
        Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
        fansListView.setOnScrollListener(null);
    }

    /**
     * Loads the next page of followings at mStartpos, which onScrollStateChanged has already
     * advanced by PAGE_SIZE. Example: after the first page (startpos 0), scrolling to the footer
     * sends startpos 20, and the next time 40.
     */
    private void getMoreFansList()
    {

        if (Tools.isNetworkAvailable(this))
        {
            HashMap<String, String> params = new HashMap<>();
            // Detached before the request so that repeated idle events on the footer do not stack
            // up page requests.
            unbindEvent();

            if (getToken() != null)
            {
                params.put("token", getToken());
                params.put("id", getUserVO().getUid());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mTempListSource != null)
                        {
                            mTempListSource.clear();
                        }
                        try
                        {
                            mTempListSource = mBlog.getMyfollowers(mHandler,
                                    "https://www.tripnote.example/api/mobile/account/myfollowings", params);
                            // A null result sends nothing. Both empty and non-empty pages send
                            // CMD_SHOW_MORE, so the scroll listener is rebound either way.
                            if (mTempListSource != null)
                            {
                                if (mTempListSource.size() > 0)
                                {
                                    mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                                }
                                else
                                {
                                    // an empty next page keeps the list shown
                                    mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "loadMoreWeiboList:" + e.getMessage(),
                                    e);
                        }
                        catch (JSONException e)
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "loadMoreWeiboList:" + e.getMessage(),
                                    e);
                        }
                    }
                };

                new Thread(r).start();
            }
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }

    /**
     * Created as a field, so it is bound to the main thread's looper, and every view change that
     * worker threads request goes through here. Most cases also remove pending messages with the
     * same code, which collapses repeated toasts or bar updates queued before this one ran.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case CMD_NET_FAIL:
                    showShortToast(getString(R.string.menuNetFail));
                    removeMessages(CMD_NET_FAIL);
                    break;
                case CMD_SEND_DATA_ERROR:
                    // Also closes the list progress layout before it shows the send error.
                    sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    showShortToast(getString(R.string.menuTitleSendError));
                    removeMessages(CMD_SEND_DATA_ERROR);
                    break;
                case CMD_TRANSIMIT_ERROR:
                    // obj carries the server's reply text from transimit when that reply is not
                    // "ok".
                    showShortToast(String.valueOf(msg.obj));
                    removeMessages(CMD_TRANSIMIT_ERROR);
                    break;
                case CMD_SUCCESS:
                    showShortToast(getString(R.string.menuOperaSuc));
                    removeMessages(CMD_TRANSIMIT_ERROR);
                    break;
                case CMD_SHOW_LISTVIEW:
                    if (mListSource != null)
                    {
                        if (mListSource.size() != 0)
                        {
                            // The total comes from the first row's count field and is capped: a
                            // reported 350 becomes 200, so paging stops after ten pages of 20.
                            mTotalCount = mListSource.get(0).getCount();
                            if (mTotalCount > 200)
                            {
                                mTotalCount = 200;
                            }
                        }

                        // A new adapter is built for each first page or search, replacing the
                        // earlier one together with its data.
                        fansAdapter = new UserlistenerAndListenAdapter(mContext,
                                fansListView);
                        fansListView.setVisibility(View.VISIBLE);
                        fansAdapter.setButtomVisible(false);
                        fansAdapter.setDataSource(mListSource);
                        // The footer is added only when the first page is full and more rows
                        // exist. Example: 20 rows with a total of 45 gets a footer; 20 rows with a
                        // total of 20, or 12 rows, does not.
                        if (fansAdapter.getCount() == PAGE_SIZE) {
                            if (fansAdapter.getCount() < mTotalCount) {
                                if (fansListView.getFooterViewsCount() < 1) {
                                    fansListView.addFooterView(loadingLayout);
                                }
                            }
                        }
                        fansAdapter.notifyDataSetChanged();
                        fansListView.setAdapter(fansAdapter);
                    }
                    break;
                case CMD_SHOW_NODATE:
                    clearOldData();
                    // clearOldData runs before the toast, so a search with no hits also removes
                    // the rows from the previous list.
                    showLongToast(getString(R.string.near_no_data));
                    removeMessages(CMD_SHOW_NODATE);
                    break;
                case CMD_SHOW_MORE:
                    if (mTempListSource != null)
                    {
                        // Appends into the same list that setDataSource handed to the current
                        // adapter, then notifies that adapter.
                        mListSource.addAll(mTempListSource);
                    }
                    // Rebinding here ends the pause that unbindEvent started in the page requests.
                    bindEvent();
                    fansAdapter.notifyDataSetChanged();
                    removeMessages(CMD_SHOW_MORE);
                    break;
                case CMD_SHOW_PROGRESS_BAR:
                    layoutProgress.setVisibility(View.VISIBLE);
                    removeMessages(CMD_SHOW_PROGRESS_BAR);
                    break;
                case CMD_CLOSE_PROGRESS_BAR:
                    layoutProgress.setVisibility(View.GONE);
                    removeMessages(CMD_CLOSE_PROGRESS_BAR);
                    break;
                case CMD_SHOW_POSTTING_BAR:
                    // Used while sending or forwarding: a modal spinner dialog plus the location
                    // progress bar.
                    showProgressDialog();
                    mLoadLocationBar.setVisibility(View.VISIBLE);
                    removeMessages(CMD_SHOW_POSTTING_BAR);
                    break;
                case CMD_CLOSE_POSTTING_BAR:
                    closeProgressDialog();
                    mLoadLocationBar.setVisibility(View.GONE);
                    removeMessages(CMD_CLOSE_POSTTING_BAR);
                    break;
                case CMD_CANT_LOCATION_GPS:
                    sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    showShortToast(getString(R.string.menuCantUseGPS));
                    removeMessages(CMD_CANT_LOCATION_GPS);
                    break;
                // A non-null obj is shown as-is, including an empty cached name. A null obj is the
                // retry path: getLocation runs again while getAddressCount is at most 5, and after
                // that the hint asks the user to pick a location by hand.
                case HANDLER_SET_POI_ADDRESS:
                    if(msg.obj!=null){
                        postAddressHint.setText(msg.obj.toString());
                    }
                    else
                    {
                         if(getAddressCount<=5)
                        {
                            // Trace: the first call from setDefaultView sets the count to 1. With
                            // no position, each call posts NoAddressTask 2 s later. The sixth call
                            // brings the count to 6, and its null reply stops retrying here, about
                            // 12 s after the first attempt.
                            getLocation();
                        }
                        else
                         {
                            postAddressHint.setText(getString(R.string.location)+":"+getString(R.string.hand_select_location)+" >>");
                         }
                     }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause>>>>>>>>>>>>>>>>>>");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume>>>>>>>>>>>>>>>>>>");
        // setDefaultView runs on every resume, not only the first, so returning from the camera or
        // location screen reloads the shared PostIinfoVO state into the view.
        super.onResume();
        showNotify(TAG);
        setDefaultView();
        
    }

    /**
     * Fills the location hint. With a positive latitude, it compares the current position with the
     * last reverse-geocoded one stored in the "Roadqu" preferences. Beyond 30, in the units
     * Tools.getGPSDistance returns, it schedules a reverse geocode 2 s later; otherwise it reuses
     * the cached name at once. Without a positive latitude it schedules NoAddressTask, which feeds
     * the retry loop in mHandler.
     */
    private void getLocation()
    {
        // Incremented before any branch, so every attempt counts toward the retry limit, including
        // one that reuses the cached name.
        getAddressCount++;
        if(getAddressVO().getLat()>0)
        {

            SharedPreferences settings = getSharedPreferences("Roadqu", Context.MODE_PRIVATE);
            // Coordinates are stored as strings and parsed back here. Missing keys default to "0",
            // and a missing name defaults to the empty string.
            double oldLat = Double.parseDouble(settings.getString("key_last_gps_lat", "0"));
            double oldLng = Double.parseDouble(settings.getString("key_last_gps_lng", "0"));
            String name = settings.getString("key_last_gps_name", "");
            // Arguments go longitude first, then latitude, for the current point and then for the
            // cached one.
            double dist = Tools.getGPSDistance(getAddressVO().getLng(), getAddressVO().getLat(), oldLng, oldLat);
            Log.d(TAG, "dist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+dist);
            if(dist > 30)
            {
                // Only the first distant lookup creates the search object, initializes it with the
                // shared map manager and schedules ReverseGeocodeTask.
                if(mMKSearch == null)
                {
                    mMKSearch = new MKSearch();  
                    mMKSearch.init(RoadQuContext.mBMapMan, new  MySearchListener());
                    mHandler.postDelayed(new ReverseGeocodeTask(), 2000);
                }
            }
            else
            {
                // Within 30 of the cached point, the stored name is shown directly, without a
                // network lookup.
                Message msg = new Message();
                msg.what = HANDLER_SET_POI_ADDRESS;
                msg.obj = name;
                mHandler.sendMessage(msg);
            }
        }
        else {
            mHandler.postDelayed(new NoAddressTask(), 2000);
        }
    }


    /**
     * Inflates post_blog through BaseActivity's custom-header variant and then wires the views;
     * the draft itself is loaded later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.post_blog);
        init();
        Log.v(TAG, "mPhotoPath:" + mPhotoPath);
    }

    /**
     * Looks up views, attaches listeners, builds the loading footer and takes the blog
     * implementation and current address. It must run before onResume, because setDefaultView and
     * the handler use these fields.
     */
    private void init()
    {
        mContext = this;

        btnBack = (ImageButton)findViewById(R.id.title_bar_btn_left);
        btnBack.setOnClickListener(this);

        btnNext = (ImageButton)findViewById(R.id.title_bar_btn_right);
        btnNext.setOnClickListener(this);

        btnTopic = (ImageView) findViewById(R.id.ib_insert_topic);
        btnTopic.setOnClickListener(this);

        btnFace = (ImageView) findViewById(R.id.ib_face_keyboard);
        btnFace.setOnClickListener(this);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        // Builds the footer row in code: a spinner and a loading text side by side, centered
        // inside loadingLayout.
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

        searchBtn = (Button)findViewById(R.id.near_searchBtn);
        searchBtn.setOnClickListener(this);
        keyWord = (EditText)findViewById(R.id.near_keyWord);

        btnInsertImage = (ImageView) findViewById(R.id.ib_insert_image);
        btnInsertImage.setOnClickListener(this);
        insertImage = (ImageView) findViewById(R.id.insertImage);
        delInsertImage = (ImageView) findViewById(R.id.del_isnert_image);
        delInsertImage.setOnClickListener(this);

        ibInsertReply = (ImageView) findViewById(R.id.ib_insert_reply);
        ibInsertReply.setOnClickListener(this);
        
        addressLinear = (LinearLayout) findViewById(R.id.ll_operation_thesame);
        addressLinear.setOnClickListener(this);
        
        txtcontent = (EditText) findViewById(R.id.et_mblog);
        // Focus goes to the editor so that inserts at the caret land in it from the start.
        txtcontent.requestFocus();
        layoutFaces = (LinearLayout) findViewById(R.id.layout_faces);
        // Attaches this activity as click listener to each emote image inside the face panel;
        // onClick maps those ids to CN_EMOTES.
        registerFaceEvent(layoutFaces);

        layoutInsertIamge = (LinearLayout) findViewById(R.id.layout_insert_iamge);
        
        layout_fans = (LinearLayout)findViewById(R.id.layout_fans);
        fansListView = (ListView)findViewById(R.id.fans_list);
        // Scroll callbacks drive paging, and item clicks insert a mention.
        fansListView.setOnScrollListener(this);
        fansListView.setOnItemClickListener(this);
        TextView titleDesc = (TextView) findViewById(R.id.title_desc);
        titleDesc.setText(getString(R.string.post_Weibo));

        postAddressHint = (TextView) findViewById(R.id.post_address_hint);
        marksLayout = (RelativeLayout) findViewById(R.id.marks);
        mLoadLocationBar = (ProgressBar)findViewById(R.id.pg_loadlocation);
        mBlog = RoadQuManager.buildBlogImpl();
        mAddressVO = getAddressVO();
      

    }

    /**
     * Copies the shared PostIinfoVO state into the screen. Some values (content, nickname, old
     * content, theme name) are cleared as they are read, so a later resume does not insert them
     * twice. Others (address, kind, photo path, from, blog id) stay until clearPostCache.
     */
    private void setDefaultView()
    {
    	Log.d(TAG, "setDefaultView>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // A stored address wins over a new lookup: its name is shown, or a searching message when
        // it has no name.
        if(PostIinfoVO.getPostAdd()!=null)
        {
        	 mAddressVO = PostIinfoVO.getPostAdd();
        	 String s= "";
        	 if(mAddressVO.getName()==null)
        	 {
        		 s = getString(R.string.searchGPS);
        	 }
        	 else
        	 {
        		 s = mAddressVO.getName()+" >>";
        	 }
             postAddressHint.setText(getString(R.string.location)+":"+s);
        }
        else
        {
            mAddressVO = getAddressVO();
            getLocation();
        }
        // A non-empty kind selects which camera class holds the snapshot.
        mKind = PostIinfoVO.getmKind();
        if(!CString.isNullOrEmpty(mKind))
        {
            if("fromCamera".equals(mKind))
            {
                mBitmap = CameraPreView.getSnap();
            }
            else
            {
                mBitmap = CameraActivity.getSnap();
            }
        }
        
        blogContent = PostIinfoVO.getBlogContent();
        PostIinfoVO.setBlogContent("");
        // Inserts at the caret rather than replacing, so text already typed stays.
        int pos = txtcontent.getSelectionStart();
        txtcontent.getText().insert(pos, blogContent);
        
        mPhotoPath = PostIinfoVO.getmPhotoPath();
        // The image and its delete button show when either a photo path or a bitmap exists.
        if(mPhotoPath.trim().length()==0 && mBitmap == null)
        {
            insertImage.setVisibility(View.GONE);
            delInsertImage.setVisibility(View.GONE);
        }
        else
        {
            insertImage.setVisibility(View.VISIBLE);
            delInsertImage.setVisibility(View.VISIBLE);
        }
        if(mKind != null)
        {
            insertImage.setImageBitmap(mBitmap);
        }
        from = PostIinfoVO.getFrom();
        // Forwarding and the "more" mode both hide the add-image button and open the keyboard.
        if (from.equalsIgnoreCase("detail"))
        {
            btnInsertImage.setVisibility(View.GONE);
            openInput();
        }
        else if (from.equalsIgnoreCase("more"))
        {
            int pos1 = txtcontent.getSelectionStart();
            txtcontent.getText().insert(pos1, "");
            btnInsertImage.setVisibility(View.GONE);
            openInput();
        }
        else
        {
            btnInsertImage.setVisibility(View.VISIBLE);

        }
        // Kept for transimit, which sends it as the id of the post being forwarded.
        blogId = PostIinfoVO.getBlogId();
        nickname = PostIinfoVO.getNickname();
        PostIinfoVO.setNickname("");
        oldContent =  PostIinfoVO.getOldContent();
        PostIinfoVO.setOldContent("");
        // Builds the forward text: the editor's text is replaced by the forward marker, the
        // original author's nickname and the original content.
        if(!CString.isNullOrEmpty(oldContent))
        {
            txtcontent.requestFocus();
            txtcontent.setText("   //@"+nickname+"  "+oldContent);
        }
        Log.v(TAG, "mAddressVO:" + mAddressVO);
        // Opened from a user profile with a nickname: the post starts with a mention of that user.
        if(from.equalsIgnoreCase("userPofile") && !nickname.equals(""))
        {
        	String content = "@" + nickname +" ";
        	int position = txtcontent.getSelectionStart();
			txtcontent.getText().insert(position, content);
        }
        // Opened from a theme page: the theme name is inserted between '#' marks as a topic and
        // then cleared from the shared state.
        if(from.equalsIgnoreCase("themePofile"))
        {
        	String themename = PostIinfoVO.getThemename();
            PostIinfoVO.setThemename("");
        	if(!themename.equals(""))
        	{
        		String content = "#" + themename + "#";
        		int position = txtcontent.getSelectionStart();
    			txtcontent.getText().insert(position, content);
        	}
        }
    }

    /**
     * Toggles the soft keyboard after 100 ms on a Timer thread. toggleSoftInput flips the
     * keyboard's current state, so it opens a keyboard that is closed.
     */
    private void openInput()
    {
        Timer timer=new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) PostWeiboActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }
    /**
     * Any key press clears the shared draft state before the default handling runs, so backing out
     * discards the draft's photo, address and mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        clearPostCache();
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Dispatches every click on the screen by view id: the 33 emote images, the title bar buttons,
     * the tool icons and the picker's search button.
     */
    @Override
    public void onClick(View v)
    {
        Intent it = new Intent();
        switch (v.getId())
        {
            case R.id.title_bar_btn_left:
                clearPostCache();
                finish();
                break;
            // Each emote id emote_NN inserts CN_EMOTES[NN-1] at the caret.
            case R.id.emote_01:
            	Log.d(TAG, "emote_01");
                setContent(EmotesConfig.CN_EMOTES[0]);
                break;
            case R.id.emote_02:
            	Log.d(TAG, "emote_02");
                setContent(EmotesConfig.CN_EMOTES[1]);
                break;
            case R.id.emote_03:
            	Log.d(TAG, "emote_03");
                setContent(EmotesConfig.CN_EMOTES[2]);
                break;
            case R.id.emote_04:
            	Log.d(TAG, "emote_04");
                setContent(EmotesConfig.CN_EMOTES[3]);
                break;
            case R.id.emote_05:
            	Log.d(TAG, "emote_05");
                setContent(EmotesConfig.CN_EMOTES[4]);
                break;
            case R.id.emote_06:
            	Log.d(TAG, "emote_06");
                setContent(EmotesConfig.CN_EMOTES[5]);
                break;
            case R.id.emote_07:
            	Log.d(TAG, "emote_07");
                setContent(EmotesConfig.CN_EMOTES[6]);
                break;
            case R.id.emote_08:
            	Log.d(TAG, "emote_08");
                setContent(EmotesConfig.CN_EMOTES[7]);
                break;
            case R.id.emote_09:
            	Log.d(TAG, "emote_09");
                setContent(EmotesConfig.CN_EMOTES[8]);
                break;
            case R.id.emote_10:
            	Log.d(TAG, "emote_10");
                setContent(EmotesConfig.CN_EMOTES[9]);
                break;
            case R.id.emote_11:
            	Log.d(TAG, "emote_11");
                setContent(EmotesConfig.CN_EMOTES[10]);
                break;
            case R.id.emote_12:
            	Log.d(TAG, "emote_12");
                setContent(EmotesConfig.CN_EMOTES[11]);
                break;
            case R.id.emote_13:
            	Log.d(TAG, "emote_13");
                setContent(EmotesConfig.CN_EMOTES[12]);
                break;
            case R.id.emote_14:
            	Log.d(TAG, "emote_14");
                setContent(EmotesConfig.CN_EMOTES[13]);
                break;
            case R.id.emote_15:
            	Log.d(TAG, "emote_15");
                setContent(EmotesConfig.CN_EMOTES[14]);
                break;
            case R.id.emote_16:
            	Log.d(TAG, "emote_16");
                setContent(EmotesConfig.CN_EMOTES[15]);
                break;
            case R.id.emote_17:
            	Log.d(TAG, "emote_17");
                setContent(EmotesConfig.CN_EMOTES[16]);
                break;
            case R.id.emote_18:
            	Log.d(TAG, "emote_18");
                setContent(EmotesConfig.CN_EMOTES[17]);
                break;
            case R.id.emote_19:
            	Log.d(TAG, "emote_19");
                setContent(EmotesConfig.CN_EMOTES[18]);
                break;
            case R.id.emote_20:
            	Log.d(TAG, "emote_20");
                setContent(EmotesConfig.CN_EMOTES[19]);
                break;
            case R.id.emote_21:
            	Log.d(TAG, "emote_21");
                setContent(EmotesConfig.CN_EMOTES[20]);
                break;
            case R.id.emote_22:
            	Log.d(TAG, "emote_22");
                setContent(EmotesConfig.CN_EMOTES[21]);
                break;
            case R.id.emote_23:
            	Log.d(TAG, "emote_23");
                setContent(EmotesConfig.CN_EMOTES[22]);
                break;
            case R.id.emote_24:
            	Log.d(TAG, "emote_24");
                setContent(EmotesConfig.CN_EMOTES[23]);
                break;
            case R.id.emote_25:
            	Log.d(TAG, "emote_25");
                setContent(EmotesConfig.CN_EMOTES[24]);
                break;
            case R.id.emote_26:
            	Log.d(TAG, "emote_26");
                setContent(EmotesConfig.CN_EMOTES[25]);
                break;
            case R.id.emote_27:
            	Log.d(TAG, "emote_27");
                setContent(EmotesConfig.CN_EMOTES[26]);
                break;
            case R.id.emote_28:
            	Log.d(TAG, "emote_28");
                setContent(EmotesConfig.CN_EMOTES[27]);
                break;
            case R.id.emote_29:
            	Log.d(TAG, "emote_29");
                setContent(EmotesConfig.CN_EMOTES[28]);
                break;
            case R.id.emote_30:
            	Log.d(TAG, "emote_30");
                setContent(EmotesConfig.CN_EMOTES[29]);
                break;
            case R.id.emote_31:
            	Log.d(TAG, "emote_31");
                setContent(EmotesConfig.CN_EMOTES[30]);
                break;
            case R.id.emote_32:
            	Log.d(TAG, "emote_32");
                setContent(EmotesConfig.CN_EMOTES[31]);
                break;
            case R.id.emote_33:
            	Log.d(TAG, "emote_33");
                setContent(EmotesConfig.CN_EMOTES[32]);
                break;
            // The right title button sends or forwards, depending on from.
            case R.id.title_bar_btn_right:
                post();
                break;
            // Removing the image also clears all shared draft state, including the stored address,
            // and sets the photo path to empty so post treats the draft as text-only.
            case R.id.del_isnert_image:
                clearPostCache();
                mPhotoPath = "";
                hideFaceLayout();
                insertImage.setVisibility(View.GONE);
                delInsertImage.setVisibility(View.GONE);
                break;
            case R.id.ib_insert_image:
                // The address is saved to PostIinfoVO first so that setDefaultView restores it on
                // return from the camera instead of locating again.
                PostIinfoVO.setPostAdd(mAddressVO);
                hideFaceLayout();
                hideFansLayout();
                it.setClass(this, CameraActivity.class);
                startActivity(it);
                startAnim();
                break;
            // Clears the keyword and leaves search mode; the picker opens, and reloads, only if it
            // is not already visible.
            case R.id.ib_insert_reply:
                keyWord.setText("");
                isSearch = false;
                if(layout_fans.getVisibility() != View.VISIBLE)
                {
                    showFansLayout();
                }
               
                break;
            // Appends a placeholder topic and selects the text between its '#' marks, so typing
            // replaces it.
            case R.id.ib_insert_topic:
            	hideFaceLayout();
            	hideFansLayout();
            	String tempString = "#请插入话题名称#";
                StringBuilder sb = new StringBuilder(50);
                sb.append(txtcontent.getText().toString());
                sb.append(tempString);
                txtcontent.setText(sb.toString());
                // This selection is replaced by one of the two calls below.
                Selection.setSelection(txtcontent.getText(), 1, 5);            	
                Editable etext = txtcontent.getText();  
                // Trace: with a placeholder of length 9 after 3 chars of earlier text, the length
                // is 12 and the selection runs from 4 to 11, just inside the two '#'. With no
                // earlier text the lengths match, and the first branch selects 1 to 8.
                int iFinalLen = tempString.length();
                int iCurrentLen = etext.length();
                // select the placeholder topic text between the two '#'
                if (iFinalLen == etext.length())
                {
                    Selection.setSelection(etext, 1, iCurrentLen-1);
                }
                else
                {
                    Selection.setSelection(etext, iCurrentLen-iFinalLen+1, iCurrentLen-1);
                }
                openInput();
                break;
            case R.id.ib_face_keyboard:
                if(layoutFaces.getVisibility() != View.VISIBLE)
                {
                    showFaceLayout();
                }
                break;
            // Opens NearActivity to choose a location; its result reaches onActivityResult before
            // the next onResume.
            case R.id.ll_operation_thesame:
            	it.setClass(mContext, NearActivity.class);
                this.startActivityForResult(it, ACTIVITY_REQUEST_CODE_NEARMAIN);
                startAnim();
                break;
            // Search mode makes further pages use getMoreSearchFansList. The old footer is removed
            // before the new first page loads.
            case R.id.near_searchBtn:
                isSearch = true;
                String searchText = keyWord.getText().toString();
                // An empty keyword sends no request and only shows the hint toast.
                if (!"".equals(searchText))
                {
                    if (fansListView.getFooterViewsCount() > 0)
                    {
                        fansListView.removeFooterView(loadingLayout);
                    }
                    searchFansList();
                    hideInput();
                }
                else
                {
                    showShortToast(getString(R.string.near_hint));
                }
                break;
            default:
                break;
        }
    }
    /**
     * Hides the keyboard 100 ms later from a Timer thread, using the window token of the view that
     * has focus at that moment.
     */
    private void hideInput()
    {
        Timer timer=new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);

    }
    /**
     * Shows the static emote popup centered, with a fixed offset; it does nothing while the popup
     * is null.
     */
    public void showEmotsPopWin(Context context, View parent)
    {
        if (mEmotePopWin != null)
        {
            mEmotePopWin.showAtLocation(parent, Gravity.CENTER, -80,
                    35);
        }
    }

    /**
     * Registers the 33 emote images. The ids must exist inside the view passed in, which init
     * gives as layoutFaces.
     */
    private void registerFaceEvent(View v)
    {
        ImageView btn = (ImageView) v.findViewById(R.id.emote_01);
        btn.setOnClickListener(this);
        btn = (ImageView) v.findViewById(R.id.emote_01);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_02);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_03);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_04);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_05);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_06);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_07);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_08);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_09);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_10);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_11);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_12);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_13);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_14);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_15);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_16);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_17);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_18);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_19);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_20);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_21);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_22);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_23);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_24);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_25);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_26);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_27);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_28);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_29);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_30);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_31);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_32);
        btn.setOnClickListener(this);

        btn = (ImageView) v.findViewById(R.id.emote_33);
        btn.setOnClickListener(this);
    }

    /**
     * Inserts the emote text at the caret, returns to the editor and reopens the keyboard.
     */
    private void setContent(String emoteName)
    {
        int position = txtcontent.getSelectionStart();
        txtcontent.getText().insert(position, emoteName);
        hideFaceLayout();
        openInput();
    }

    /**
     * Checks the draft and chooses how to send it, in this order: no address (latitude -1), text
     * over 140 characters, empty text in forward or "more" mode. Then it forwards when from is
     * "detail", sends plainly for "more", and otherwise makes a normal post that needs text or a
     * photo.
     */
    private void post()
    {
        if(mAddressVO.getLat()==-1)
        {
            Tools.showShortToast(mContext, getString(R.string.post_no_add));
        }
        else
        {
            Log.d(TAG, "from:" + from);
            String content = txtcontent.getText().toString();
            int len = content.length();
            // Counts the raw text length, including any inserted emote text: 140 passes and 141 is
            // rejected.
            if (len > 140)
            {
                Tools.showShortToast(mContext, getString(R.string.main_menu_post_tooLong));
            }
            else if ((from.equalsIgnoreCase("more") || from.equalsIgnoreCase("detail")) && content.trim().length()==0)
            {
                Tools.showShortToast(mContext,getString(R.string.post_content_empty));
            }
            else if(from.equalsIgnoreCase("detail"))
            {
                transimit(content, mAddressVO);
                
            }
            else if (from.equalsIgnoreCase("more"))
            {
                sendRequest(content, mAddressVO);
            }
            else
            {
                // A normal post needs at least non-blank text or a photo path; whitespace alone
                // counts as empty.
                if(content.trim().length()==0 && mPhotoPath.length()==0)
                {
                    Tools.showShortToast(mContext, getString(R.string.post_content_empty));
                }
                else
                {
                	// A photo with no text gets a fixed topic text as its content, and the editor
                	// shows that text too.
                	if(content.trim().length()==0 && mPhotoPath.length()!=0)
                	{
                		content = "#分享图片#";
                	}
                	txtcontent.setText(content);
                    sendRequest(content, mAddressVO);
                }
            }
        }
    }

    /**
     * Forwards blogId with new content and the location. The content is URL-encoded here. A reply
     * of "ok" in any letter case counts as success, and any other reply text is toasted.
     * Exceptions are only logged, and the posting dialog closes afterward in every case.
     */
    private void transimit(String content,AddressVO vo)
    {
        if (Tools.isNetworkAvailable(this))
        {
            Log.d(TAG, "transimit>>>>>>>>>>>>>>>");
            mHandler.sendEmptyMessage(CMD_SHOW_POSTTING_BAR);
            if (getToken() != null)
            {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", getToken());
                params.put("id", blogId);
                params.put("content",URLEncoder.encode(content));
                params.put("lat", String.valueOf(vo.getLat()));
                params.put("lng", String.valueOf(vo.getLng()));
                params.put("lid", String.valueOf(vo.getLid()));
                params.put("city", vo.getCity());
                params.put("subcity", vo.getSubcity());
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            
                            // Blocks on the worker thread until the forward request returns its
                            // reply string.
                            String result = mBlog.transimit("https://www.tripnote.example/api/mobile/blog/transimit", params);
                            Log.d(TAG, "transimit>>>>>>>>>>>>>>>>>>>"+result);
                            if(result.equalsIgnoreCase("ok"))
                            {
                                mHandler.sendEmptyMessage(CMD_SUCCESS);
                                RoadQuContext.mainClearCache = true;
                                // On success it sets the main feed's cache flag, opens
                                // MainBlogActivity and finishes, all from the worker thread.
                                Intent it = new Intent(PostWeiboActivity.this, MainBlogActivity.class);
                                PostWeiboActivity.this.startActivity(it);
                                startAnim();
                                finish();
                            }
                            else
                            {
                                Message msg = new Message();
                                msg.what = CMD_TRANSIMIT_ERROR;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        }
                        catch (IOException e)
                        {
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "loadMoreAlbumsData:" + e.getMessage(), e);
                        }
                        catch (JSONException e)
                        {
                            Tools.printLog(Log.ERROR, TAG,
                                    "PostWeiboActivity" + "loadMoreAlbumsData:" + e.getMessage(), e);
                        }
                        // Also sent after a successful forward, once finish has already been
                        // requested.
                        mHandler.sendEmptyMessage(CMD_CLOSE_POSTTING_BAR);
                    }
                };
                new Thread(r).start();
            }
         
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
        
    }

    /**
     * Posts the text, location and token as a multipart request, attaching the photo as field
     * pic_file when mPhotoPath is non-empty. Here the content goes into params as typed, without
     * the URL encoding transimit applies.
     */
    private void sendRequest(String content,AddressVO vo)
    {
        if (Tools.isNetworkAvailable(this))
        {
            HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null)
            {
                params.put("content", content);
                params.put("lat", String.valueOf(vo.getLat()));
                params.put("lng", String.valueOf(vo.getLng()));
                params.put("lid", String.valueOf(vo.getLid()));
                params.put("city", vo.getCity());
                params.put("subcity", vo.getSubcity());
                params.put("token", getToken());
                mHandler.sendEmptyMessage(CMD_SHOW_POSTTING_BAR);
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ArrayList<FormFile> listFileContant = new ArrayList<FormFile>();
                        if (!CString.isNullOrEmpty(mPhotoPath))
                        {
                            listFileContant.add(new FormFile(mPhotoPath, "pic_file"));
                        }

                        // Copies the optional file list into an array; with no photo the array has
                        // length 0.
                        int iLength = listFileContant.size();
                        FormFile[] listFile = new FormFile[iLength];
                        if (iLength != 0)
                        {
                            for (int j = 0; j < iLength; j++)
                            {
                                listFile[j] = listFileContant.get(j);
                            }
                        }
                        Log.d(TAG, "iLength:" + iLength);
                        
                        // Runs on the worker thread; its reply string decides the outcome below.
                        String s = HttpClient.postData("https://www.tripnote.example/api/mobile/blog/sendblog",params, listFile);
                        Log.d(TAG,
                                "sendRequest>>>>>>>>>>>>>>>>>>>" + params.keySet().toString()
                                        + ";listFile:" + listFile.length);
                        // The dialog closes before the reply is examined, whatever the outcome.
                        mHandler.sendEmptyMessage(CMD_CLOSE_POSTTING_BAR);
                        // The literal reply "timeout" is treated as a network failure. Anything
                        // else is parsed as JSON, and its success boolean decides the outcome.
                        if (s.equals("timeout"))
                        {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                        }
                        else
                        {
                            JSONObject json = Parser.asJSONObject(s); 
                            boolean result = Parser.getBoolean("success",json);
        	                // Success clears the shared draft before moving to the feed, so the
        	                // next compose starts empty.
        	                if(result){
        	       	     		clearPostCache();
                                mHandler.sendEmptyMessage(CMD_SUCCESS);
                                RoadQuContext.mainClearCache = true;
        	     			    Intent it = new Intent(PostWeiboActivity.this, MainBlogActivity.class);
                                PostWeiboActivity.this.startActivity(it);
                                startAnim();
                                finish();

        	       	     	}
        	                else
        	                {
        	                	// A false success flag toasts the send error and keeps the draft
        	                	// on screen for another try.
        	                	mHandler.sendEmptyMessage(CMD_SEND_DATA_ERROR);
        	                }
                        }
                    }
                };
                new Thread(r).start();

            }
        }
        else
        {
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    /**
     * Wipes all draft state shared through statics: PostIinfoVO, CameraPreView's bitmap and this
     * activity's bitmap.
     */
    private void clearPostCache()
    {
        PostIinfoVO.clearAll();
        CameraPreView.mBitmap = null;
        mBitmap = null;
    }
    
    /**
     * Creates a new dialog on each call; closeProgressDialog releases it and nulls the field.
     */
    private void showProgressDialog()
    {
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.menuPostData));
        mDialog.show();

    }

    private void closeProgressDialog()
    {
        if (mDialog != null)
        {
            mDialog.cancel();
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * When the result code equals ACTIVITY_REQUEST_CODE_NEARMAIN, reads the picked address from
     * the "addr" extra. A non-null address is stored in PostIinfoVO, so the onResume that follows
     * shows its name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
        switch (resultCode)
        {
            case ACTIVITY_REQUEST_CODE_NEARMAIN:
                Log.d(TAG, "onActivityResult>>>>>>>>>>>>>>>>>>>>>>>>");
                mAddressVO = (AddressVO)data.getSerializableExtra("addr");
                if(mAddressVO != null)
                {
                    PostIinfoVO.setPostAdd(mAddressVO); 
                }
                break;
            default:
                break;
        }

    }

    /**
     * Tracks the last visible row and drops the footer once the visible rows reach the reported
     * total. Example: with a total of 45, a first row of 30 and 15 visible rows gives 45, so the
     * footer goes.
     */
    @Override
    public void onScroll(AbsListView view, int firstItem,
            int visibleItemCount, int totalItemCount)
    {
        mLastItem = firstItem + visibleItemCount - 1;
        if ((firstItem + visibleItemCount) >= mTotalCount)
        {
            fansListView.removeFooterView(loadingLayout);
       
        }
    }

    /**
     * When scrolling stops on the footer row, advances the offset and loads the next page. The
     * footer sits at index getCount(), so mLastItem equals that index only while the footer is
     * visible: with 20 rows, a first row of 12 and 9 visible gives 20, which requests startpos 20.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int state)
    {
        if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (fansAdapter != null && mLastItem == fansAdapter.getCount()) {
                mStartpos += PAGE_SIZE;
                if (isSearch) {
                    getMoreSearchFansList();
                } else {
                    getMoreFansList();
                }

            }
        }
    }

    /**
     * Inserts a mention of the tapped follower at the caret and returns to the editor. The index
     * check skips the footer row, whose index equals the list size.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id)
    {
        Log.d(TAG, "onItemClick>>>>>>>>>>>>>>>>>");
        if(mListSource != null)
        {
            if(index<mListSource.size())
            {
                UserVO vo = mListSource.get(index);
                int pos = txtcontent.getSelectionStart();
                txtcontent.getText().insert(pos, " @"+vo.getNickname()+" ");
                hideFansLayout();
                openInput();
            }
        }
    }

    /**
     * Posted with a 2 s delay when no position is known; its null obj makes the handler retry or
     * give up.
     */
    class NoAddressTask implements Runnable
    {
        public void run()
        {
            Message msg = new Message();
            msg.what = HANDLER_SET_POI_ADDRESS;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Receives the reverse-geocode reply; only the address callback does any work.
     */
    public class MySearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError) {
            // A null result updates neither the hint nor the cache; the error code is not checked.
            if (result != null)
            {//判断result是否为空
                Log.d(TAG, "onGetAddrResult>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Message msg = new Message();
                msg.what = HANDLER_SET_POI_ADDRESS;
                msg.obj = result.strAddr;
                mHandler.sendMessage(msg);
                // Caches the current position and its address, so later getLocation calls within
                // 30 of it reuse the name without a lookup.
                SharedPreferences settings = getSharedPreferences("Roadqu", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key_last_gps_lat", String.valueOf(getAddressVO().getLat()));
                editor.putString("key_last_gps_lng", String.valueOf(getAddressVO().getLng()));
                editor.putString("key_last_gps_name", String.valueOf(result.strAddr));
                editor.commit();
              }
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res,
                                            int error) {
        }

        @Override
        public void onGetPoiResult(MKPoiResult res, int arg1,
                                   int iError) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult res,
                                            int error) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult res,
                                            int error) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
           }
    }

    /**
     * Converts degrees to the integer microdegrees that GeoPoint takes: a latitude of 31.2304
     * becomes 31230400. It reads the current position when it runs, 2 s after scheduling, not when
     * it was scheduled.
     */
    class ReverseGeocodeTask implements Runnable
    {
        public void run()
        {
            mMKSearch.reverseGeocode(new GeoPoint((int)(getAddressVO().getLat() * 1E6), (int)(getAddressVO().getLng() * 1E6)));
        }
    }
}
