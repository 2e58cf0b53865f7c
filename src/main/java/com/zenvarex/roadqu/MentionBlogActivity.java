/*
 * Shows the signed-in user's mention feed and private message inbox and outbox in one list, plus a
 * nickname search list used to pick a message recipient, with paged loading and a compose/reply
 * panel. Each network call runs on a new worker Thread that writes its result into a list field
 * and posts a command code to mHandler; the handler runs on the main thread and rebuilds or
 * extends the adapters, toggles the progress and refresh indicators, and re-attaches the scroll
 * listeners. Scrolling drives paging: onScroll records the last visible row, and
 * onScrollStateChanged, when scrolling stops, either fetches the next page (offset advanced by
 * PAGE_SIZE) or reloads from offset 0 once the list has been scrolled back to the top. mType and
 * messageType select which list and endpoint the shared offset, footer and refresh button act on,
 * so they must be set before the fetch methods are called.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.zenvarex.roadqu.core.GeoCurrentLocation;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.live.impl.MessageListAdapter;
import com.zenvarex.roadqu.live.impl.UserAdapter;
import com.zenvarex.roadqu.live.impl.WeiboDataAdapter;
import com.zenvarex.roadqu.nearby.INear;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;
import com.zenvarex.roadqu.vo.GoogleAddrVO;
import com.zenvarex.roadqu.vo.MessageVO;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * The activity is the click, scroll and item-click listener for every view in the layout, so each
 * callback first tells the two lists apart, by their view tag ("user" marks the search list) or by
 * view id, before acting.
 */
public class MentionBlogActivity extends BaseActivity implements OnClickListener, OnScrollListener, OnItemClickListener{

    private final static String TAG="MentionBlogActivity";
    
    /**
     * Total item count reported by the server for the list on screen, read from the first element
     * of a freshly loaded first page. Being static, it is shared by every instance of this
     * activity. It is compared with loaded and visible rows to decide whether the loading footer
     * stays.
     */
    private static int mTotalCount=0;
    /**
     * Rows per request, sent as eachpage. Offsets advance by this amount and step back by it when
     * a page comes back empty; with 10, the second page starts at 10 and the third at 20.
     */
    private static final int PAGE_SIZE = 10;
    
    /**
     * Index of the last visible row, computed by onScroll as firstItem + visibleItemCount - 1 and
     * compared with the adapter count when scrolling stops, to detect that the footer row is in
     * view.
     */
    private int mLastItem=0;
    /**
     * Offset of the most recently requested page, shared by the mention, inbox and outbox lists.
     * First-page loads reset it to 0, and load-more requests add PAGE_SIZE before the call.
     */
    private int mStartpos=0;
    private int mUserStartpos=0;              // the user search list pages on its own
    /**
     * Total result count for the user search, taken from the first returned UserVO; it drives the
     * search list's footer the way mTotalCount drives the main list's footer.
     */
    private int mUserTotalCount=0;
    private Context mContext;
    
    private ProgressBar progressBar;
    
    private LinearLayout loadingLayout;       // footer触发更多数据的 布局
    private LinearLayout refreshLayout;       //  refresh 布局 
    private LinearLayout layoutWeiBoTitle;
    private LinearLayout layoutWeiBoBottom;
    private LinearLayout layoutProgress;
    
    private LinearLayout.LayoutParams WClayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
    
    private ListView mListView;
    private ListView mUserView;
    private Button btnSearch;
    private ImageButton btnRefresh;
    
    /**
     * Rows shown in the mention list. A first-page fetch replaces this reference from a worker
     * thread; CMD_SHOW_MORE later appends further pages to it on the main thread.
     */
    private ArrayList<BlogVO> mWeiboListSource=new ArrayList<BlogVO>();
    /**
     * Staging list for one next page of mentions, filled by the worker and merged into
     * mWeiboListSource by CMD_SHOW_MORE.
     */
    private ArrayList<BlogVO> mMoreWeiboList=new ArrayList<BlogVO>();
    
    /**
     * Rows of the inbox or outbox, whichever messageType selects. The delete and reply listeners
     * index into this list by row position.
     */
    private ArrayList<MessageVO> mMessageListSource=new ArrayList<MessageVO>();
    /**
     * Staging list for the next inbox or outbox page, merged by CMD_SHOW_INBOX_MORE or
     * CMD_SHOW_OUTBOX_MORE.
     */
    private ArrayList<MessageVO> mTempMessageListSource=new ArrayList<MessageVO>();
    
    /**
     * Results of the nickname search. Clicking one copies its nickname into the recipient field.
     */
    private ArrayList<UserVO> mUserListSource=new ArrayList<UserVO>();
    private ArrayList<UserVO> mTempUserListSource=new ArrayList<UserVO>();
    
    /**
     * Only one of mAdapter and messageListAdapter is attached to mListView at a time, chosen by
     * mType. Each is recreated on every first-page load rather than reused.
     */
    private WeiboDataAdapter mAdapter=null;
    private MessageListAdapter messageListAdapter=null;
    private UserAdapter userListAdapter=null;
    
    private GoogleAddrVO  googleVO;
    
    /**
     * Blog service obtained from RoadQuManager in init. Every request in this activity goes
     * through it and is given mHandler along with the endpoint and parameters.
     */
    private IBlog mBlog;
    private INear mNear;
    
    private String mUrlString="https://www.travelhub.example/api/mobile/blog/bloglist";
    
    /**
     * A value of 1 selects the refresh-strip indicator instead of the full progress overlay, and
     * the value is passed to the first-page fetch calls. CMD_SHOW_LISTVIEW clears unread mentions
     * only when it is 1, then resets it to 0.
     */
    private int isRefresh=0;//是否是刷新请求
    
    private GeoCurrentLocation mGeo;
    
    private TextView tabMention;
    private TextView tabMessage;
    private LinearLayout messageTitle;    
    private TextView btnInbox;
    private TextView btnOutbox;
    private TextView btnSendMessage;
    private TextView btnReply;
    private TextView btnDelete;
    private int firstvisibleItem;                  // 列表当前第一个可见项
    private int mType=0;                            // mType,0:mentionMe; 1;message.
    private int messageType=0;                // 0:inbox,1:outbox
    /**
     * Set by onScroll whenever the first visible row changes. onScrollStateChanged needs it true,
     * together with the top row being 0, before it triggers a reload, so stopping at the top
     * without having scrolled does not refetch.
     */
    private boolean autoRefresh=false;
    
    private String nowAddress="";
    
    private Location mCurrentLocation=null;
    
    /**
     * Recipient nickname field. It also serves as the search box for btnSearch, and it is filled
     * from search results and by the reply listener.
     */
    private EditText replyTo;
    private EditText replyContent;
    private ImageButton btnPostSend;
    
    /**
     * Compose panel that holds replyTo, replyContent and btnPostSend. showReplyWindow shows it; it
     * is hidden on tab changes, on refresh, and after a successful send or delete.
     */
    private LinearLayout sendLayout;
    
    
    /**
     * Command codes for mHandler; the numbers only need to be distinct. Worker threads send them,
     * and handleMessage runs the matching UI step on the main thread.
     */
    private static final int CMD_SHOW_SEARCH_LISTVIEW=94;
    private static final int CMD_SHOW_SEARCH_MORE=95;
    private static final int CMD_SHOW_OUTBOX_LISTVIEW=96;
    private static final int CMD_SHOW_OUTBOX_MORE=97;
    private static final int CMD_SHOW_INBOX_LISTVIEW=98;
    private static final int CMD_SHOW_INBOX_MORE=99;
    private static final int CMD_SHOW_LISTVIEW=100;
    private static final int CMD_SHOW_MORE=101;

    private static final int CMD_SHOW_PROGRESS_BAR=103;
    private static final int CMD_CLOSE_PROGRESS_BAR=104;
    private static final int CMD_NET_FAIL=55;
    private static final int CMD_NO_DATE=106;
    private static final int CMD_REFRESH_ON=107;
    private static final int CMD_REFRESH_OFF=108;
    private static final int CMD_SENDMESSAGE_RESULT=109;
    private static final int CMD_SHOW_SENDING_BAR=110;
    private static final int CMD_CLOSE_SENDING_BAR=111;
    private static final int CMD_DELETEMESSAGE_RESULT=112;
    private static final int CMD_CHANG_LISTVIEW=113;
    private static final int CMD_NO_MORE=114;         // no next page came: step the offset back, listen to scrolls again
    private static final int CMD_NO_MORE_USER=115;
   
    /**
     * Built with the no-argument constructor, the handler is bound to the looper of the thread
     * that creates the activity. Every case below therefore runs on the UI thread, even when a
     * worker sent the message.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
            // Besides showing the toast, a network failure queues the commands that hide both the
            // progress overlay and the refresh strip, so whichever indicator the failed request
            // showed is cleared.
            case CMD_NET_FAIL:  
                showLongToast(getString(R.string.menuNetFail));
                mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                // Each case ends by removing any other queued messages with the same code, so
                // several identical commands sent in a burst are handled once.
                this.removeMessages(CMD_NET_FAIL);
                break;
            // First page of search results: the search total is reset, a fresh UserAdapter is
            // built, and the loading footer is added only when fewer rows are loaded than the
            // server total. For example, 10 loaded of 23 adds the footer, while 7 of 7 does not.
            case CMD_SHOW_SEARCH_LISTVIEW:  
                if(mUserListSource!=null && mUserView!=null){
                    mUserTotalCount=0;
                    isRefresh=0;
                    if(mUserListSource.size()!=0){
                        mUserTotalCount=mUserListSource.get(0).getCount();
                    }
                    userListAdapter=new UserAdapter(mContext,mUserView);
                    userListAdapter.setDataSource(mUserListSource);
                    
                   // On older platform releases a ListView accepts addFooterView only before
                   // setAdapter, which is why the footer is added first. The getFooterViewsCount
                   // check keeps the footer from being added twice when a list is reloaded.
                   if(userListAdapter.getCount()<mUserTotalCount){
                        if(mUserView.getFooterViewsCount()<1){
                            mUserView.addFooterView(loadingLayout);
                        }
                    }
                    
                    mUserView.setAdapter(userListAdapter);
                }
                this.removeMessages(CMD_SHOW_SEARCH_LISTVIEW);
                break;
            // Appends the staged next page to the displayed search list, lets the adapter redraw,
            // and re-attaches the scroll listeners that loadMoreUserList removed before its
            // request.
            case CMD_SHOW_SEARCH_MORE:  
                if(mTempUserListSource!=null){
                    mUserListSource.addAll(mTempUserListSource);
                }
                
                userListAdapter.notifyDataSetChanged();
                bindEvent();
                this.removeMessages(CMD_SHOW_SEARCH_MORE);
                break;
                
            // Outbox first page: the steps match the inbox case, but the adapter is given message
            // type 1. firstvisibleItem is reset so the top-of-list refresh logic starts from row
            // 0.
            case CMD_SHOW_OUTBOX_LISTVIEW:  
                if(mMessageListSource!=null && mListView!=null){
                    mTotalCount=0;
                    isRefresh=0;
                    if(mMessageListSource.size()!=0){
                        mTotalCount=mMessageListSource.get(0).getCount();
                    }
                    
                    firstvisibleItem=0;
                    messageListAdapter=new MessageListAdapter(MentionBlogActivity.this,mListView);
                    mListView.setVisibility(View.VISIBLE);
                    messageListAdapter.setMessageType(1);
                    messageListAdapter.setDataSource(mMessageListSource);
                    messageListAdapter.setListener(listener);
                    messageListAdapter.setDeletelistener(deletelistener);
                    messageListAdapter.setReplylistener(replylistener);
                    if(messageListAdapter.getCount()< mTotalCount){
                        if(mListView.getFooterViewsCount()<1){
                            mListView.addFooterView(loadingLayout);
                        }
                    }
                    mListView.setAdapter(messageListAdapter);
                }
                this.removeMessages(CMD_SHOW_OUTBOX_LISTVIEW);
                break;
            case CMD_SHOW_OUTBOX_MORE:  
                if(mTempMessageListSource!=null){
                    mMessageListSource.addAll(mTempMessageListSource);
                }
                
                messageListAdapter.notifyDataSetChanged();
                bindEvent();
                this.removeMessages(CMD_SHOW_OUTBOX_MORE);
                break;
            // Inbox first page: unread message marks are cleared on every inbox load, not only on
            // a refresh.
            case CMD_SHOW_INBOX_LISTVIEW:  
                if(mMessageListSource!=null && mListView!=null){
                    mTotalCount=0;
                    clearUnreadMessages();
                    isRefresh=0;
                    if(mMessageListSource.size()!=0){
                        mTotalCount=mMessageListSource.get(0).getCount();
                    }
                    
                    firstvisibleItem=0;
                    messageListAdapter=new MessageListAdapter(MentionBlogActivity.this,mListView);
                    mListView.setVisibility(View.VISIBLE);
                    messageListAdapter.setMessageType(0);
                    messageListAdapter.setDataSource(mMessageListSource);
                    messageListAdapter.setListener(listener);
                    messageListAdapter.setDeletelistener(deletelistener);
                    messageListAdapter.setReplylistener(replylistener);
                    if(messageListAdapter.getCount()< mTotalCount){
                        if(mListView.getFooterViewsCount()<1){
                            mListView.addFooterView(loadingLayout);
                        }
                    }
                    mListView.setAdapter(messageListAdapter);
                }
                this.removeMessages(CMD_SHOW_INBOX_LISTVIEW);
                break;
            case CMD_SHOW_INBOX_MORE:  
                if(mTempMessageListSource!=null){
                    mMessageListSource.addAll(mTempMessageListSource);
                }
                
                messageListAdapter.notifyDataSetChanged();
                bindEvent();
                this.removeMessages(CMD_SHOW_INBOX_MORE);
                break;
                
            // Mention first page: unread mentions are cleared only for refresh requests (isRefresh
            // 1). isRefresh is then set back to 0 so later loads do not clear them again.
            case CMD_SHOW_LISTVIEW:  
                if(mWeiboListSource!=null && mListView!=null){
                    mTotalCount=0;
                    if(isRefresh==1){
                        clearUnreadMentions();
                        isRefresh=0;
                    }
                    if(mWeiboListSource.size()!=0){
                        mTotalCount=mWeiboListSource.get(0).getCount();
                    }
                    
                    firstvisibleItem=0;
                    mAdapter=new WeiboDataAdapter(MentionBlogActivity.this,mListView);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.setDataSource(mWeiboListSource);
                    mAdapter.setListener(listener);
                    if(mAdapter.getCount()< mTotalCount){
                        if(mListView.getFooterViewsCount()<1){
                            mListView.addFooterView(loadingLayout);
                        }
                    }
                    mListView.setAdapter(mAdapter);
                }
                this.removeMessages(CMD_SHOW_LISTVIEW);
           
                break;
            // mMoreWeiboList is the list the worker just returned. addAll copies its elements into
            // the displayed list, so the next load-more can clear the staging list without
            // touching the rows already shown.
            case CMD_SHOW_MORE:  
                if(mMoreWeiboList!=null){
                    mWeiboListSource.addAll(mMoreWeiboList);
                }
                
                mAdapter.notifyDataSetChanged();
                bindEvent();
                this.removeMessages(CMD_SHOW_MORE);
                break;
                
            // The progress overlay is used for first-page loads; refresh requests use
            // CMD_REFRESH_ON instead.
            case CMD_SHOW_PROGRESS_BAR:  
                layoutProgress.setVisibility(View.VISIBLE);
                this.removeMessages(CMD_SHOW_PROGRESS_BAR);
                break;
            case CMD_CLOSE_PROGRESS_BAR:  
                layoutProgress.setVisibility(View.GONE);
                this.removeMessages(CMD_CLOSE_PROGRESS_BAR);
                
                break;
            // Empty first page: the scroll listeners are re-attached, clearOldData rebinds the
            // source of whichever list mType selects without the footer, and the no-data toast is
            // shown.
            case CMD_NO_DATE:  
                bindEvent();
                clearOldData();
                Tools.showLongToast(mContext, getString(R.string.near_no_data));
                this.removeMessages(CMD_NO_DATE);
                break;
            // Refresh indicator: the refresh button switches to its focused drawable and the
            // refresh strip appears. CMD_REFRESH_OFF reverses both.
            case CMD_REFRESH_ON:  
                btnRefresh.setBackgroundResource(R.drawable.btn_refresh_focus);
                refreshLayout.setVisibility(View.VISIBLE);
                this.removeMessages(CMD_REFRESH_ON);
                break;
            case CMD_REFRESH_OFF:  
                btnRefresh.setBackgroundResource(R.drawable.btn_refresh);
                refreshLayout.setVisibility(View.GONE);
                this.removeMessages(CMD_REFRESH_OFF);
                break;
            // msg.obj carries the string returned by sendMessage. The exact text "true" means
            // success and closes the panel; any other text is shown to the user as is.
            case CMD_SENDMESSAGE_RESULT:  
                if(msg.obj.toString().equals("true")){
                    Tools.showLongToast(mContext, getString(R.string.menuOperaSuc));
                    hideReplyWindow();
                }
                else{
                    Tools.showLongToast(mContext, msg.obj.toString());
                }
                
                this.removeMessages(CMD_SENDMESSAGE_RESULT);
                break;
                
            // Uses the same result convention as sending. On success, the box currently shown is
            // reloaded from offset 0 so the deleted row disappears.
            case CMD_DELETEMESSAGE_RESULT:  
                if(msg.obj.toString().equals("true")){
                    Tools.showLongToast(mContext, getString(R.string.menuOperaSuc));
                    hideReplyWindow();
                    if(messageType==0){
                        getMessageInBox();
                    }
                    else{
                        getMessageOutBox();
                    }
                }
                else{
                    Tools.showLongToast(mContext, msg.obj.toString());
                }
                this.removeMessages(CMD_DELETEMESSAGE_RESULT);
                break;
                
            // Sent just before CMD_SHOW_SEARCH_LISTVIEW, so the user list is already visible when
            // its adapter is set; messages to one handler are processed in the order they were
            // sent.
            case CMD_CHANG_LISTVIEW:  
                changeListView(1);
                this.removeMessages(CMD_CHANG_LISTVIEW);
                break;
            // A load-more request returned nothing or failed. The PAGE_SIZE step taken before the
            // request is undone (for example, 20 back to 10), so the next stop at the bottom asks
            // for the same page again, and the scroll listeners are re-attached.
            case CMD_NO_MORE:  
                mStartpos=mStartpos-PAGE_SIZE;
                bindEvent();
                this.removeMessages(CMD_NO_MORE);
                break;
            // Same rollback, applied to the search list's own offset.
            case CMD_NO_MORE_USER:  
                mUserStartpos=mUserStartpos-PAGE_SIZE;
                bindEvent();
                this.removeMessages(CMD_NO_MORE_USER);
                break;
            }
        }
    };
 // 切换 消息列表 与 用户列表
    private void changeListView(int index){
        // 0 shows the mention/message list and hides the search list; any other value does the
        // opposite. Only visibility changes; adapters and data stay as they are.
        if(index==0){
            mListView.setVisibility(View.VISIBLE);
            mUserView.setVisibility(View.GONE);
        }
        else{
            mListView.setVisibility(View.GONE);
            mUserView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Removes the loading footer and binds a new adapter over the current source of the list mType
     * selects, so the view matches what is loaded. CMD_NO_DATE calls it when a first page comes
     * back empty.
     */
    private void clearOldData() {
        
        if(mListView.getFooterViewsCount()>0){
            mListView.removeFooterView(loadingLayout);
        }
        if(mType==0){
            mAdapter = new WeiboDataAdapter(this,mListView);
            mAdapter.setDataSource(mWeiboListSource);
            mListView.setAdapter( mAdapter ); 
            mAdapter.notifyDataSetChanged();
        }
        else{
            messageListAdapter = new MessageListAdapter(this,mListView);
            messageListAdapter.setDataSource(mMessageListSource);
            mListView.setAdapter( messageListAdapter ); 
            messageListAdapter.notifyDataSetChanged();
        }

    }
    
    /**
     * Restores this activity as the scroll listener on both lists. Each load-more calls
     * unbindEvent before its request, so further idle events cannot start a second request for the
     * next page while one is pending.
     */
    private void bindEvent() {
        Log.d(TAG, "bindEvent>>>>>>>>>>>>>>>>");
        mListView.setOnScrollListener(this);
        mUserView.setOnScrollListener(this);
        
    }


    /**
     * The success, empty and failure paths of a started next-page request each end in a handler
     * case that calls bindEvent again.
     */
    private void unbindEvent() {
        Log.d(TAG, "unbindEvent>>>>>>>>>>>>>>>>");
        mListView.setOnScrollListener(null);
        mUserView.setOnScrollListener(null);
    }
    
    
    /**
     * The base class inflates the layout with its custom header. init must come after it because
     * init looks up views in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.v(TAG,"onCreate");
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.weibo_mention_list);
        init();
    }
    
 // config
    @Override
    public void onConfigurationChanged(Configuration config) {
        // config 设备改变的时候调用此方法
        super.onConfigurationChanged(config);  
    }
    
    /**
     * Extends the base footer setup: it refreshes the unread display and routes the bottom tab
     * buttons to this activity's onClick, which switches on their ids.
     */
    @Override
    protected void initFooter(){
        super.initFooter();
        displayUnread();
        if(layoutFooter!=null){
            btn_home_near.setOnClickListener(this);
            btn_home_camera.setOnClickListener(this);
            btn_home_me.setOnClickListener(this);
            btn_home_more.setOnClickListener(this);
            btn_home_mention.setOnClickListener(this);
        }
    }
    
    /**
     * Wires up every view, builds the loading footer in code, and creates the blog service before
     * loading the first mention page. mType and isRefresh start at 0, so this first fetch shows
     * the progress overlay.
     */
    private void init(){
        Log.d(TAG,"init>>>>>>>>>>>>>>>>>>>>>") ;
        mContext=this;
        
        refreshLayout=(LinearLayout)findViewById(R.id.refresh_layout);
        
        // The footer is a horizontal row holding a spinner and a loading label, wrapped in a
        // centered container. That container is what gets added to and removed from the lists as
        // paging requires.
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(this);
        lay.addView(progressBar, WClayoutParams); //先添加 进度条
        TextView textView = new TextView(this);       //再建立 一个  文本
        textView.setText(getString(R.string.menuLoadingData));              //这个文本的 内容就是  载入数据
        textView.setGravity(Gravity.CENTER_VERTICAL);       //然后 就是 这个 文本的  居中 取向
        textView.setTextColor(Color.BLACK);
        lay.addView(textView, FFlayoutParams);      //添加文本
        lay.setGravity(Gravity.CENTER);                              //整体居中
        
        loadingLayout = new LinearLayout(this);           // 新建一个线性 布局
        loadingLayout.setBackgroundColor(Color.TRANSPARENT); 
        loadingLayout.setBackgroundResource(0); 
        loadingLayout.addView(lay, WClayoutParams); // 这个最终的布局   添加 了个圈圈 ,文本
        loadingLayout.setGravity(Gravity.CENTER);       // 文本居中
        
        layoutProgress=(LinearLayout)findViewById(R.id.layoutProgress);
        
        btnRefresh=(ImageButton)findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        
        layoutWeiBoTitle=(LinearLayout)findViewById(R.id.appTitle);
        layoutWeiBoBottom=(LinearLayout)findViewById(R.id.layoutweiboBottom);
        
        mListView= (ListView)findViewById(R.id.weiboListView);
        mUserView= (ListView)findViewById(R.id.userListView);
        
        tabMention=(TextView)findViewById(R.id.tab_mention);
        tabMessage=(TextView)findViewById(R.id.tab_message);
        messageTitle=(LinearLayout)findViewById(R.id.messageTitle);
        
  
        sendLayout=(LinearLayout)findViewById(R.id.sendLayout);
        
        btnPostSend=(ImageButton)findViewById(R.id.btnPostSend);
        
        btnInbox =(TextView)findViewById(R.id.btn_inbox);
        btnOutbox =(TextView)findViewById(R.id.btn_outbox);
        btnSendMessage =(TextView)findViewById(R.id.btn_sendMessage);
        btnSearch=(Button)findViewById(R.id.btnSearch);
        
        replyTo=(EditText)findViewById(R.id.reply_to);
        replyContent=(EditText)findViewById(R.id.reply_content);
        
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        
        mUserView.setOnScrollListener(this);
        mUserView.setOnItemClickListener(this);
        
        tabMention.setOnClickListener(this);
        tabMessage.setOnClickListener(this);
        
        btnInbox.setOnClickListener(this);
        btnOutbox.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSendMessage.setOnClickListener(this);
        btnPostSend.setOnClickListener(this);
        
        // Both services come from RoadQuManager; all network calls below use mBlog.
        mBlog =RoadQuManager.buildBlogImpl();
        mNear =RoadQuManager.buildNearImpl();

        // Highlights the mention tab in the base class's bottom bar.
        setTailButtonClickStyle( R.id.main_tab_mention);
        getMyMention();
    }
    
    /**
     * Runs on every return to the screen, so the unread counts and the highlighted bottom tab are
     * refreshed after visiting other activities.
     */
    @Override
    protected void onResume(){
        super.onResume();
        showNotify("MentionBlogActivity");
        displayUnread();
        setTailButtonClickStyle(R.id.main_tab_mention);
    }
    

    // mListView  item 点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The clicked row's parent is the list itself. Its tag tells the search list ("user") from
        // the main list, since both lists share this listener.
        ListView v=(ListView)view.getParent();
        if(v.getTag().equals("user")){
            // The position is checked against the data size, so a click on the footer row, which
            // sits after the last item, does nothing. Picking a user copies the nickname into the
            // recipient field and switches back to the main list.
            if(mUserListSource!=null && mUserListSource.size()>0 && position < mUserListSource.size()){
                replyTo.setText(mUserListSource.get(position).getNickname());
                changeListView(0);
            }
        }
        else{

            if(mWeiboListSource!=null && mWeiboListSource.size()>0 && position < mWeiboListSource.size()){
                // Only mention rows open a detail screen. The selected blog is handed over through
                // the static setter on BlogVO rather than through the Intent.
                if((mListView.getFooterViewsCount()==0 || mListView.getFooterViewsCount()==1) && mType==0){
                    BlogVO.setDetailblog(mWeiboListSource.get(position));
                    
                    Intent it=new Intent(this,WeiboDetailListActivity.class);
                    startActivity(it);
                    startAnim();
                }
            }
        }
    }
    

    // listView 滚动监听  接口 
    @Override
    public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int totalItemCount) {
        ListView view=(ListView)absListView;
        Log.d(TAG,"onScroll>>>>>>>>>>>>>>>>>>>"+view.getTag()) ;
        // On the search list, the footer is removed once the last visible index reaches the server
        // total. For example, with a total of 12 and 8 rows visible from row 5, 5 + 8 - 1 = 12
        // removes it.
        if(view.getTag().equals("user")){
            mLastItem = firstItem + visibleItemCount-1;
            if(mLastItem >=mUserTotalCount){
                mUserView.removeFooterView(loadingLayout);
            }
        }
        else{
            // Any change of the first visible row sets autoRefresh. Coming back to row 0 after
            // that lets the next idle state reload the first page.
            if(this.firstvisibleItem!=firstItem){
                autoRefresh=true;
            }
            this.firstvisibleItem=firstItem;
            mLastItem = firstItem + visibleItemCount-1;
            // Example: with a total of 25, all 25 rows loaded and 8 rows visible from row 18, 18 +
            // 8 = 26 is at least 25, so the footer is removed. With 10 of 25 loaded, the footer is
            // the 11th row and the sum cannot reach 25, so the footer stays.
            if(firstItem + visibleItemCount>=mTotalCount){
                mListView.removeFooterView(loadingLayout);
            }
            
        }
            
    }


    // listView 滚动状态监听器  接口 
    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {
        Log.d(TAG,"onScrollStateChanged>>>>>>>>>>>>>>>>>>>>") ;
        ListView view=(ListView)absListView;
           // scrollState  表示  状态 , 0 空闲,1手指触摸滚动,2惯性滑动,
            if(state == OnScrollListener.SCROLL_STATE_IDLE){
                if(view.getTag().equals("user")){
                    if(userListAdapter!=null && mLastItem == userListAdapter.getCount()){
                        // The offset is advanced before the request and rolled back by
                        // CMD_NO_MORE_USER if nothing comes back.
                        mUserStartpos=mUserStartpos+PAGE_SIZE;
                        Log.d(TAG,"loadMoreUserList>>>>>>>>>>>>>>>") ;
                        loadMoreUserList();
                    }
                }
                else{
                    if(mType==0){
                        if(mAdapter!=null && mLastItem == mAdapter.getCount()){
                            mStartpos=mStartpos+PAGE_SIZE;
                            loadMoreMentionMe();
                        }
                        else if(mAdapter!=null && firstvisibleItem == 0 && autoRefresh){
                            autoRefresh=false;
                            mStartpos=0;
                            isRefresh=1;
                            getMyMention();
                        }
                    }
                    else{
                        // Messages page through the same mStartpos as mentions; messageType picks
                        // the inbox or the outbox request.
                        if(messageListAdapter!=null && mLastItem == messageListAdapter.getCount()){
                            mStartpos=mStartpos+PAGE_SIZE;
                            if(messageType==0){
                                Log.d(TAG,"loadMoreMessageInBox>>>>>>>>>>>>>>>") ;
                                loadMoreMessageInBox();
                            }
                            else{
                                Log.d(TAG,"loadMoreMessageOutBox>>>>>>>>>>>>>>>") ;
                                loadMoreMessageOutBox();
                            }
                        }
                        else if(messageListAdapter!=null && firstvisibleItem == 0 && autoRefresh){
                            autoRefresh=false;
                            mStartpos=0;
                            isRefresh=1;
                            if(messageType==0){
                                Log.d(TAG,"getMessageInBox>>>>>>>>>>>>>>>") ;
                                getMessageInBox();
                            }
                            else{
                                Log.d(TAG,"getMessageOutBox>>>>>>>>>>>>>>>") ;
                                getMessageOutBox();
                            }
                        }
                    }
                }// 从 服务器 端 拿取 数据 插入到 适配器当中
                
            }
            
    }
    // 顶部工具 条监听 
    @Override
    public void onClick(View v) {
        // One Intent is created up front and used only by the bottom-tab cases. Each of those
        // cases also plays the base class's transition through startAnim.
        Intent itemintent=new Intent();
        switch (v.getId()) {
        // Manual refresh closes the compose panel, returns to the main list, and reloads the first
        // page of whatever mType and messageType currently select, using the refresh strip instead
        // of the overlay.
        case R.id.btn_refresh:
            hideReplyWindow();
            changeListView(0);
            mStartpos=0;
            isRefresh=1;
            if(mType==0){
                getMyMention();
            }
            else{
                if(messageType==0){
                    getMessageInBox();
                }
                else{
                    getMessageOutBox();
                }
            }
            
            break;
        // The recipient field holds the search term. A non-empty term starts a search and then
        // hides the keyboard; an empty one only shows a hint.
        case R.id.btnSearch:

            if(!CString.isNullOrEmpty(replyTo.getText().toString())){
                searchUserList();
                hideInput();
            }
            else{
                Tools.showLongToast(mContext, getString(R.string.near_hint));
            }
            
            break;
        case R.id.main_tab_me:      //创建   MainBlogActivity
            itemintent.setClass(mContext, MainBlogActivity.class);
            startActivity(itemintent);
            startAnim();
            break;
        case R.id.main_tab_near:       // 创建  DiscoverActivity
            itemintent.setClass(mContext, DiscoverActivity.class);
            startActivity(itemintent);
            startAnim();
            break;
        case R.id.main_tab_camera:     // 创建  PostWeiboActivity
            itemintent.setClass(mContext, PostWeiboActivity.class);
            // The post screen reads its input from the static PostIinfoVO, so that state is
            // cleared and its origin set to "image" before the screen starts.
            PostIinfoVO.clearAll();
            PostIinfoVO.setFrom("image");
            startActivity(itemintent);
            startAnim();
            break;
        case R.id.main_tab_more:    //创建  MoreMenuActivity   
            itemintent.setClass(mContext, MoreMenuActivity.class);
            startActivity(itemintent);
            startAnim();
            break;
            
        // Switching boxes sets mType and messageType before the fetch, because the handler and the
        // scroll logic read them to choose the adapter, the footer and the next-page request.
        case R.id.btn_inbox:    
            hideReplyWindow();
            changeListView(0);
            isRefresh=0;
            mType=1;
            messageType=0;
            resetMessageStyle();
            getMessageInBox();
            break;
        case R.id.btn_outbox:  
            hideReplyWindow();
            changeListView(0);
            isRefresh=0;
            mType=1;
            messageType=1;
            resetMessageStyle();
            getMessageOutBox();
            break;
        // Opens the compose panel with both fields emptied.
        case R.id.btn_sendMessage:
            showReplyWindow();
            break;
        // Mention tab: sets mType to 0, updates the tab highlight, and loads the first mention
        // page with the progress overlay.
        case R.id.tab_mention:         //点击 提到我 tab 时候的 处理 
            hideReplyWindow();
            changeListView(0);
            isRefresh=0;
            mType=0;
            resetBtnStyle();
            getMyMention();
            break;    
        case R.id.tab_message:               // 可以 发送 Msg 的界面 
            hideReplyWindow();
            changeListView(0);
            isRefresh=0;
            mType=1;
            messageType=0;
            resetBtnStyle();
            resetMessageStyle();
            getMessageInBox();
            break;
        // Checks run in this order: both fields non-blank after trimming, recipient not the
        // signed-in user's own nickname (case ignored), content at most 200 characters. Only then
        // does postSend run; a 201-character message shows the too-long toast.
        case R.id.btnPostSend:                              // 主界面 的 发送按钮  
            String userNickName=getUserVO().getNickname();
            
            if(CString.isNullOrEmpty(replyTo.getText().toString().trim()) || CString.isNullOrEmpty(replyContent.getText().toString().trim())){
                Tools.showLongToast(mContext, getString( R.string.mention_reply_content_empty));
            }
            else{
                if(replyTo.getText().toString().equalsIgnoreCase(userNickName)){
                    Tools.showLongToast(mContext, getString(R.string.mention_reply_no_yourself));
                }
                else if(replyContent.getText().toString().length()>200){
                    Tools.showLongToast(mContext, getString(R.string.mention_reply_too_long));
                }
                else{
                    postSend();
                }
            }
            
            break;

        default:
            break;
        }
    }


    
    // 隐藏软键盘
    private void hideInput(){
        // The keyboard is hidden after a 100 ms delay on a Timer thread, using whichever view has
        // focus at that moment.
        Timer timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 隐藏软键盘
                 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
             }
        }
            , 100);
    }

    
    /**
     * A new search always starts at offset 0. The worker replaces mUserListSource: a non-empty
     * result first switches to the user list and then builds its adapter, an empty one goes
     * through CMD_NO_DATE, and a null result only leads to the overlay being closed.
     */
    private void searchUserList(){
        if(Tools.isNetworkAvailable(this)){
            mUserStartpos=0;
            mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);

            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mUserStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                // The nickname is encoded with the one-argument URLEncoder.encode, which uses the
                // platform default charset.
                params.put("name", URLEncoder.encode(replyTo.getText().toString()));
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            
                            Log.d(TAG,"searchFansList>>>>>>>>>>>>>>>>>>>>>>>>.");
                            mUserListSource = mBlog.searchUser(mHandler, "https://www.travelhub.example/api/mobile/search/searchuser", params);
                            if(mUserListSource!=null){  //发送更新列表 Message
                                if(mUserListSource.size()>0){
                                    mHandler.sendEmptyMessage(CMD_CHANG_LISTVIEW );
                                    mHandler.sendEmptyMessage(CMD_SHOW_SEARCH_LISTVIEW);
                                }
                                else{
                                    mHandler.sendEmptyMessage(CMD_NO_DATE);
                                }
                            }
                            
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+e.getMessage(), e);
                            
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                        // Sent after success and after both caught failures, so the overlay shown
                        // at the start is hidden once the request ends.
                        mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    
    /**
     * Fetches the next search page at mUserStartpos, which onScrollStateChanged has already
     * advanced. Scroll listeners stay off until CMD_SHOW_SEARCH_MORE or CMD_NO_MORE_USER turns
     * them back on. A failure sends both the network-failure command and the offset rollback.
     */
    private void loadMoreUserList() {
        if(Tools.isNetworkAvailable(this)){
            HashMap<String, String> params = new HashMap<String, String>();
            unbindEvent();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mUserStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                params.put("name", URLEncoder.encode(replyTo.getText().toString()));
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        // The previous staging list was already copied into mUserListSource, so
                        // clearing it here does not affect the rows on screen.
                        if(mTempUserListSource!=null){
                            mTempUserListSource.clear();
                        }
                        try {
                            mTempUserListSource=mBlog.searchUser(mHandler, "https://www.travelhub.example/api/mobile/search/searchuser", params);
                            if(mTempUserListSource!=null && mTempUserListSource.size()>0){
                                mHandler.sendEmptyMessage(CMD_SHOW_SEARCH_MORE);
                            }
                            else{
                                mHandler.sendEmptyMessage(CMD_NO_MORE_USER);
                            }
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE_USER);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE_USER);
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    
    /**
     * Both fields are cleared each time the panel opens, so the reply listener must set the
     * recipient after calling this.
     */
    private void showReplyWindow(){
        replyTo.setText("");
        replyContent.setText("");
        
        sendLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideReplyWindow(){
        sendLayout.setVisibility(View.GONE);
    }
    
    /**
     * Deletes one message by id on a worker thread and reports the server's string result through
     * CMD_DELETEMESSAGE_RESULT; on success the handler reloads the current box.
     */
    private void deleteMessage(final String mid){
        Log.d(TAG,"deleteMessage>>>>>>>>>>>>>>>>>>>>>>>");
        
        if(Tools.isNetworkAvailable(this)){

            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("id", mid);
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        String result;
                        try {
                            result = mBlog.deleteMessage(mHandler, "https://www.travelhub.example/api/mobile/message/delete", params);
                            Message msg=new Message();
                            msg.what=CMD_DELETEMESSAGE_RESULT;
                            msg.obj=result;
                            mHandler.sendMessage(msg);
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyMention:"+e.getMessage(), e);
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
        
    }
    
    /**
     * Sends a private message to the nickname in replyTo, with nickname and content both
     * URL-encoded in the request map. The result string goes to CMD_SENDMESSAGE_RESULT, which
     * closes the panel when the result is "true".
     */
    private void postSend() {
        Log.d(TAG,"postSend>>>>>>>>>>>>>>>>>>>>>>>");
        if(Tools.isNetworkAvailable(this)){
            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("nickname", URLEncoder.encode(replyTo.getText().toString()));
                params.put("content", URLEncoder.encode(replyContent.getText().toString()));
                
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            String result=mBlog.sendMessage(mHandler, "https://www.travelhub.example/api/mobile/message/send", params);
                            Message msg=new Message();
                            msg.what=CMD_SENDMESSAGE_RESULT;
                            msg.obj=result;
                            mHandler.sendMessage(msg);
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyMention:"+e.getMessage(), e);
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
        
    }
    
    /**
     * Highlights the mention or message tab according to mType, and shows the inbox/outbox bar
     * only for messages.
     */
    private void resetBtnStyle(){
        if(mType==0){
            tabMention.setBackgroundResource(R.drawable.pic_switch_on);
            tabMessage.setBackgroundResource(R.drawable.blog_switch_off);
            messageTitle.setVisibility(View.GONE);
        }
        else{
            tabMention.setBackgroundResource(R.drawable.pic_switch_off);
            tabMessage.setBackgroundResource(R.drawable.blog_switch_on);
            messageTitle.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The selected box is drawn in gray and the other in white; messageType 0 selects the inbox.
     */
    private void resetMessageStyle(){
        if(messageType==0){
            btnInbox.setTextColor(this.getResources().getColor(R.color.gray));
            btnOutbox.setTextColor(this.getResources().getColor(R.color.white));
        }
        else{
            btnInbox.setTextColor(this.getResources().getColor(R.color.white));
            btnOutbox.setTextColor(this.getResources().getColor(R.color.gray));
        }
        
    }
    /**
     * Loads the first mention page. isRefresh decides the indicator (overlay when it is not 1,
     * refresh strip when it is 1) and is passed through to getMentionMeWeiBoList. mStartpos is
     * reset to 0 here regardless of what the caller set.
     */
    private void getMyMention(){
        
        if(Tools.isNetworkAvailable(this)){
            if(isRefresh!=1){
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            }
            else{
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            
            HashMap<String, String> params = new HashMap<String, String>();
            mStartpos=0;
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mWeiboListSource = mBlog.getMentionMeWeiBoList(mHandler,"https://www.travelhub.example/api/mobile/blog/mentionlist", params,isRefresh,"MentionMeBlog");
                            // The refresh strip is turned off as soon as the call returns, whether
                            // or not data came back. The failure paths turn it off through
                            // CMD_NET_FAIL instead.
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                            // A null result sends no display command, so the previous rows stay on
                            // screen.
                            if(mWeiboListSource!=null){
                                if(mWeiboListSource.size()>0){
                                    mHandler.sendEmptyMessage(CMD_SHOW_LISTVIEW );
                                }
                                else{
                                    mHandler.sendEmptyMessage(CMD_NO_DATE);
                                }
                            }
                            
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyMention:"+e.getMessage(), e);
                            
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                        
                        // The overlay is closed only for non-refresh loads, mirroring how it was
                        // opened; a refresh ends through CMD_REFRESH_OFF.
                        if(isRefresh!=1){
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                        }
                    }
                    
                    
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    
    /**
     * Fetches the next mention page at mStartpos, which the scroll handler has already advanced by
     * PAGE_SIZE, passing the literal 2 in place of isRefresh. Empty, null and failed results all
     * send CMD_NO_MORE, so the offset steps back and the scroll listeners return.
     */
    private void loadMoreMentionMe() {
        if(Tools.isNetworkAvailable(this)){
            unbindEvent();
            
            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        if(mMoreWeiboList!=null){
                            mMoreWeiboList.clear();
                        }
                        try {
                            mMoreWeiboList=mBlog.getMentionMeWeiBoList(mHandler,"https://www.travelhub.example/api/mobile/blog/mentionlist", params,2,"MentionMeBlog");
                            if(mMoreWeiboList!=null && mMoreWeiboList.size()>0){
                                mHandler.sendEmptyMessage(CMD_SHOW_MORE);
                            }
                            else{
                                mHandler.sendEmptyMessage(CMD_NO_MORE);
                            }
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    


    /**
     * Inbox first page: same flow as getMyMention, but it fills mMessageListSource and ends in
     * CMD_SHOW_INBOX_LISTVIEW, which also clears unread message marks.
     */
    private void getMessageInBox() {
        
        if(Tools.isNetworkAvailable(this)){
            if(isRefresh!=1){
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            }
            else{
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            
            HashMap<String, String> params = new HashMap<String, String>();
            mStartpos=0;
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mMessageListSource = mBlog.getMessageInboxList(mHandler,"https://www.travelhub.example/api/mobile/message/inboxs", params,isRefresh,"MentionMeBlog");
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                            if(mMessageListSource!=null){
                                if(mMessageListSource.size()>0){
                                    mHandler.sendEmptyMessage(CMD_SHOW_INBOX_LISTVIEW );
                                }
                                else{
                                    mHandler.sendEmptyMessage(CMD_NO_DATE);
                                }
                            }
                            
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyMention:"+e.getMessage(), e);
                            
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                        
                        if(isRefresh!=1){
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                        }
                    }
                    
                    
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }


    /**
     * Next inbox page: the result is staged in mTempMessageListSource and merged by
     * CMD_SHOW_INBOX_MORE, with the CMD_NO_MORE rollback on an empty or failed result.
     */
    private void loadMoreMessageInBox() {
        if(Tools.isNetworkAvailable(this)){
            unbindEvent();
            
            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        if(mTempMessageListSource!=null){
                            mTempMessageListSource.clear();
                        }
                        try {
                            mTempMessageListSource=mBlog.getMessageInboxList(mHandler,"https://www.travelhub.example/api/mobile/message/inboxs", params,2,"MentionMeBlog");
                            if(mTempMessageListSource!=null && mTempMessageListSource.size()>0){
                                mHandler.sendEmptyMessage(CMD_SHOW_INBOX_MORE);
                            }
                            else{
                                mHandler.sendEmptyMessage(CMD_NO_MORE);
                            }
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    
    /**
     * Outbox first page: it calls the same getMessageInboxList method as the inbox and differs
     * only in the endpoint. The result is shown with message type 1.
     */
    private void getMessageOutBox() {
        
        if(Tools.isNetworkAvailable(this)){
            if(isRefresh!=1){
                mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
            }
            else{
                mHandler.sendEmptyMessage(CMD_REFRESH_ON);
            }
            
            mStartpos=0;
            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        try {
                            mMessageListSource = mBlog.getMessageInboxList(mHandler,"https://www.travelhub.example/api/mobile/message/outboxs", params,isRefresh,"MentionMeBlog");
                            mHandler.sendEmptyMessage(CMD_REFRESH_OFF);
                            if(mMessageListSource!=null){
                                if(mMessageListSource.size()>0){
                                    mHandler.sendEmptyMessage(CMD_SHOW_OUTBOX_LISTVIEW );
                                }
                                else{
                                    mHandler.sendEmptyMessage(CMD_NO_DATE);
                                }
                            }
                            
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyMention:"+e.getMessage(), e);
                            
                        } catch (JSONException je) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            Tools.printLog(Log.ERROR, TAG, "MentionBlogActivitygetMyAttention:"+je.getMessage(), je);
                        }
                        
                        if(isRefresh!=1){
                            mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
                        }
                    }
                    
                    
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }


    /**
     * Next outbox page: shares the inbox staging list and rollback command, and differs only in
     * the endpoint and the merge command.
     */
    private void loadMoreMessageOutBox() {
        if(Tools.isNetworkAvailable(this)){
            unbindEvent();
            
            HashMap<String, String> params = new HashMap<String, String>();
            if(getToken()!=null){
                params.put("token", getToken());
                params.put("startpos", String.valueOf(mStartpos));
                params.put("eachpage", String.valueOf(PAGE_SIZE));
                Runnable r = new Runnable(){
                    @Override
                    public void run() {
                        if(mTempMessageListSource!=null){
                            mTempMessageListSource.clear();
                        }
                        try {
                            mTempMessageListSource=mBlog.getMessageInboxList(mHandler,"https://www.travelhub.example/api/mobile/message/outboxs", params,2,"MentionMeBlog");
                            if(mTempMessageListSource!=null && mTempMessageListSource.size()>0){
                                mHandler.sendEmptyMessage(CMD_SHOW_OUTBOX_MORE);
                            }
                            else{
                                mHandler.sendEmptyMessage(CMD_NO_MORE);
                            }
                        } catch (IOException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        } catch (JSONException e) {
                            mHandler.sendEmptyMessage(CMD_NET_FAIL);
                            mHandler.sendEmptyMessage(CMD_NO_MORE);
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(r).start();
            }
        }
        else{
            mHandler.sendEmptyMessage(CMD_NET_FAIL);
        }
    }
    
    /**
     * Shared click handler passed to every adapter. It reads the user id from the clicked view's
     * uIdText child, stores it with an empty nickname and the "detail" origin in static
     * RoadQuContext fields, and then opens UserPofileActivity.
     */
    OnClickListener listener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            Log.d(TAG,"listener>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            TextView text=(TextView)v.findViewById(R.id.uIdText);
            
            Intent it=new Intent();
            // 设置返回界面 和来自的界面 信息 
            RoadQuContext.userPofileUid=text.getText().toString();
            RoadQuContext.userPofileNickName="";
            RoadQuContext.userPofileFrom="detail";
            // 设置 下一个  Activity 参数 
            it.setClass(MentionBlogActivity.this, UserPofileActivity.class);
            startActivity(it);
            startAnim();
        }
        
    };
    
    /**
     * The clicked view's id is used directly as the index into mMessageListSource, so each delete
     * button's id must hold its row position.
     */
    OnClickListener deletelistener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            hideReplyWindow();
            int position=v.getId();
            MessageVO vo=mMessageListSource.get(position);
            Log.d(TAG,"deletelistener>>>>>>>>>>>>>>>>>>>>>>>mid:"+vo.getMid());
            deleteMessage(vo.getMid());
        }
        
    };
    
    /**
     * Uses the same position-in-id convention as the delete listener. showReplyWindow clears both
     * fields, so the recipient nickname must be set after it, as done here.
     */
    OnClickListener replylistener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            Log.d(TAG,"replylistener>>>>>>>>>>>>>>>>>>>>>>>") ;
            int position=v.getId();
            MessageVO vo=mMessageListSource.get(position);
            Log.d(TAG,"deletelistener>>>>>>>>>>>>>>>>>>>>>>>nickName:"+vo.getNickName());
            showReplyWindow();
            replyTo.setText(vo.getNickName());
        }
        
    };
}
