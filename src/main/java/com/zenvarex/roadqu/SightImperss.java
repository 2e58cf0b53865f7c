/*
 * Shows a place's impressions as a cloud of coloured, randomly sized text labels scattered over an
 * absolute layout, lets the user drag each label within the screen, and sends new impressions to
 * the server. The shared comma-separated string RoadQuContext.sightImpress is the source:
 * buildTextList splits it into MyText entries with colour, size and position, and displayText
 * turns those into TextViews. Adding runs from the dialog through mHandler: CMD_ADD_IMPRESS_KEY
 * runs addImpress, which calls mBlog on a worker thread and posts the reply back as
 * CMD_SHOW_RESULT. On success that case appends the text to the shared string and rebuilds the
 * cloud, with all view changes made on the main thread.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.IBlog;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class SightImperss extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Set by the dialog's confirm button before CMD_ADD_IMPRESS_KEY is sent; read by addImpress
	 * for the request and again by CMD_SHOW_RESULT to append the accepted text.
	 */
	private static String impressText;
	private static Context mContext;
	private static final int CMD_BIND_HOME_KEY = 0;
	private static final int CMD_ADD_IMPRESS_KEY = 1;
	private static final int CMD_CLOSE_PROGRESS_BAR = 3;
	private static final int CMD_NET_FAIL = 55;
	private static final int CMD_SHOW_PROGRESS_BAR = 2;
	private static final int CMD_SHOW_RESULT = 4;
	private ImageView btnBack,btnAddImpress;
	private static String TAG="SightImperss";
	private IBlog mBlog;
	private String[] impress = {};
	private LinearLayout layoutProgress;
	AbsoluteLayout impressLayout;
	/**
	 * Chosen by impression index modulo 10, so the eleventh impression reuses the first colour.
	 */
	private int[]colors = {Color.rgb(0xFF, 00, 00),
							Color.rgb(0xFF, 0xFF, 0X00),
							Color.rgb(0X0, 0xFF, 0X00),
							Color.rgb(00, 0xFF, 0xFF),
							Color.rgb(0xFF, 00, 0xFF),
							Color.rgb(0xFF, 0xFF, 0xFF),
							Color.rgb(0xef, 0x9c, 0x00),
							Color.rgb(0xed,0x6c,0x9e),
							Color.rgb(0x8d, 0xcf, 0xf4),
							Color.rgb(0x00,0xa8, 0xec)};
	/**
	 * Indexed by getRandomSize with a random index from 0 to 9.
	 */
	private int[]sizes = {15,16,17,18,19,20,21,22,23,24};
	private int screenWidth,screenHight;
	/**
	 * Subtracted from the screen height both when spacing rows in getPaddingY and when clamping
	 * drags in onTouch.
	 */
	private int titleHight = 60;
	private ArrayList<MyText> textList = new ArrayList<MyText>();
	/**
	 * Each case removes pending messages with its own what after running, so repeats queued before
	 * it are dropped rather than run again.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
				case CMD_BIND_HOME_KEY:
					bindHomeKey();
					removeMessages(CMD_BIND_HOME_KEY);
					break;
				case CMD_ADD_IMPRESS_KEY:
					addImpress();
					removeMessages(CMD_ADD_IMPRESS_KEY);
					break;
				case CMD_SHOW_PROGRESS_BAR:
					layoutProgress.setVisibility(View.VISIBLE);
					removeMessages(CMD_SHOW_PROGRESS_BAR);
					break;
				case CMD_CLOSE_PROGRESS_BAR:
					layoutProgress.setVisibility(View.GONE);
					removeMessages(CMD_CLOSE_PROGRESS_BAR);
					break;
				case CMD_SHOW_RESULT:
					// A reply of "ok" in any letter case counts as success; any other reply text
					// is shown as the toast itself.
					if(msg.obj.toString().equalsIgnoreCase("ok")){
						Tools.showLongToast(mContext, getString(R.string.menuOperaSuc));
						// 新印象加入后重新显示
						RoadQuContext.sightImpress += (RoadQuContext.sightImpress.trim().length() > 0 ? "," : "") + impressText;
						// Cleared first because displayText adds every label again with ids
						// counting from 0.
						impressLayout.removeAllViews();
						buildTextList();
						displayText();
					}else{
						Tools.showLongToast(mContext, msg.obj.toString());
					}
					removeMessages(CMD_SHOW_RESULT);
					break;
				case CMD_NET_FAIL:
					showLongToast(getString(R.string.menuNetFail));
					// A network failure also hides the progress bar.
					mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
					removeMessages(CMD_NET_FAIL);
					break;
				default:
					break;
			}
		}
	};
	private void bindHomeKey(){
		Log.d(TAG, "bindHomeKey>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
	}
	/**
	 * Runs on the main thread from the Handler; without network it posts CMD_NET_FAIL, and with a
	 * null token it sends nothing and shows nothing.
	 */
	private void addImpress(){
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		final HashMap<String,String> params = new HashMap<String, String>();
		if (getToken()!=null) {
			params.put("token", getToken());
			params.put("id", String.valueOf(RoadQuContext.sightId));
			// The text is URL-encoded here; the id comes from the shared RoadQuContext.sightId.
			params.put("content", URLEncoder.encode(impressText));
			Runnable r = new Runnable() 
			{			
					@Override
					public void run() {
						try
						{
							// Called from the worker thread, so showing and hiding the bar goes
							// through mHandler to reach the main thread.
							mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_BAR);
							String result = mBlog.addImpress(mHandler, "https://www.tripsite.example/api/mobile/area/addimpress", params);
							Message msg = new Message();
							msg.what = CMD_SHOW_RESULT;
							msg.obj = result;
							mHandler.sendMessage(msg);
						} catch (IOException e)
						{
							Tools.printLog(Log.ERROR,TAG,TAG+"loadMoreWeiboList:"+e.getMessage(),e);
						} catch (JSONException e)
						{
							Tools.printLog(Log.ERROR,TAG,TAG+"loadMoreWeiboList:"+e.getMessage(),e);
						}finally{
							// Runs on every outcome, including the exceptions above, and is queued
							// after the result message, so the bar hides after the result is
							// handled.
							mHandler.sendEmptyMessage(CMD_CLOSE_PROGRESS_BAR);
						}					
					}
				};
				new Thread(r).start();
		}
	}
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		// Screen size must be read before init, because buildTextList uses it for positions.
		super.onCreateWithCustomHeader (savedInstanceState,R.layout.sight_impress);
		Display display = getWindowManager().getDefaultDisplay();
		
		screenWidth = display.getWidth();
		screenHight = display.getHeight();
		mContext=this;
		init ();			
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		
		showNotify("SightImperss");	
	}
	
	private void init ()
	{
			
		btnBack = (ImageView)findViewById(R.id.btn_back);
		btnBack.setOnClickListener (this);
		btnAddImpress = (ImageView)findViewById(R.id.btn_addImpress);
		btnAddImpress.setOnClickListener (this);
		impressLayout = (AbsoluteLayout) findViewById(R.id.impressLayout);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		mBlog = RoadQuManager.buildBlogImpl ();
        buildTextList();
		displayText();
	}
	/**
	 * Quotes are stripped, then the text is split on commas. If the stripped string is empty,
	 * impress keeps its previous array.
	 */
	private void buildTextList(){
		textList.clear();
		String strImpress = RoadQuContext.sightImpress.replaceAll("\"", "").trim();
		if(strImpress.length()>0)
		impress = strImpress.split(",");
		for(int i=0;i<impress.length;i++){
			MyText text =new MyText();
			text.setLength(impress[i].length());
			text.setText(impress[i]);
			text.setColor(colors[i % colors.length]);
			text.setSize(getRandomSize());
			// Needs the size and length set first, since the x range depends on both.
			text.setX(getPaddingX(text));
			text.setY(getPaddingY(i));
			textList.add(text);
		}
	}
	private void displayText(){
		for(int i=0;i<textList.size();i++){
			MyText myText = textList.get(i);
			TextView text = new TextView(mContext);
			// The id equals the list index, matching the index passed to addView.
			text.setId(i);
			text.setText(myText.getText());	
			text.setTextColor(myText.getColor());
			text.setTextSize(myText.getSize());
			text.setOnTouchListener(this);
			text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, myText.getX(), myText.getY());
			impressLayout.addView(text, i, params);	
			Log.d(TAG, "displayText>>>>>>>>>>>>>>>>>>>>>>>>>>\nText:"+myText.getText()+"color:"+myText.getColor()+"size:"+myText.getSize()
					+"x:"+myText.getX()+"y:"+myText.getY());
		}
	}
	/**
	 * Math.random()*10 lies in [0,10), so the cast gives 0 to 9 and the index always fits the ten
	 * sizes.
	 */
	private int getRandomSize(){
		int size = (int)(Math.random()*10);
		return sizes[size];
	}
	//横坐标
	private int getPaddingX(MyText text){
		// Width is estimated as size times character count plus 10. For example, size 20 and 4
		// characters give 90, so on a 480-wide screen x falls in [0,390); a label wider than the
		// screen gets an x of zero or below.
		int textWidth = text.getSize()*text.length+10;
		int padingWidth = screenWidth-textWidth;
		return (int)(Math.random()*padingWidth);
	}
	//纵坐标
	private int getPaddingY(int i){
		int hight = screenHight-titleHight;//垂直方向去掉title_bg
		// Rows are spaced evenly down the screen. For example, 800−60=740 with 5 impressions gives
		// 148 per row, so y is 0, 148, … 592.
		return hight/impress.length*i;
	}
	@Override
	public void onClick(View view) {
		switch (view.getId ())
		{
			case R.id.btn_back:
				finish ();
				break;
			case R.id.btn_addImpress:
				showImpressDialog();
				break;
			default:
				break;
		}
	
	}
	private void showImpressDialog(){
		 LayoutInflater mflater = LayoutInflater.from(SightImperss.this);
		 View entryView = mflater.inflate(R.layout.add_impress, null);
		 final EditText editor = (EditText) entryView.findViewById(R.id.add_impress);
		 Dialog d = new AlertDialog.Builder(SightImperss.this)
		 .setTitle(R.string.sight_impress_input)
		 .setView(entryView)
			.setPositiveButton(R.string.menuConfirm,new DialogInterface.OnClickListener()
			{			
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Empty input leaves this false so the dialog stays open for another try.
					boolean isShow = false;//对话框是否允许关闭
					impressText = editor.getText().toString();
					Log.d(TAG,"onClick>>>>>>>>>>>>>>>>>>>>"+impressText);
					if(impressText.length()==0){
						Tools.showLongToast(mContext, getString(R.string.post_content_empty));
					}else{
						// The home-key message is queued before the add, so the Handler handles it
						// first.
						mHandler.sendEmptyMessage(CMD_BIND_HOME_KEY);
						mHandler.sendEmptyMessage(CMD_ADD_IMPRESS_KEY);
						isShow = true;
					}
					try {  
			            // Reads the field from the superclass of the dialog's class; any failure
			            // is swallowed, and the dialog then closes as usual.
			            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
			            field.setAccessible(true);  
			            // mShowing为false时对话框不会关闭
			            field.set(dialog, isShow);
			        } catch (Exception e) {  
			        }  
				}			
			})
	        .setNegativeButton(R.string.user_acount_cancel,new DialogInterface.OnClickListener()
	        {			
	        	@Override
	        	public void onClick(DialogInterface dialog, int which)
	        	{
	        		Log.d(TAG,"dialog.dismiss()>>>>>>>>>>>>>>>>>>>");
	        		mHandler.sendEmptyMessage(CMD_BIND_HOME_KEY);
					try {  
			            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
			            field.setAccessible(true);  
			            // 将mShowing恢复为true，dismiss()才能关闭对话框
			            field.set(dialog, true);
			        } catch (Exception e) {  
			        }  
	        		dialog.dismiss();
	        	}
	        }).create();
		 	// Gives the dialog the system-alert window type before it is shown.
		 	d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		 
		 d.show();
	}
	
	/**
	 * Last raw touch point, shared by all labels and reset on each ACTION_DOWN.
	 */
	int initX = 0 ,initY = 0;
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		int eventaction = event.getAction (); 
		int screenLeft,screenTop,screenRight,screenBottem;
		switch  (eventaction) 
		{ 
			case MotionEvent.ACTION_DOWN: 
				
				initX = (int)event.getRawX();
				initY = (int)event.getRawY();
				Log.d(TAG,"ACTION_DOWN>>>>>>>>>>>>>>>>>>>>>>>>>>screenWidth="+screenWidth+",screenHight="+screenHight);
				Log.d(TAG,"ACTION_DOWN>>>>>>>>>>>>>>>>>>>>>>>>>>initX="+initX+",initY="+initY);
						
				break; 
			case MotionEvent.ACTION_MOVE: 
				// Distance in raw screen pixels since the previous event.
				int x=(int)event.getRawX() - initX;//移动的距离 
				int y=(int)event.getRawY() - initY; 
				
				screenLeft = view.getLeft()+x; 
				screenBottem = view.getBottom()+y; 
				screenRight = view.getRight()+x; 
				screenTop = view.getTop()+y; 
				
				Log.d("DEBUG", "ACTION_MOVE>>>>>>>>>>>>>>"+"l="+screenLeft+"b="+screenBottem+"r="+screenRight+"t="+screenTop);
				
				// The clamps keep the label inside [0,screenWidth] horizontally and
				// [0,screenHight−titleHight] vertically, moving the opposite edge so width and
				// height are kept.
				if(screenLeft<0) {screenLeft=0; screenRight=screenLeft+view.getWidth();} 
				if(screenTop<0) {screenTop=0; screenBottem=screenTop+view.getHeight();} 
				if(screenRight > screenWidth) {screenRight=screenWidth; screenLeft=screenRight-view.getWidth();} 
				if(screenBottem > screenHight-titleHight) {screenBottem=screenHight-titleHight; screenTop=screenBottem-view.getHeight();} 
				// Resetting the start point makes the next MOVE delta incremental rather than
				// measured from the touch-down.
				initX=(int)event.getRawX();//用来做下一次计算x的起始值 
				initY=(int)event.getRawY();
				
				view.layout(screenLeft, screenTop, screenRight, screenBottem); 

				view.postInvalidate(); 
				break; 
			case MotionEvent.ACTION_UP: 
				break; 
		} 
		// Returning true consumes the gesture so later MOVE events keep arriving for this label.
		return true; 
				
	}
	
}
