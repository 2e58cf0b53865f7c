/*
 * Drives the "more" menu screen: eight menu rows and the footer tabs all share one click handler,
 * which opens another activity, checks the server for a newer version, or shows a confirmation or
 * about dialog. The version check runs on a background thread and posts message codes to mHandler,
 * which turns them into toasts or the update dialog on the thread that owns the handler. The
 * fetched version is kept in the static newVersion so dialogUpdate can show it. Logging out clears
 * the saved token in shared preferences, sends the user to the home screen and then ends the
 * process.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;

/**
 * The activity is its own click listener for every menu row and footer tab, so onClick dispatches
 * on the clicked view's id.
 */
public class MoreMenuActivity extends BaseActivity implements View.OnClickListener{
    
	private static final String TAG = "MoreMenuActivity";
	/**
	 * Set in onCreate before anything else reads it; getVersion and the dialogs depend on it being
	 * non-null.
	 */
	private Context mContext;
	private LinearLayout layoutPersonal;//个人资料
	private LinearLayout layoutUseraccount;//账户安全
	private LinearLayout layoutUpdate;//检测新版本
	private LinearLayout layoutClear;//清除缓存
	private LinearLayout layoutFeedback;//意见反馈
	private LinearLayout layoutAbout;//关于
	private LinearLayout layoutHelp;//帮助
	private LinearLayout layoutExit;//退出
	
	/**
	 * Reassigned each time buildAboutDialog runs; the progress callback hides whichever overlay
	 * was assigned last.
	 */
	private LinearLayout layoutProgress;
    private IBlog mBlog;
    private final static int CMD_BIND_HOME_KEY = 111;
    /**
     * Written by the background thread in getLastVersion and read by dialogUpdate once
     * CMD_VERSION_UPDATE reaches the handler, so the value shown is the one fetched by the latest
     * check.
     */
    private static String newVersion ;
    /**
     * Message codes for mHandler; they only need to be distinct from each other within its switch.
     */
    private final static int CMD_VERSION_UPDATE = 110;
    private final static int CMD_VERSION_UPDATING = 109;
    private final static int CMD_VERSION_ISLAST = 108;
    private final static int CMD_NET_FAIL = 55;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initLayout, because findViewById returns null until the
		// content view exists.
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.more_menu);
		mContext = this;
		
		initLayout();
	}
	
	/**
	 * Every row gets this activity as its listener, the more tab is highlighted, and mBlog is
	 * built here so the update row can use it later.
	 */
	private void initLayout(){
		layoutPersonal = (LinearLayout) findViewById(R.id.layout_personal);
		layoutPersonal.setOnClickListener(this);
		
		layoutUseraccount = (LinearLayout) findViewById(R.id.layout_useraccount);
		layoutUseraccount.setOnClickListener(this);
		
		layoutUpdate = (LinearLayout) findViewById(R.id.layout_update);
		layoutUpdate.setOnClickListener(this);
		
		layoutClear = (LinearLayout) findViewById(R.id.layout_clear);
		layoutClear.setOnClickListener(this);
		
		layoutFeedback = (LinearLayout) findViewById(R.id.layout_feedback);
		layoutFeedback.setOnClickListener(this);
		
		layoutAbout = (LinearLayout) findViewById(R.id.layout_about);
		layoutAbout.setOnClickListener(this);
		
		layoutHelp = (LinearLayout) findViewById(R.id.layout_help);
		layoutHelp.setOnClickListener(this);
		
		layoutExit = (LinearLayout) findViewById(R.id.layout_exit);
		layoutExit.setOnClickListener(this);
		
		setTailButtonClickStyle(R.id.main_tab_more);
		mBlog = RoadQuManager.buildBlogImpl();
		
	}
	
	@Override
	protected void initFooter(){
		super.initFooter();
		displayUnread();
		if (layoutFooter != null){
			btn_home_near.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this); 
 
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		//显示未读微博数量
		showNotify(TAG);
		// onClick highlights whichever tab was tapped before leaving, so returning to this screen
		// has to highlight the more tab again.
		setTailButtonClickStyle(R.id.main_tab_more);
	}
	/**
	 * Reads versionName from the package manager; if the package lookup fails it returns the empty
	 * string, which still compares as a normal value in getLastVersion.
	 */
	public String getVersion() { 
    	String vName="";
    	PackageManager pm =mContext.getPackageManager();
    	try { 
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0); 
			vName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		} 
    	
    	Log.d(TAG,"getVersion>>>>>>>>>>>>>>>>>>>>>>>"+vName);
    	return vName; 
    }
    /**
     * Built on the thread that constructs the activity, so handleMessage runs there and can show
     * toasts and dialogs. The worker thread only sends codes. Each removeMessages call drops any
     * queued copies of the same code, so two quick taps produce one toast rather than two.
     */
    private final Handler mHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             switch (msg.what) {
                 case CMD_VERSION_UPDATE:
                 	dialogUpdate();
                 	removeMessages(CMD_VERSION_UPDATE);
                 	break;
                 case CMD_VERSION_UPDATING:
                 	showLongToast(getString(R.string.main_menu_more_newversion));
                 	removeMessages(CMD_VERSION_UPDATING);
                 	break;
                 case CMD_VERSION_ISLAST:
                 	showLongToast(getString(R.string.main_menu_more_isnewversion));
                 	removeMessages(CMD_VERSION_ISLAST);
                 	break;
                case CMD_NET_FAIL:
                	showLongToast(getString(R.string.menuNetFail));
                	removeMessages(CMD_NET_FAIL);
                	break;
               
             }
         }
     };
	 /**
	  * Nothing happens, not even a toast, when getToken() returns null. Otherwise the request runs
	  * on a new thread, because getNewVersion blocks on the network.
	  */
	 public void getLastVersion() {
         final String currentVersion = getVersion(); 
    	 
    	 final HashMap<String,String> params = new HashMap<String, String>();
         if (getToken() != null) {
             params.put("token", getToken());
		
	         Runnable r = new Runnable() {
	             @Override
	             public void run() {
	                 
	                 try {
	                	 Log.d(TAG,"getLastVersion>>>>>>>>>>>>>>>>>>>>>>>>>>");
	                	 // Sent before the request so the user gets feedback while it is running.
	                	 mHandler.sendEmptyMessage(CMD_VERSION_UPDATING);
	                     newVersion = mBlog.getNewVersion(mHandler,"https://www.service.example/api/mobile/version/currentandroid",params);
	                     Log.d(TAG,">>>>>>>>>>>>>>>>currentVersion:"+currentVersion+",newVersion:"+newVersion);
	                     // If the result is null or empty, no further code is sent, so the user
	                     // sees only the earlier toast. IOException and JSONException are only
	                     // logged.
	                     if(!CString.isNullOrEmpty(newVersion))
	                     {
	                    	 // This is plain string inequality, not an ordering. For example, a
	                    	 // current "2.1" with a server "2.2" posts CMD_VERSION_UPDATE, while
	                    	 // "2.1" against "2.1" posts CMD_VERSION_ISLAST. A server value of
	                    	 // "2.0" also counts as an update.
	                    	 if (!currentVersion.equals(newVersion)){
	                    		 //有新版本，发起更新
	                    		 mHandler.sendEmptyMessage(CMD_VERSION_UPDATE);
	                    	 }else{
	                    		 mHandler.sendEmptyMessage(CMD_VERSION_ISLAST);
	                    	 }
	                     } 
	                 }catch (IOException e) {
	                     Tools.printLog(Log.ERROR, TAG, "MoreMenuActivitygetLastVersion:" + e.getMessage(), e);
	                 }catch (JSONException je) {
	                     Tools.printLog(Log.ERROR, TAG, "MoreMenuActivitygetLastVersion:" + je.getMessage(), je);
	                 }
	            
	    		} 
	  		 };
	          new Thread(r).start(); 
         }
     }
    /**
     * The positive button hands the download address to whatever app handles ACTION_VIEW for it.
     * The negative button has no action of its own; the dialog just closes.
     */
    protected void dialogUpdate() {
		Dialog d = new AlertDialog.Builder(this)
    	.setTitle("\u7248\u672c\u66f4\u65b0\u63d0\u9192!")
    	.setMessage("\u53d1\u73b0\u65b0\u7248\u672c"+":"+newVersion+",\u662f\u5426\u4e0b\u8f7d\u66f4\u65b0?")
    	.setPositiveButton("\u4e0b\u8f7d\u66f4\u65b0", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse("https://www.service.example/download/app_latest.apk");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				startAnim();
			} 
    	})
    	.setNegativeButton("\u4ee5\u540e\u518d\u8bf4", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
    	}).create();
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
	}
	@Override
	public void onClick(View v) { 
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
	 
		switch (v.getId()) { 
		
		case R.id.main_tab_me:
			//微卡
			it.setClass(mContext, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_near:
			//搜索
			it.setClass(mContext, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_camera:
			//拍照发布
	    	it.setClass(mContext, PostWeiboActivity.class);
			// PostIinfoVO holds static state, so it is cleared first to keep values from an
			// earlier post from carrying over. The "from" value tells the camera entry and the
			// feedback entry apart.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
	    	startActivity(it);
	    	startAnim();
			break;
		case R.id.main_tab_mention:
			//@我
			it.setClass(mContext, MentionBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.layout_personal:
			it.setClass(this, UserPofileActivity.class);
			// These static fields pass the profile arguments to UserPofileActivity: the current
			// user's uid, a blank nickname and "more" as the source.
			RoadQuContext.userPofileUid = this.getUserVO().getUid();
			RoadQuContext.userPofileNickName = "";
			RoadQuContext.userPofileFrom = "more";
			startActivity(it);
			startAnim();
			break;
		case R.id.layout_useraccount:
			Log.v(TAG,"user account");
			it.setClass(this, UserAccountActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.layout_update:
			//检测新版本
			Log.v(TAG,"check new version>>>>>>>>>>>>>>>>");
			getLastVersion();
			break;
			
		case R.id.layout_clear:
			//清除缓存
			Log.v(TAG,"deleteIconCache>>>>>>>>>>>>>>>>");
			clearCache();
			break;
		case R.id.layout_feedback:
			//意见反馈
			Log.v(TAG,"fankui>>>>>>>>>>>>>>>>");
			it.setClass(mContext, PostWeiboActivity.class);
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("more");
			// Feedback reuses the post screen with the content prefilled, so the user starts
			// typing after that tag.
			PostIinfoVO.setBlogContent("#微建议#");
	    	startActivity(it);
	    	startAnim();
			break;
		case R.id.layout_about:
			Log.v(TAG,"about>>>>>>>>>>>>>>>>");
			buildAboutDialog(mContext);
			break;
		case R.id.layout_help: 
			Log.v(TAG,"help>>>>>>>>>>>>>>>>");
			it.setClass(this, HelpActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.layout_exit: 
			Log.v(TAG,"exit");
			// exit() only shows a confirmation. Nothing is cleared until the user confirms.
			exit();
		default:
			break;
		} 
	}
	/**
	 * Inflates a layout holding a WebView and a progress overlay. The context parameter is used
	 * only for the builder, while the inflater uses this activity.
	 */
	private void buildAboutDialog(Context context) { 
		
		LayoutInflater factory = LayoutInflater.from(this);
		final View entryView = factory.inflate(R.layout.about_roadqu, null);
		WebView  webview  = (WebView) entryView.findViewById(R.id.about_webview);
		layoutProgress = (LinearLayout)entryView.findViewById(R.id.layoutProgress);
		webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) { 
                Log.d(TAG, "onProgressChanged>>>>>" + progress); 
                // The overlay is hidden once progress reaches 90 rather than 100. For example, a
                // callback with 92 hides it even if loading is not complete.
                if (progress >= 90) {	//当前进度大于90时，加载完毕，隐藏进度相关控件
                	layoutProgress.setVisibility(View.GONE); 
                }
            }
        });         
		
        //加载需要显示的网页 
		webview.loadUrl(HttpClient.serverUrl("https://www.service.example/pages/about/aboutmobile.htm"));
        AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle(R.string.about_title);
		d.setView(entryView);
		d.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		Dialog about = d.create();
		about.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		about.show();
	}
 
	/**
	 * 清除缓存
	 */
	private void clearCache(){
		Dialog d = new AlertDialog.Builder(mContext)
    	.setTitle("确认清空缓存数据吗?")
    	.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				FileUtil.deleteCache();
			}
    	})
    	.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
    	}).create();
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
		
	}
	
	/**
	 * On confirm, the stored token is blanked and isFlag is set to false, then committed. After
	 * that the user is sent home, the process is signalled and System.exit ends the VM.
	 */
	public void exit(){
		Dialog d = new AlertDialog.Builder(mContext)
    	.setTitle("确认退出吗?")
    	.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { 
				//清除用户登录信息
				SharedPreferences settings = getSharedPreferences("ZenvarexRoadQu", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("uToken", "");
				editor.putBoolean("isFlag", false);
				editor.commit();
				editor.clear();
				// Launching the home screen in a new task moves the user to the launcher before
				// the process goes away.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				killProcess(mContext);
				System.exit(0);
				
			}
    	})
    	.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
    	}).create();
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
		
	}
	/**
	 * Runs "ps", takes the first output line that contains the package name and sends SIGTERM
	 * (kill -15) to the second whitespace-separated token of that line.
	 */
	private void killProcess(Context context) {
        Log.i(TAG, "killProcess");
        String packageName = context.getPackageName();
        try {
             String processId = "";
            Runtime r = Runtime.getRuntime();

            Process p = r.exec("ps");

            BufferedReader br = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));

            String inline = "";
            // The loop stops at the first line that contains the package name, so a longer package
            // name sharing this prefix could match first if it is listed earlier.
            while ((inline = br.readLine()) != null) {

                if (inline.contains(packageName)) {
                    Log.i(TAG, "" + inline);
                    break;
                }
            }
            br.close();
            // inline is null only when the loop read every line without a match. In that case no
            // signal is sent, and exit() still calls System.exit afterwards.
            if (inline == null) {
                return;
            }
            
            // the second column of the ps line is the process id
            StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
            int count = 0;
            // Example: a line "u0_a55 1234 200 ... com.zenvarex.roadqu" yields "u0_a55" and then
            // "1234", so 1234 is used. A line with a single token leaves that token as the id.
            while (processInfoTokenizer.hasMoreTokens()) {
                count++;
                processId = processInfoTokenizer.nextToken();
                if (count == 2) {
                    break;
                }
            }

            Log.e(TAG, "kill process : " + processId);
            r.exec("kill -15 " + processId);
        } catch (IOException ex) {
            // A failure to run ps or kill is only logged, and the caller goes on to System.exit
            // regardless.
            Log.e(TAG, "" + ex.getStackTrace());
        }
	}
}
