/*
 * Shows one blog record, taken from BlogVO's static detail slot, together with its paged comments,
 * and offers favorite, forward and comment-posting actions. onCreate calls init, which binds the
 * views and calls onShowDetail. That method picks one of four build methods by mention_type to
 * fill the header and, for types 0 to 2, calls initCommentList to fetch the first page. Network
 * calls run on background threads and report back by posting command codes to mHandler, which runs
 * on the main thread. Favorite and send taps go to mWorkingHandler, whose HandlerThread is created
 * in onResume. Post text passes through setHtmlData, decodeThemeData and decodeUserNameData, which
 * turn it into anchors with "nickname:", "location:", "theme:" or "image:" hrefs; setTextViewStyle
 * then replaces each anchor with a MyURLSpan click handler or an emote image.
 */
package com.zenvarex.roadqu;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.core.GeoCurrentLocation;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.BlogCommentDataAdapter;
import com.zenvarex.roadqu.live.impl.ImageAdapter;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.EmotesConfig;
import com.zenvarex.roadqu.utils.LinearLayoutForListView;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogCommentVO;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.FavoriteVO;
import com.zenvarex.roadqu.vo.Pictrue;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboDetailListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    
    public static final String KEY_BLOG_DETAIL = "BlogDetail";
    
    /**
     * Static, so the static nested MyURLSpan, which has no outer instance, can start activities;
     * onCreate sets it before init runs.
     */
    private static Context ctx;
    private static final String TAG = "WeiboDetailActivity";
    private ProgressDialog mDialog;
    /**
     * Created in init and used only by loadSyncImage to fetch the author avatar.
     */
    private LazyImageLoader mAsyncImageLoader = null;
    
    private ImageButton btnPostContent;
    private ImageView mProfileImage;
    private TextView lblUserTitle;
    private TextView lblDateTime;
    private TextView btnTransCount;
    private TextView btnCommentCount;
    private TextView lblContent;
    private TextView lblSrc;
    private TextView lblCurrentLocation;
    private TextView tvMore;
    private LinearLayout layoutProgress;
    private EditText txtPostComment;
    private ImageButton btn_forword;
    private ImageView imgShangXia;
    private LinearLayout weibo_detail_top_layout;
    private TextView lblForwardContentDetail;
    private LinearLayout subLayout;
    private Gallery imageGallery;
    /**
     * Pictures currently bound to the gallery, taken from the blog itself or from its forwarded
     * blog by buildWeibo or buildZhuanbo; the gallery item click copies them into parallel URL and
     * description arrays.
     */
    private ArrayList<Pictrue> pictrues;
    private GeoCurrentLocation mGeo;
    /**
     * The record shown on this screen; it stays null when the network was down in init or when the
     * detail slot was empty, and then forward and send do nothing.
     */
    private BlogVO mBlogVOParams = null;
    /**
     * Blog service that fetches the comment pages and sends the favorite request; both calls are
     * given mHandler.
     */
    private IBlog mBlog;
    
    /**
     * Worker looper handler for favorite and send taps; it is replaced on every onResume together
     * with mWorkingThread.
     */
    private Handler mWorkingHandler;
    private HandlerThread mWorkingThread;
    
    /**
     * Kind of record shown: 0 and 1 read the blog's own fields, 2 reads the comment_* fields and 3
     * the favorite_* fields; it chooses the build method, the uid opened from the avatar or title,
     * and the text handed to the forward screen.
     */
    private int mention_type;
    
    /**
     * Custom list layout for the comments; rows come from BlogCommentDataAdapter and taps arrive
     * through SetupListClickEvent.
     */
    private LinearLayoutForListView mListView;
    private Button btnFavorite;
    
    private LinearLayout layoutweiboBottom;
    
    /**
     * Comment count reported by the blog, set by each build method; paging stops once mCommentList
     * reaches it.
     */
    private int mTotalCount = 0;
    private int mLastItem = 0;
    /**
     * Offset sent as "startpos". Example with 25 comments: the first page uses 0; a touch with 10
     * loaded moves it to 10, then to 20 once 20 are loaded; at 25 loaded the size test fails and
     * paging stops.
     */
    private int mStartpos = 0;
    /**
     * Sent as "eachpage"; the touch listener also uses it to check that the last request filled a
     * whole page.
     */
    private static final int PAGE_SIZE = 10;
    
    /**
     * Codes handled by mHandler on the main thread; 0x37, the network-failure code, is handled
     * there as a literal.
     */
    private static final int CMD_SHOW_PROGRESS_BAR = 0x65;
    private static final int CMD_CLOSE_PROGRESS_BAR = 0x66;

    
    private static final int CMD_SHOW_MORE_COMMENT_LIST = 0x68;
    private static final int CMD_SHOW_COMMENT_LIST_VIEW = 0x69;
    
    /**
     * This command and CMD_POST_COMMENT go to mWorkingHandler, not mHandler.
     */
    private static final int CMD_FAVORITE_ACTION = 0x6a;
    
    /**
     * Favorite request succeeded and the blog was not favorited before; the button changes its
     * background.
     */
    private static final int CMD_OPERATION_FAV_SUC = 0x6b;
    
    private static final int CMD_OPERATION_FAV_ERROR = 0x6c;
    
    /**
     * Sent both when the server reports the blog as already favorited and when it reports the
     * operation as not successful.
     */
    private static final int CMD_FAVORITED = 0x6d;
    
    private static final int CMD_POST_COMMENT = 0x6e;
    private static final int CMD_SHOW_PROGRESS_DIALOG = 0x71;
    private static final int CMD_CLOSE_PROGRESS_DIALOG = 0x72;
    private static final int CMD_SEND_DATA_ERROR = 0x73;
    private static final int CMD_POST_COMMENT_SUC = 0x74;
    private static final int CMD_SHOW_NODATE = 0x75;
    private static final int CMD_CLEAR_INPUT = 0x76;
    
    /**
     * Built on each CMD_SHOW_COMMENT_LIST_VIEW; CMD_SHOW_MORE_COMMENT_LIST only refreshes it, so
     * it must exist before more pages arrive.
     */
    private BlogCommentDataAdapter mAdapter = null;
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;
    /**
     * Shared size rules for the spinner and text of the loading row that init builds.
     */
    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
  
    private ImageButton titleBarBtnLeft;
    
    /**
     * Current comment rows; the initCommentList thread replaces the whole list and the
     * loadMoreCommentList thread appends pages to it.
     */
    private ArrayList<BlogCommentVO> mCommentList;
    /**
     * Holds one page fetched by loadMoreCommentList before it is appended to mCommentList.
     */
    private ArrayList<BlogCommentVO> mTempCommentList = new ArrayList<BlogCommentVO>();
    
    View.OnTouchListener SetupListTouchEvent = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            Log.d(TAG,"onTouch>>>>>>>>>>>>>>>>>>>>>>>>>"); 
            // A tap or a scroll over the list, once its last page has come, loads the next page
            // while the blog's comment count says more remain (a scroll ends here as a cancel).
            int action = event.getAction();
            // Requiring mStartpos + PAGE_SIZE <= size means the page just requested came back
            // full. Example: start 10 with 20 loaded passes; start 10 with 14 loaded means the
            // last page was short, so no new request is made.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mCommentList != null
                    && mStartpos + PAGE_SIZE <= mCommentList.size() && mCommentList.size() < mTotalCount) {
                mStartpos += PAGE_SIZE;
                loadMoreCommentList();
            }
            // Returning false leaves the event unconsumed, so the list and its rows still get
            // their normal touch and click handling.
            return false;
        }
    };
    
    View.OnClickListener SetupListClickEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG,"onClick>>>>>>>>>>>>>>>>>>>>>>>>>" + v.getId());
            if ((mCommentList != null) && (mCommentList.size() > 0)) {
                // Uses the row view's id as its index into mCommentList, so each row must carry
                // its position as its id.
                BlogCommentVO vo = mCommentList.get(v.getId());
                String content = ("@" + vo.getNickname() + " ");
                int position = txtPostComment.getSelectionStart();
                txtPostComment.getText().insert(position, content);
            }
        }
    };
    
    /**
     * Opens the profile of the person the header shows; mention types other than 0 to 3 leave uid
     * at -1, and the target is passed through the static RoadQuContext fields rather than intent
     * extras.
     */
    private View.OnClickListener clickUser = new View.OnClickListener() { 
        public void onClick(View v) {
            int uid = -1;
            if (mention_type == 0) {
                uid =  mBlogVOParams.getUid();
            } else if (mention_type == 1) {
                uid =  mBlogVOParams.getUid();
            } else if (mention_type == 2) {
                uid =  mBlogVOParams.getComment_uid();
            } else if (mention_type == 3) {
                uid =  mBlogVOParams.getFavorite_uid();
            }
            Intent it = new Intent();
            RoadQuContext.userPofileUid = String.valueOf(uid);
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(WeiboDetailListActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();
        }  
    }; 
    
    private View.OnClickListener leftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    /**
     * Handed to the comment adapter; the tapped row's uIdText child holds the commenter's uid as
     * text, which becomes the profile target.
     */
    View.OnClickListener listener = new View.OnClickListener(){
        @SuppressWarnings("unused")
        @Override
        public void onClick(View v) {
            TextView text = (TextView) v.findViewById(R.id.uIdText);
            Intent it = new Intent();
            android.util.Log.d(TAG,"uId:"+text.getText()+"fromWhere:"+"detail");
            RoadQuContext.userPofileUid = text.getText().toString();
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(WeiboDetailListActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();
        }
    };

    /**
     * The default constructor binds this handler to the looper of the thread that builds the
     * activity, the main thread, so all view changes that background work requests run here.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case CMD_CLOSE_PROGRESS_DIALOG :
                closeProgressDialog();
                break;
                
            case CMD_SHOW_PROGRESS_DIALOG :
                showProgressDialog();
                break;
            case CMD_SHOW_PROGRESS_BAR :
                // Shows the progress strip that initCommentList wraps around its request.
                layoutProgress.setVisibility(View.VISIBLE);
                break;
            case CMD_CLOSE_PROGRESS_BAR :
                layoutProgress.setVisibility(View.GONE);
                break;
            case CMD_SHOW_MORE_COMMENT_LIST:
                android.util.Log.d(TAG, "CMD_SHOW_MORE_COMMENT_LIST");
                // loadMoreCommentList has already appended the page to mCommentList; this only
                // makes the adapter redraw its rows.
                mAdapter.notifyDataSetChanged();
                break;
            case CMD_SHOW_COMMENT_LIST_VIEW :
                // A fresh adapter each time means a reload after posting a comment replaces the
                // old rows instead of adding to them; an empty list leaves the previous adapter in
                // place.
                if ((mCommentList != null) && (mCommentList.size() > 0)) {
                    android.util.Log.d(TAG, "mTotalCount:"+mTotalCount);
                    mAdapter = new BlogCommentDataAdapter(WeiboDetailListActivity.this,mListView);
                    mAdapter.setDataSource(mCommentList);
                    mAdapter.setListener(listener);
                    mListView.setAdapter(mAdapter);
                }
                break;
            case CMD_OPERATION_FAV_SUC :
                btnFavorite.setBackgroundResource(R.drawable.fav_default);
                showShortToast(getString(R.string.menuFavoriteSuc));
                break;
            case CMD_OPERATION_FAV_ERROR :
                showShortToast(getString(R.string.menuFavoriteError));
                break;
            case CMD_FAVORITED:
                showShortToast(getString(R.string.menuFavoriteed));
                break;
            case CMD_SEND_DATA_ERROR :
                // Posted from inside the handler, so the dialog closes when this queued message
                // runs, right after this case finishes.
                sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
                Tools.showShortToast(WeiboDetailListActivity.this, getString(R.string.menuTitleSendError));
                break;
            case CMD_POST_COMMENT_SUC :
                sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
                Tools.showShortToast(WeiboDetailListActivity.this, getString(R.string.menuOperaSuc));
                // Resets paging to the first page and fetches it again, so the new comment appears
                // in the rebuilt list.
                mStartpos = 0;
                initCommentList();
                // Drops any further success messages still queued so the list is fetched only
                // once.
                removeMessages(CMD_POST_COMMENT_SUC);
                break;
            case CMD_SHOW_NODATE :
                showShortToast(getString(R.string.near_no_data));
                removeMessages(CMD_SHOW_NODATE);
                break;
            case CMD_CLEAR_INPUT :
                // Posted from sendComment's finally block, so the box is cleared and the keyboard
                // hidden whether the request worked or not.
                txtPostComment.setText("");
                hideInput();
                break;
            case 0x37: // network failure: notify and close the screen
                // Closes any open dialog, shows the failure toast and ends the screen; duplicate
                // failure messages still queued are removed first.
                sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
                showShortToast(getString(R.string.menuNetFail));
                removeMessages(0x37);
                finish();
                break;
            default :
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        // Hands the detail layout to BaseActivity's custom-header setup instead of calling
        // setContentView directly.
        super.onCreateWithCustomHeader(b,(R.layout.detail_weibo_list));
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  //不自动打开软键盘
        
        // Must come before init, because build methods can attach MyURLSpan handlers that use ctx
        // when tapped.
        ctx = this;
        init();
    }

    /**
     * Binds views and listeners, builds the loading row, image loader and location helper, then
     * reads the detail record and shows it; with no network it posts 0x37, which closes the
     * screen.
     */
    private void init() {
        mProfileImage = (ImageView) findViewById(R.id.userImageIcon);
        lblUserTitle = (TextView) findViewById(R.id.lblUserTitle);
        lblDateTime = (TextView) findViewById(R.id.lblDateTime);
        btnTransCount = (TextView) findViewById(R.id.lblForwardNums);
        btnCommentCount = (TextView) findViewById(R.id.lblCommentsNums);
        lblContent = (TextView) findViewById(R.id.lblContent);
        lblSrc = (TextView) findViewById(R.id.lblSrc);
        
        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
        
        lblCurrentLocation = (TextView) findViewById(R.id.lblCurrentLocation);
        
        btn_forword = (ImageButton) findViewById(R.id.btn_forword);
        btn_forword.setOnClickListener(this);
        
        tvMore = (TextView) findViewById(R.id.tvMore);
        tvMore.setOnClickListener(this);
        
        mBlog = RoadQuManager.buildBlogImpl();
        
        imgShangXia = (ImageView) findViewById(R.id.imgShangXia);
        imgShangXia.setOnClickListener(this);
        
        weibo_detail_top_layout = (LinearLayout) findViewById(R.id.weibo_detail_top_layout);
        subLayout = (LinearLayout) findViewById(R.id.subLayout);
        
        lblForwardContentDetail = (TextView) findViewById(R.id.lblForwardContentDetail);
        imageGallery = (Gallery) findViewById(R.id.tweet_upload_pic1);
        // Opens the picture viewer on the tapped picture; pictrues is set whenever an adapter is
        // bound, so the arrays match the gallery items.
        imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position,
                    long id) {
                Intent it = new Intent();
                String[] pic_url = new String[pictrues.size()];
                String[] pic_desc = new String[pictrues.size()];
                for (int i = 0; i < pictrues.size(); i ++) {
                    Pictrue pic = pictrues.get(i);
                    pic_url[i] = pic.getUrl_pic();
                    pic_desc[i] = pic.getPic_desc();
                }
                it.putExtra("pic_url", pic_url);
                it.putExtra("pic_desc", pic_desc);
                it.putExtra("position", position);
                it.setClass(WeiboDetailListActivity.this, ShowImageActivity.class);
                startActivity(it);
                startAnim();
            }
        });
        
        layoutweiboBottom = (LinearLayout)findViewById(R.id.layoutweiboBottom);
        
        btnPostContent = (ImageButton) findViewById(R.id.btnPostSend);
        
        titleBarBtnLeft = (ImageButton)findViewById(R.id.title_bar_btn_left);
        titleBarBtnLeft.setOnClickListener(this);
        
        btnPostContent.setOnClickListener(this);
        txtPostComment = (EditText) findViewById(R.id.txtPostComment);
        
        btnFavorite = (Button)findViewById(R.id.btn_fovorited);
        btnFavorite.setVisibility(View.VISIBLE);
        btnFavorite.setOnClickListener(this);
        
        mListView = (LinearLayoutForListView)findViewById(R.id.detailListView);
        // The click listener inserts an @mention for a row; the touch listener drives paging.
        mListView.setOnclickListener(SetupListClickEvent);        
        mListView.setOnTouchListener(SetupListTouchEvent);
        
        //正在加载数据
        LinearLayout layout = new LinearLayout(this);
        // Loading row: a spinner next to a black label, centered inside loadingLayout.
        layout.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(this);
        layout.addView(progressBar,WClayoutParams);
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.menuLoadingData));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(android.graphics.Color.BLACK);
        layout.addView(textView,FFlayoutParams);
        layout.setGravity(Gravity.CENTER);
        // Wrapper for the loading row with a transparent background and no background resource.
        loadingLayout = new LinearLayout(this);
        loadingLayout.setBackgroundColor(Color.TRANSPARENT);
        loadingLayout.setBackgroundResource(0);
        loadingLayout.addView(layout,WClayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        
        mGeo = new GeoCurrentLocation(this);
        mBlog = RoadQuManager.buildBlogImpl();
        mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
        // The detail record is read only when the network is up; otherwise nothing is bound and
        // the failure path finishes the activity.
        if(Tools.isNetworkAvailable(this)){
            // Read from BlogVO's static detail slot; mention_type is taken from it before
            // onShowDetail so the right build method is chosen.
            mBlogVOParams = BlogVO.getDetailblog();
            if (mBlogVOParams != null) {
                mention_type = mBlogVOParams.getMention_type();
                onShowDetail(mBlogVOParams);                
            }
        } else {
            mHandler.sendEmptyMessage(0x37);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lblUserTitle:
            Intent it = new Intent();
            int uid = -1;
            // Same uid choice as clickUser: the blog author for types 0 and 1, the commenter for 2
            // and the user who favorited for 3.
            if (mention_type == 0) {
                uid =  mBlogVOParams.getUid();
            } else if (mention_type == 1) {
                uid =  mBlogVOParams.getUid();
            } else if (mention_type == 2) {
                uid =  mBlogVOParams.getComment_uid();
            } else if (mention_type == 3) {
                uid =  mBlogVOParams.getFavorite_uid();
            }
            RoadQuContext.userPofileUid = String.valueOf(uid);
            RoadQuContext.userPofileNickName = "";
            RoadQuContext.userPofileFrom = "detail";
            it.setClass(ctx, UserPofileActivity.class);
            startActivity(it);
            startAnim();
            break;
        case R.id.btn_fovorited:
            // Hands the request to the worker looper; mWorkingHandler exists only after onResume
            // has run.
            mWorkingHandler.sendEmptyMessage(CMD_FAVORITE_ACTION);
            break;
        case R.id.title_bar_btn_left:
            finish();
            break;
        case R.id.btn_forword:
            // an empty screen (no detail record) has nothing to forward
            if (mBlogVOParams == null) {
                break;
            }
            // The forward screen reads PostIinfoVO's static fields, so they are cleared first and
            // then filled for this record.
            it = new Intent();
            it.setClass(this, PostWeiboActivity.class);
            PostIinfoVO.clearAll();
            if (mention_type == 0) {
                // For an original post that is itself a forward, its text and author are carried
                // into the new post; a plain original starts with empty quoted text.
                if (mBlogVOParams.getTransimitblog() != null) {
                    PostIinfoVO.setOldContent(String.valueOf(mBlogVOParams.getContent()));
                    PostIinfoVO.setNickname(String.valueOf(mBlogVOParams.getNickname()));                    
                } else {
                    PostIinfoVO.setOldContent("");
                    PostIinfoVO.setNickname("");
                }
            } else if (mention_type == 1) {
                PostIinfoVO.setOldContent(String.valueOf(mBlogVOParams.getContent()));
                PostIinfoVO.setNickname(String.valueOf(mBlogVOParams.getNickname()));
            } else if (mention_type == 2) {
                PostIinfoVO.setOldContent(String.valueOf(mBlogVOParams.getComment_content()));
                PostIinfoVO.setNickname(String.valueOf(mBlogVOParams.getComment_nickname()));
            } else if (mention_type == 3) {
                // Type 3 quotes nothing and leaves the nickname as clearAll left it.
                PostIinfoVO.setOldContent("");
            }
            // Whatever the type, the forward targets this record's blog id.
            PostIinfoVO.setBlogId(String.valueOf(mBlogVOParams.getBid()));
            PostIinfoVO.setFrom("detail");
            startActivity(it);
            startAnim();
            break;
        case R.id.tvMore:
            // Shows or hides the blog header block and flips the arrow image to match.
            int visible = weibo_detail_top_layout.getVisibility();
            if (visible == View.VISIBLE) {
                imgShangXia.setImageResource(R.drawable.btn_xia);
                weibo_detail_top_layout.setVisibility(View.GONE);                
            } else {
                imgShangXia.setImageResource(R.drawable.btn_shang);
                weibo_detail_top_layout.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.btnPostSend:
            mWorkingHandler.sendEmptyMessage(CMD_POST_COMMENT);
            break;
        }
    }

    /**
     * Fetches the page at mStartpos on a new thread; it needs network, a non-empty record and a
     * token, and without a token it returns without a request.
     */
    private void initCommentList() {
        if (Tools.isNetworkAvailable(this)) {
            if (!CString.isNullOrEmpty(mBlogVOParams)) {
                HashMap<String, String> params = new HashMap<String, String>();
                if (getToken() != null) {
                    params.put("id", String.valueOf(mBlogVOParams.getBid()));
                    params.put("startpos", String.valueOf(mStartpos));
                    params.put("eachpage", String.valueOf(PAGE_SIZE));
                    params.put("token", getToken());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                             try {
                                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
                                // The field is set on the worker thread; mHandler then builds the
                                // adapter from it on the main thread.
                                mCommentList = mBlog.getWeiboCommentList(mHandler,"https://www.tripshare.example/api/mobile/blog/commentlist",params);
                                mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                                // An empty or null page shows no list and leaves any previous rows
                                // in place.
                                if (mCommentList != null && mCommentList.size() > 0) {
                                    mHandler.sendEmptyMessage(CMD_SHOW_COMMENT_LIST_VIEW);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                     };
                     new Thread(r).start();
                }                        
            }
        } else {
            mHandler.sendEmptyMessage(0x37);
        }        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        showNotify("WeiboDetailListActivity");
        Log.d(TAG, "onResume()");
        // A new HandlerThread and mWorkingHandler are created on each resume. Favorite and send
        // taps are posted to this handler, so they only work after onResume has run.
        mWorkingThread = new HandlerThread("WorkingThread");
        // The new thread is started before its looper is read, since getLooper waits for a running
        // thread.
        if (mWorkingThread != null) {
            mWorkingThread.start();
            mWorkingHandler = new Handler(mWorkingThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case CMD_FAVORITE_ACTION :
                        onFavorite();
                        // Taps queued while onFavorite ran are discarded, so a burst of taps
                        // yields one request.
                        removeMessages(CMD_FAVORITE_ACTION);
                        break;
                    case CMD_POST_COMMENT :
                        sendComment();
                        // Likewise, extra send taps queued during a request are dropped after one
                        // send.
                        removeMessages(CMD_POST_COMMENT);
                        break;
                    default :
                        break;
                    }
                }
                
            };
        }
    }
    
    /**
     * Runs on the worker HandlerThread. Empty text and text over 140 characters only show a toast;
     * for example 140 characters are sent and 141 are refused. Without network it returns with no
     * message.
     */
    private void sendComment() {
        if (mBlogVOParams != null) {
            String content = txtPostComment.getText().toString(); 
            if (CString.isNullOrEmpty(content)) {
                showShortToast(getString(R.string.menuCantEmpty));
            } else {
                if (content.length() > 140) {
                    showShortToast(getString(R.string.main_menu_post_tooLong));
                } else {
                    if (Tools.isNetworkAvailable(this)) {
                        mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_DIALOG);
                        if (getToken() != null) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("id", String.valueOf(mBlogVOParams.getBid()));
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset.
                            params.put("content", URLEncoder.encode(content));
                            params.put("token", getToken());
                            // The comment is tagged with the latitude and longitude from
                            // BaseActivity's current address object.
                            String lat = String.valueOf(this.getAddressVO().getLat());
                            String lng = String.valueOf(this.getAddressVO().getLng());
                            params.put("lat", lat);
                            params.put("lng", lng);
                            try {
                                String resultContent = HttpClient.httpRequest("https://www.tripshare.example/api/mobile/blog/comment", params);
                                // These two literal replies from HttpClient mean the request did
                                // not reach the server, so they lead to the failure path that
                                // closes the screen.
                                if(!resultContent.equals("Connection refused") && !resultContent.equals("timeout")){
                                    JSONObject jsonObj = Parser.asJSONObject(resultContent);
                                    // The server's "success" flag decides between a list refresh
                                    // and an error toast.
                                    if (Parser.getBoolean("success", jsonObj)) {
                                        mHandler.sendEmptyMessage(CMD_POST_COMMENT_SUC);
                                    } else {
                                        mHandler.sendEmptyMessage(CMD_SEND_DATA_ERROR);
                                    }
                                }else {
                                    mHandler.sendEmptyMessage(0x37);
                                }
                            } catch (IOException e) {
                                mHandler.sendEmptyMessage(0x37);
                                Tools.printLog(Log.ERROR, TAG, "sendComment"+e.getMessage(), e);
                            } finally {
                                mHandler.sendEmptyMessage(CMD_CLEAR_INPUT);
                            }
                            // Clears the progress strip; the dialog is closed by the success or
                            // error message instead.
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                        } else {
                            mHandler.sendEmptyMessage(0x37);
                        }                            
                    }
                }                
            }            
        }        
    }
    
    /**
     * Hides the keyboard from a Timer thread 100 ms later, using the window token of whichever
     * view has focus at that moment.
     */
    private void hideInput() {
        Timer timer = new Timer(); 
        timer.schedule(new TimerTask() 
        { 
            public void run() 
            { 
                InputMethodManager m = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE); 
                m.hideSoftInputFromWindow(WeiboDetailListActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); } 
            }, 100); 
    }

    /**
     * Called on the worker looper, it starts one more thread for the request itself; it needs a
     * token and a record, and without network it posts the failure code.
     */
    private void onFavorite() {
        if(Tools.isNetworkAvailable(this)){
            if (getToken() != null && mBlogVOParams != null) {
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(mBlogVOParams.getBid()));
                params.put("token", getToken());
                Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (mBlogVOParams != null) {
                                    try {
                                        FavoriteVO v = mBlog.onFavoriteWeibo(mHandler,"https://www.tripshare.example/api/mobile/blog/favorite",params);
                                        if (v != null) {
                                            if (v.isOperatorSuc()) {
                                                // Mapping: a null result gives the error toast;
                                                // success on a blog not yet favorited gives the
                                                // success message; success on a favorited blog, or
                                                // any unsuccessful result, gives the "already
                                                // favorited" message.
                                                if (!v.isFavorited())
                                                    mHandler.sendEmptyMessage(CMD_OPERATION_FAV_SUC);
                                                else 
                                                    mHandler.sendEmptyMessage(CMD_FAVORITED);
                                            } else {
                                                mHandler.sendEmptyMessage(CMD_FAVORITED);
                                            }
                                        } else {
                                            mHandler.sendEmptyMessage(CMD_OPERATION_FAV_ERROR);
                                        }                                    
                                    } catch (IOException e) {
                                        Tools.printLog(Log.ERROR, TAG, "onFavorite", e);
                                    } catch (JSONException e) {
                                        Tools.printLog(Log.ERROR, TAG, "onFavorite", e);
                                    }
                                }
                        }                    
                     };
                     new Thread(r).start();
            }   
        } else {
            mHandler.sendEmptyMessage(0x37);
        }
    }

    /**
     * Requests the page at the mStartpos set by the touch listener and appends it on a background
     * thread; it reads mBlogVOParams without a null check, relying on the touch listener to run
     * only after comments have loaded.
     */
    private void loadMoreCommentList() {
        if(Tools.isNetworkAvailable(this)){
            final HashMap<String, String> params = new HashMap<String, String>();
            if (getToken() != null) {
                params.put("id", String.valueOf(mBlogVOParams.getBid()));
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));    
                Runnable r = new Runnable() {
                     @Override
                    public void run() {
                         if (mTempCommentList != null) {
                             // The old page is emptied and then replaced by the returned list;
                             // only a non-empty page is appended.
                             mTempCommentList.clear();
                         }
                         try {
                             mTempCommentList = mBlog.getWeiboCommentList(mHandler,"https://www.tripshare.example/api/mobile/blog/commentlist",params);
                             if (mTempCommentList != null && mTempCommentList.size() > 0) {
                                 // Appended on the worker thread; the refresh that follows runs on
                                 // the main thread.
                                 mCommentList.addAll(mTempCommentList);
                                 mHandler.sendEmptyMessage(CMD_SHOW_MORE_COMMENT_LIST);
                             }
                         } catch (IOException e) {
                             e.printStackTrace();
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }                        
                    }
                     
                 };
                new Thread(r).start();
            }   
            
        } else {
            mHandler.sendEmptyMessage(0x37);
        }
    }
    
    /**
     * Builds a new spinner dialog each time; closeProgressDialog is the only place that releases
     * it.
     */
    private void showProgressDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.menuPostData));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.show();
    }

    private void closeProgressDialog() {
        if (null != mDialog) {
            // The field is set to null afterwards so a second close message is harmless.
            mDialog.cancel();
            mDialog.dismiss();
            mDialog = null;
        }
    }
    
    /**
     * Types 0 to 2 also fetch comments; type 3 only builds the header, and buildZan hides the
     * list. The favorite button is shown only for types 0 and 1.
     */
    private void onShowDetail(BlogVO v) {
        if (v != null) {
            if (mention_type == 0) { 
                btnFavorite.setVisibility(View.VISIBLE);
                buildWeibo(v);
                initCommentList();
            } else if (mention_type == 1) {
                btnFavorite.setVisibility(View.VISIBLE);
                buildZhuanbo(v);
                initCommentList();
            } else if (mention_type == 2) {
                btnFavorite.setVisibility(View.GONE);
                buildDianPing(v);
                initCommentList();
            } else if (mention_type == 3) {
                btnFavorite.setVisibility(View.GONE);
                buildZan(v);
            }
        }
    }
    
    private void buildWeibo(BlogVO v) {
        // setHtmlData appends rather than replaces, so both labels are emptied before they are
        // filled again.
        lblContent.setText("");
        lblForwardContentDetail.setText("");
        
        String tempContent = v.getContent();
        setHtmlData(tempContent,lblContent);            
        setTextViewStyle(lblContent);
        btnTransCount.setText(CString.format(
                getString(R.string.mentTitleForwordCount),v.getTransmits()));
        btnCommentCount.setText(CString.format(
                getString(R.string.mentTitleCommentCount), v.getComments()));
        // The href puts the nickname in both fields; MyURLSpan copies field 1 into userPofileUid
        // and field 2, stripped, into the nickname.
        String nickname = "<a style=\"color:red;\" href=\"nickname:"+v.getNickname()+":"+v.getNickname()+"\">"+v.getNickname()+"</a>";
        lblUserTitle.setText(Html.fromHtml(nickname));
        lblUserTitle.setOnClickListener(this); 
        
        lblSrc.setText(CString.format(
                getString(R.string.menuSource), v.getSrctype()));
        lblDateTime.setText(DateTime.getHowLongStr(new Date(v.getDateline())));
        String location = v.getLocation();
        // Takes out the text of an embedded anchor. Example: "<a href='x'>West Lake</a>" becomes
        // "West Lake", and a plain "West Lake" has no "<a href" and stays as it is.
        int a_begin = location.indexOf("<a href");
        int a_text_begin = location.indexOf(">");
        int a_end = location.indexOf("</a>");
        if ((a_begin != -1) && (a_text_begin != -1) && (a_end != -1) && (a_text_begin < a_end)) {
            location = location.substring((a_text_begin + 1), a_end);
        }
        // The location href carries the location id, which MyURLSpan parses as an int sight id,
        // followed by the name.
        lblCurrentLocation.setText(Html.fromHtml(" 在"+"<a style=\"color:red;\" href=\"location:"+ v.getLid()+":"+location+"\">"+ location+"</a>"));
        setTextViewStyle(lblCurrentLocation);
        String photoUrl = v.getAvatar();
        loadSyncImage(mProfileImage, photoUrl);
        mProfileImage.setOnClickListener(clickUser);
        
        // Hidden first, then shown only when the blog or its forwarded blog has pictures.
        imageGallery.setVisibility(View.GONE);        
        if (v.isIspic()) {
            imageGallery.setVisibility(View.VISIBLE);
            lblForwardContentDetail.setVisibility(View.GONE);
            pictrues = v.getPictrues();
            int size = pictrues.size();
            if (size != 0) {
                ImageAdapter imageAdapter = new ImageAdapter(this);
                imageAdapter.setDataSource(pictrues);
                imageGallery.setAdapter(imageAdapter);
                // Starts the gallery on the middle picture: 5 pictures select index 2, and 4
                // pictures also select index 2.
                imageGallery.setSelection(pictrues.size()/2);                    
            }
        } else {
            ArrayList<Pictrue> pictrue = new ArrayList<Pictrue>();
            if (v.getTransimitblog() != null) {
                lblForwardContentDetail.setVisibility(View.VISIBLE);
                // A deleted forwarded blog shows only the deleted-blog string, with no author,
                // location or pictures.
                if (v.getTransimitblog().getIsdelete()) {
                    tempContent = getString(R.string.blog_isdelete);
                    setHtmlData(tempContent,lblForwardContentDetail);            
                    setTextViewStyle(lblForwardContentDetail);
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("@");
                    sb.append(v.getTransimitblog().getNickname());
                    sb.append(" | ");
                    // Builds "@author | location:text" for the forwarded blog, with the location
                    // as a link.
                    sb.append("<a style=\"color:red;\" href=\"location:"+ v.getTransimitblog().getLid()+":"+ v.getTransimitblog().getLocation()+"\">"+ v.getTransimitblog().getLocation()+"</a>");
                    sb.append(":");
                    sb.append(v.getTransimitblog().getContent());
                    tempContent = sb.toString();
                    setHtmlData(tempContent,lblForwardContentDetail);            
                    setTextViewStyle(lblForwardContentDetail);
                    if (v.getTransimitblog().getPictrues().size() != 0) {
                        imageGallery.setVisibility(View.VISIBLE);
                        pictrues = v.getTransimitblog().getPictrues();
                        int size = pictrues.size();
                        if (size != 0) {
                            ImageAdapter imageAdapter = new ImageAdapter(this);
                            imageAdapter.setDataSource(pictrues);
                            imageGallery.setAdapter(imageAdapter);
                            imageGallery.setSelection(pictrues.size()/2);                    
                        }
                    }
                }        
            }
        }        

        // Sets the paging limit and shows the list, input bar and "more" label.
        mTotalCount = v.getComments();
        showCommentList();
    }
    
    /**
     * Same layout as buildWeibo without the own-picture branch, and the location line ends with a
     * forward suffix; only the forwarded blog's pictures can fill the gallery.
     */
    private void buildZhuanbo(BlogVO v) {
        lblContent.setText("");
        lblForwardContentDetail.setText("");
        
        String tempContent = v.getContent();
        setHtmlData(tempContent,lblContent);            
        setTextViewStyle(lblContent);
        btnTransCount.setText(CString.format(
                getString(R.string.mentTitleForwordCount),v.getTransmits()));
        btnCommentCount.setText(CString.format(
                getString(R.string.mentTitleCommentCount), v.getComments()));
        String nickname = "<a style=\"color:red;\" href=\"nickname:"+v.getNickname()+":"+v.getNickname()+"\">"+v.getNickname()+"</a>";
        lblUserTitle.setText(Html.fromHtml(nickname));
        lblUserTitle.setOnClickListener(this); 
        lblSrc.setText(CString.format(
                getString(R.string.menuSource), v.getSrctype()));
        lblDateTime.setText(DateTime.getHowLongStr(new Date(v.getDateline())));
        String location = v.getLocation();
        int a_begin = location.indexOf("<a href");
        int a_text_begin = location.indexOf(">");
        int a_end = location.indexOf("</a>");
        if ((a_begin != -1) && (a_text_begin != -1) && (a_end != -1) && (a_text_begin < a_end)) {
            location = location.substring((a_text_begin + 1), a_end);
        }        
        lblCurrentLocation.setText(Html.fromHtml(" 在"+"<a style=\"color:red;\" href=\"location:"+ v.getLid()+":"+location+"\">"+ location+"</a> 转发"));
        setTextViewStyle(lblCurrentLocation);
        String photoUrl = v.getAvatar();
        loadSyncImage(mProfileImage, photoUrl);
        mProfileImage.setOnClickListener(clickUser);
        if (v.getTransimitblog() != null) {
            lblForwardContentDetail.setVisibility(View.VISIBLE);
            if (v.getTransimitblog().getIsdelete()) {
                tempContent = getString(R.string.blog_isdelete);
                setHtmlData(tempContent,lblForwardContentDetail);            
                setTextViewStyle(lblForwardContentDetail);
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("@" + v.getTransimitblog().getNickname());
                sb.append(" | ");
                sb.append("<a style=\"color:red;\" href=\"location:"+ v.getTransimitblog().getLid()+":"+ v.getTransimitblog().getLocation()+"\">"+ v.getTransimitblog().getLocation()+"</a>");
                sb.append(":");
                sb.append(v.getTransimitblog().getContent());
                tempContent = sb.toString();
                setHtmlData(tempContent,lblForwardContentDetail);            
                setTextViewStyle(lblForwardContentDetail);
                if (v.getTransimitblog().getPictrues().size() != 0) {
                    imageGallery.setVisibility(View.VISIBLE);
                    pictrues = v.getTransimitblog().getPictrues();
                    int size = pictrues.size();
                    if (size != 0) {
                        ImageAdapter imageAdapter = new ImageAdapter(this);
                        imageAdapter.setDataSource(pictrues);
                        imageGallery.setAdapter(imageAdapter);
                        imageGallery.setSelection(pictrues.size()/2);                    
                    }
                }
            }            
        }
        mTotalCount = v.getComments();
        showCommentList();
    }
    
    /**
     * Header fields come from the comment_* values, and the lower block quotes the blog being
     * commented on.
     */
    private void buildDianPing(BlogVO v) {
        lblContent.setText("");
        lblForwardContentDetail.setText("");
        
        String tempContent = v.getComment_content();
        setHtmlData(tempContent,lblContent);            
        setTextViewStyle(lblContent);
        btnTransCount.setText(CString.format(
                getString(R.string.mentTitleForwordCount),v.getTransmits()));
        btnCommentCount.setText(CString.format(
                getString(R.string.mentTitleCommentCount), v.getComments()));
        String nickname = "<a style=\"color:red;\" href=\"nickname:"+v.getComment_nickname()+":"+v.getComment_nickname()+"\">"+v.getComment_nickname()+"</a>";
        lblUserTitle.setText(Html.fromHtml(nickname));
        lblUserTitle.setOnClickListener(this);
        lblSrc.setText(CString.format(
                getString(R.string.menuSource), v.getComment_srctypeid()));
        lblDateTime.setText(DateTime.getHowLongStr(new Date(v.getComment_dateline())));
        lblCurrentLocation.setText(" 点评：");
        String photoUrl = v.getComment_avatar();
        loadSyncImage(mProfileImage, photoUrl); 
        mProfileImage.setOnClickListener(clickUser);
        lblForwardContentDetail.setVisibility(View.VISIBLE);
            StringBuffer sb = new StringBuffer();
            // When there is a reply (reply_uid not -1) and the commenter is the blog's author, the
            // block quotes the reply first and then the original blog, separated by a line break.
            if ((v.getReply_uid() != -1) && (v.getComment_uid() == v.getUid())) {
                sb.append("@" + v.getReply_nickname() + " 的回复:");
                sb.append(v.getReply_content());
                sb.append("<br/>");
                sb.append("@" + v.getNickname() + " 的途说");
                sb.append(" | ");
                sb.append("<a style=\"color:red;\" href=\"location:"+ v.getLid()+":"+ v.getLocation()+"\">"+ v.getLocation()+"</a>");
                sb.append(":");
                sb.append(v.getContent());
            } else {
                sb.append("评论@" + v.getNickname() + " 的途说");
                sb.append(" | ");
                sb.append("<a style=\"color:red;\" href=\"location:"+ v.getLid()+":"+ v.getLocation()+"\">"+ v.getLocation()+"</a>");
                sb.append(":");
                sb.append(v.getContent());
            }
            tempContent = sb.toString();
            setHtmlData(tempContent,lblForwardContentDetail);            
            setTextViewStyle(lblForwardContentDetail);
        // Sets the paging limit; list visibility is not changed here.
        mTotalCount = v.getComments();
    }
    
    /**
     * Header fields come from the favorite_* values and the lower block quotes the liked blog;
     * lblContent is neither cleared nor filled here.
     */
    private void buildZan(BlogVO v) {
        lblForwardContentDetail.setText("");
        
        btnTransCount.setText(CString.format(
                getString(R.string.mentTitleForwordCount),v.getTransmits()));
        btnCommentCount.setText(CString.format(
                getString(R.string.mentTitleCommentCount), v.getComments()));
        String nickname = "<a style=\"color:red;\" href=\"nickname:"+v.getFavorite_nickname()+":"+v.getFavorite_nickname()+"\">"+v.getFavorite_nickname()+"</a>";
        lblUserTitle.setText(Html.fromHtml(nickname));
        lblUserTitle.setOnClickListener(this);
        lblSrc.setText(CString.format(
                getString(R.string.menuSource), v.getFavorite_srctypeid()));
        lblDateTime.setText(DateTime.getHowLongStr(new Date(v.getFavorite_dateline())));
        lblCurrentLocation.setText("赞了你一个");
        String photoUrl = v.getFavorite_avatar();
        loadSyncImage(mProfileImage, photoUrl); 
        mProfileImage.setOnClickListener(clickUser);
        lblForwardContentDetail.setVisibility(View.VISIBLE);
            StringBuffer sb = new StringBuffer();
            sb.append("赞@" + v.getNickname() + " 的途说");
            sb.append(" | ");
            sb.append("<a style=\"color:red;\" href=\"location:"+ v.getLid()+":"+ v.getLocation()+"\">"+ v.getLocation()+"</a>");
            sb.append(":");
            sb.append(v.getContent());
            String tempContent = sb.toString();
            setHtmlData(tempContent,lblForwardContentDetail);            
            setTextViewStyle(lblForwardContentDetail);
        mTotalCount = v.getComments();
        // Hides the comment list, the input bar and the "more" label.
        hiddenCommentList();
    }
    
    /**
     * Turns the anchors that setHtmlData produced into working spans; setMovementMethod comes
     * first so taps reach ClickableSpans, and the Spannable check guards the cast.
     */
    private void setTextViewStyle(TextView tv)
    {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText();
        if (text instanceof Spannable)
        {
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // Copies the text and removes all of its spans, so the plain URLSpans, which would try
            // to open the href as a URI, are replaced only by the spans added below.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            String spanType = null;
            for (URLSpan url : urls)
            {
                String spanUrl = url.getURL();
                // The scheme is the part before the first colon: "nickname", "location", "theme"
                // or "image".
                spanType = spanUrl.split(":")[0];
                MyURLSpan myURLSpan = new MyURLSpan(spanUrl);
                if (spanType.equalsIgnoreCase("image") && EmotesConfig.isEmoteLink(spanUrl)) {
                    // For "image:<id>:<id>" links the second field is the drawable resource id
                    // written by setHtmlData; an "image" link in the text itself stays a link.
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), Integer.parseInt(spanUrl.split(":")[1]));
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                //设置想要的大小
                    int newWidth = 30;
                    int newHeight = 30;
                //计算缩放比例
                    float scaleWidth = ((float) newWidth) / width;
                    float scaleHeight = ((float) newHeight) / height;
                //取得想要缩放的matrix参数
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                //得到新的图片
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
                    ImageSpan imgSpan = new ImageSpan(resizedBitmap,ImageSpan.ALIGN_BOTTOM);
                    // The image covers the anchor's text, which is the resource id written by
                    // setHtmlData, so the digits are drawn as the emote.
                    style.setSpan(imgSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);                    
                } else {
                    style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
                }
            }
            tv.setText(style);
        }
    }
    
    private void hiddenCommentList() {
        tvMore.setText("");
        mListView.setVisibility(View.GONE);
        layoutweiboBottom.setVisibility(View.GONE);
    }
    
    private void showCommentList() {
        // Shows the comment-list label, the list and the input bar; hiddenCommentList undoes all
        // three.
        tvMore.setText(R.string.menuCommentList);
        mListView.setVisibility(View.VISIBLE);
        layoutweiboBottom.setVisibility(View.VISIBLE);
    }
    
    /**
     * Appends value to mytext one bracket token per call and recurses on the rest. Example
     * "a[xy]b": begin 1, temp "xy]b", end 2; if "[xy]" is an emote, "a" and an image anchor are
     * appended, otherwise "a[xy]" as text; "b" follows in the next call.
     */
    private void setHtmlData(String value, TextView mytext) {
        int begin = value.indexOf("[");
        if (begin != -1) {
            String temp = "";
            if ((begin + 1) <= value.length()) {
                temp = value.substring(begin + 1, value.length());
            }
            int end = temp.indexOf("]");
            if (end != -1) {
                String iconDesc = "[" + temp.substring(0, end) + "]";
                // -1 means the bracket text is not a known emote.
                int bitMapFileId = EmotesConfig.getBitMapFileID(iconDesc);
                if (bitMapFileId != -1) {
                    String text = value.substring(0, begin);
                    if (!text.equalsIgnoreCase("")) {
                        String htmlText = decodeThemeData(text);
                        mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));                    
                    }
                    // The id is used both inside the href and as the anchor text so
                    // setTextViewStyle can read it back and cover the text with the image.
                    mytext.append(Html.fromHtml("<a style=\"color:red;\" href=\"image:"+bitMapFileId+":"+bitMapFileId+"\">"+bitMapFileId+"</a>"));
                } else {
                    // begin + end + 2 is the index just past the "]", so the unknown token stays
                    // in the text with its brackets.
                    String text = value.substring(0, begin + end + 2);
                    if (!text.equalsIgnoreCase("")) {
                        String htmlText = decodeThemeData(text);
                        mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));                            
                    }
                }
                String nextString = temp.substring((end + 1), temp.length());
                // A remainder that is only whitespace is dropped.
                if (!(nextString.trim()).equals("")) {
                    setHtmlData(nextString, mytext);
                }
            } else {
                // A "[" with no closing "]" leaves the whole value as ordinary text.
                String htmlText = decodeThemeData(value);
                mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));        
            }
        } else {
            // Topic links are inserted before mention links, and the result is parsed as HTML.
            String htmlText = decodeThemeData(value);
            mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));        
        }
    }
    
    
    /**
     * Wraps each "#topic#" pair in a theme anchor, recursing on what follows. Example: "go #trip#
     * now" becomes "go " plus an anchor showing "#trip#" plus " now". A single unpaired "#" stays
     * as it is, and trailing text of only whitespace is dropped.
     */
    private String decodeThemeData(String value) {
        int begin = value.indexOf("#");
        if (begin != -1) {
            String valueTemp = "";
            if (begin + 1 <= value.length()) {
                valueTemp = value.substring(begin + 1, value.length());
            }
            int end = valueTemp.indexOf("#");
            if (end != -1) {
                String first = value.substring(0, begin);
                String center = valueTemp.substring(0, end);
                center = "<a style=\"color:red;\" href=\"theme:"+center+":"+center+"\">#"+center+"#</a>";
                String last = "";
                if (end + 1 < valueTemp.length()) {
                    last = valueTemp.substring(end + 1, valueTemp.length());
                }
                
                String text = first + center;
                if ((last.trim()).length() > 0) {
                    value = text + decodeThemeData(last);
                } else {
                    value = text;
                }
            }        
        }
        return value;
    }
    
    private String decodeUserNameData(String value) {
        int begin = value.indexOf("@");
        if (begin != -1) {
            String temp = "";
            if (begin + 1 <= value.length()) {
                temp = value.substring(begin + 1, value.length());
            }
            int end = getUserNameEnd(temp);
            if (end != -1) {
                String first = value.substring(0, begin);
                // The name includes the delimiter that ended it.
                String nickname = (temp.substring(0, end + 1));
                // Colons become spaces so the "nickname:x:x" href still splits into exactly three
                // fields in MyURLSpan.
                nickname = nickname.replaceAll(":", " ");
                String lastValue = "";
                if (end + 1 < temp.length()) {
                    lastValue = temp.substring(end + 1, temp.length());
                }
                nickname = "<a style=\"color:red;\" href=\"nickname:"+nickname+":"+nickname+"\">@"+nickname+"</a>";
                String text = first + nickname;
                if (lastValue.trim().length() > 0) {
                    value = text + decodeUserNameData(lastValue);
                } else {
                    value = text;
                }
            } 
        }
        return value;
    }
    
    /**
     * Returns the index of the first space-like, colon or comma character, half-width or
     * full-width, or -1 if the name runs to the end of the text.
     */
    private int getUserNameEnd(String temp) {
        int i = -1;
        for (i = 0; i < temp.length(); i++) {
            char ca = temp.charAt(i);
            String endChar = String.valueOf(ca);
            if (endChar.equals(" ") || endChar.equals(":") || endChar.equals(",") || endChar.equals(" ") 
                    || endChar.equals("：") || endChar.equals("，")) {
                return i;
            }
        }
        return -1;
    }

    private void loadSyncImage(final ImageView whichImage, final String photoUrl) {
        // Tagging the view with the URL lets the callback check that the view still wants this
        // image before setting it.
        whichImage.setTag(photoUrl);
        whichImage.setImageResource(R.drawable.loading);
        Drawable cachedImage = mAsyncImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                // findViewWithTag on the view itself returns it only while its tag still equals
                // photoUrl.
                ImageView imageViewByTag = (ImageView) whichImage.findViewWithTag(photoUrl);
                if (imageViewByTag != null && imageDrawable != null) {
                    imageViewByTag.setImageDrawable(imageDrawable);
                }
            }
        });
        // A cached drawable is shown at once; otherwise the placeholder stays until the callback
        // fires.
        if (cachedImage == null) {
            whichImage.setImageResource(R.drawable.loading);
        } else {
            whichImage.setImageDrawable(cachedImage);
        }
    }
     
    /**
     * Reads an img source as a decimal drawable resource id and sizes the drawable to its
     * intrinsic bounds; a non-numeric source throws NumberFormatException.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
              int id = Integer.parseInt(source);
              Drawable d = getResources().getDrawable(id);
              d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());


              return d;
        }
    }; 
    
    /**
     * Click handler for one "scheme:field1:field2" href; static, so it starts activities through
     * ctx.
     */
    private static class MyURLSpan extends ClickableSpan {
        private String mUrl;
        MyURLSpan(String url) {
            mUrl = url;
        }
        @Override
        public void onClick(View widget) {
            Log.d(TAG, "MyURLSpan>>>>>>>>>>>>>>>>>>"+mUrl);
            Intent it = new Intent();
            // Sets the tapped TextView's background to transparent.
            widget.setBackgroundColor(Color.parseColor("#00000000"));
            String[] info = mUrl.split(":");
            if(info[0].equalsIgnoreCase("nickname")) {
                // For nickname links field 1 becomes the profile uid and field 2, with delimiters
                // removed, becomes the nickname.
                RoadQuContext.userPofileUid = info[1];
                RoadQuContext.userPofileNickName = format(info[2].trim());
                RoadQuContext.userPofileFrom = "detail";
                it.setClass(ctx, UserPofileActivity.class);
                ctx.startActivity(it);
            } else if(info[0].equalsIgnoreCase("location")) {
                // Location links need a numeric field 1, or parseInt throws.
                RoadQuContext.sightId = Integer.parseInt(info[1]);
                it.setClass(ctx, SightDetailActivity.class);
                ctx.startActivity(it);
            } else if(info[0].equalsIgnoreCase("theme")) {
                it.setClass(ctx, LinkBlogActivity.class);
                // Theme links pass the whole href to LinkBlogActivity through RoadQuContext.
                RoadQuContext.linkUrl = mUrl;
                RoadQuContext.linkFrom = "detail";
                ctx.startActivity(it);
            } 
        }
        
        /**
         * Removes spaces, colons, commas and semicolons, in both half-width and full-width forms,
         * from a nickname.
         */
        private String format(String value) {
            return value.replaceAll(" ", "").replaceAll(":", "").replaceAll(",", "").replaceAll(" ", "")
                            .replaceAll("：", "").replaceAll("，", "").replaceAll(";", "").replaceAll("；", "");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // Bounds-checked form of the row click: it inserts "@nickname " for the row at index, at
        // the cursor of the comment box.
        if ((index >= 0) && (mCommentList != null) && (index < mCommentList.size())) {
            BlogCommentVO vo = mCommentList.get(index);
            String content = ("@" + vo.getNickname() + " ");
            int position = txtPostComment.getSelectionStart();
            txtPostComment.getText().insert(position, content);
        }        
    }
    
}
