/*
 * Sign-in screen: it prefills the last username and password, checks that a location provider is
 * on and both fields are filled, then logs in on a worker thread through IUser. On success the
 * worker stores the token and user in the base activity, writes the name and token to a private
 * preferences file, and saves the credentials as the last user. The Handler then adds the account
 * to "@@@"-joined account lists and opens MainBlogActivity. A rejected login deletes a cached user
 * file and shows an error dialog. Back or Home goes to the home screen and ends the process.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;

public class SignActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "SignActivity";

	private Context mContext;	
	private EditText etUsername,etPswd;
	private static final String KEY_LAST_USER = "lastUser";
	private static final String KEY_LAST_PASSWORD = "lastpassword";
	private SharedPreferences mPreferences;
	private Button btnRegister,btn_Sign;
	private String uName,uPswd,uSex,uAvater;
	private ProgressDialog progressDialog = null;
	private IUser mUser;
	private UserVO vo;

	private static final int CMD_SIGN_SUCCESS = 1;
	private static final int CMD_NET_FAIL = 55;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		mContext=this;
		super.onCreate (savedInstanceState);
		this.setContentView (R.layout.sign);
		initLayout();
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume ();
		// When regEmail is set, it replaces the username, clears the password and focuses it;
		// clearing regEmail makes this happen only once.
		if (RoadQuContext.regEmail != null)
		{
			etUsername.setText (RoadQuContext.regEmail);
			etPswd.setText ("");
			etPswd.requestFocus ();
			RoadQuContext.regEmail = null;
		}
	}

	private void initLayout ()
	{
		mPreferences = PreferenceManager.getDefaultSharedPreferences (this);
		String lastUser = mPreferences.getString(KEY_LAST_USER, "");
		String lastPassWord = mPreferences.getString(KEY_LAST_PASSWORD, "");
		
		etUsername=(EditText)findViewById (R.id.sign_username);
		etUsername.setText (lastUser);
		etPswd =(EditText)findViewById (R.id.sign_pswd);
		etPswd.setText (lastPassWord);
		btn_Sign = (Button)findViewById (R.id.btnSign);
		btn_Sign.setOnClickListener (this);

		((TextView)findViewById (R.id.sigin_text)).setText ("@\u5206\u4eab\u6237\u5916\u4f11\u95f2\u597d\u53bb\u5904...");
		//注册按钮
		btnRegister = (Button)findViewById (R.id.btnRegister);
		btnRegister.setOnClickListener (this);		
	}

	@Override
	public void onClick (View v)
	{
		Intent itemintent = new Intent ();

		switch (v.getId ())
		{
			// 注册按钮
			case R.id.btnRegister:
				itemintent.setClass (mContext, RegisterActivity.class);
				startActivity (itemintent);
				startAnim ();
				break;
			// 登录按钮
			case R.id.btnSign:
				uName = etUsername.getText ().toString ().trim ();
				uPswd = etPswd.getText ().toString ().trim ();
				// The provider check comes first, so with no provider on the user sees only that
				// toast and no empty-field dialog.
				if (!isGPSOpen() || !isValidate ())
				{
					return;
				}
				FileUtil.deleteCache ();
				submitServer ();
				break;
		}
	}

	/**
	 * Returns true as soon as the GPS or network provider is both listed and enabled; otherwise it
	 * shows a toast and returns false.
	 */
	private boolean isGPSOpen() 
	{  
		boolean openProvider = false;
        LocationManager locationManager = (LocationManager)  
                getSystemService (Context.LOCATION_SERVICE);  		
        List<String> ps = locationManager.getAllProviders();  
        for(int i = 0; i < ps.size(); i++)
        {
        	if(ps.get(i).equals(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))  
        	{
        		openProvider=true;
        		break;
        	}
        	if(ps.get(i).equals(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))  
        	{
        		openProvider=true;
        		break;
        	}
        }
        
        if(!openProvider)
        {
        	Tools.showLongToast(this, getString(R.string.gps_network_not_open));
        }
            
        return openProvider;  
    }  
	
	private boolean isValidate ()
	{
		boolean ret=true;
		//验证邮箱与密码是否为空
		if(uName.length()<1||uPswd.length()<1) 
		{
			new AlertDialog.Builder(mContext)
			.setMessage(R.string.validate_sign_msg)
			.setTitle(R.string.sign_dialog_title)
			.setPositiveButton(R.string.dialog_positive, null)
			.show();
			ret=false;
		}
		return ret;
	}
	private void saveUserPreference(){
		String userString = mPreferences.getString("account_users_name", "");
		String accountString=mPreferences.getString("account_users_Account", "");
		String avatarString = mPreferences.getString("account_users_Avatar", "");
		String sexString = mPreferences.getString("account_users_sex", "");
		boolean exist = false;
		String[] accounts = accountString.split("@@@");
		for(int i=0;i<accounts.length;i++){
			// Relies on the worker setting currentAccount before CMD_SIGN_SUCCESS is sent; the
			// comparison is trimmed and ignores letter case.
			if(RoadQuContext.currentAccount.trim().equalsIgnoreCase(accounts[i])){
				exist = true;
				break;
			}
		}
		if(!exist){
		// getUserVO returns the user the worker stored before posting success.
		String nickName = changeNullValue(getUserVO().getNickname());
		if(userString.equals("")){
	    	userString = nickName;
	    }else {
	    	userString = nickName + "@@@" + userString;
	    }
		
		String account = changeNullValue(uName);
	    if(accountString.equals("")){
	    	accountString = account;
	    }else{
	    	accountString = account + "@@@" + accountString;
	    }
	    
	    String avater = changeNullValue(getUserVO().getAvatar());
	    if(avatarString.equals("")){
	    	avatarString = avater;
	    }else {
	    	avatarString = avater + "@@@" + avatarString;
	    }
	    
	    String sex = changeNullValue(String.valueOf(getUserVO().getSex()));
	    if(sexString.equals("")){
	    	sexString = sex;
	    }else {
	    	sexString = sex + "@@@" + sexString;
	    }
	    
	    SharedPreferences.Editor editor=mPreferences.edit();
		editor.putString("account_users_name", userString);
		editor.putString("account_users_Account", accountString);
		editor.putString("account_users_Avatar", avatarString);
		editor.putString("account_users_sex", sexString);
		editor.commit();
		Log.d(TAG, "saveUserPreference:userString>>>>>>>"+userString+";avatarString>>>>>>>"
				+avatarString+",sexString>>>>>>>"+sexString);
	}
	}
	// A blank value is kept as " ", so every saved account keeps its place in each "@@@" list.
	private String changeNullValue(String value){
		Log.d(TAG, "changeNullValue>>>>>>>>>>>>>>>>value:"+value);
		return value == null || value.trim().equals("") ? " " : value;
	}
	/**
	 * Runs on the main thread; success saves the account lists, opens the main screen and finishes
	 * this one.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage (Message msg)
		{
			Intent itemintent = new Intent ();
			switch (msg.what)
			{
				case CMD_SIGN_SUCCESS:
					saveUserPreference();
					itemintent.setClass (mContext, MainBlogActivity.class);
					SignActivity.this.startActivity (itemintent);
					startAnim ();
					finish ();
					break;
				case CMD_NET_FAIL:
					removeMessages(CMD_NET_FAIL);
					showLongToast(getString(R.string.menuNetFail));
					break;
			}
		}
	};
	private void submitServer ()
	{
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(CMD_NET_FAIL);
			return;
		}
		// Shown on the main thread and dismissed by the worker after every path, since both
		// catches fall through to the dismiss.
		progressDialog = ProgressDialog.
		show (mContext,
		getResources ().getString (R.string.progress_Dialog_title),
		getResources ().getString (R.string.progress_Dialog_sign_msg),
		true);

		Runnable r = new Runnable ()
		{
			@Override
			public void run ()
			{
				HashMap<String,String> map=new HashMap<String, String> ();
				// Both credentials are URL-encoded, and srctype is always "4".
				map.put ("username", URLEncoder.encode (uName));
				map.put ("password", URLEncoder.encode (uPswd));
				map.put ("srctype", "4");
				mUser=RoadQuManager.buildUserImpl ();
				Message msg = new Message ();
				try
				{
					Log.d(TAG, "login>>>>>>>>>>>>>>>>>>>");
					vo=mUser.loginVerify(mHandler, "https://www.app.example/api/mobile/base/login", map, true);
					// A null vo posts no message, so only the progress dialog is closed.
					if(vo!=null){
						if(vo.isLoginState())
						{
							// Must be set before the success message, because saveUserPreference
							// reads it.
							RoadQuContext.currentAccount = uName;
							SignActivity.this.setToken (vo.getTokenKey ());
							SignActivity.this.setUserVO (vo);
							SharedPreferences settings = getSharedPreferences ("ZenvarexRoadQu", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit ();
							editor.putString ("uName", uName);
							editor.putString ("uToken", vo.getTokenKey ());
							editor.putBoolean ("isFlag", true);	
							editor.commit();
							editor.clear ();
							
							SharedPreferences.Editor edit=mPreferences.edit();
							edit.putString(KEY_LAST_USER, uName);
							edit.putString(KEY_LAST_PASSWORD, uPswd);
							edit.commit();

							msg.what = CMD_SIGN_SUCCESS;
							mHandler.sendMessage (msg);
							
						}else
						{
							// The error dialog is posted to mHandler because the worker thread
							// cannot build UI.
							FileUtil.deleteFile ("/data/data/com.zenvarex.roadqu/cache/userInfo");
							mHandler.post (new Runnable ()
							{
								@Override
								public void run ()
								{
									new AlertDialog.Builder(mContext)
									.setTitle(R.string.return_Dialog_sign_ErrTitle)
									.setMessage(getString(R.string.return_Dialog_sign_ErrMsg))
									.setPositiveButton(R.string.dialog_positive, null)
									.show();
								}
							});
						}
					}
				}catch (IOException e)
				{
					e.printStackTrace ();
				}catch (JSONException e)
				{
					e.printStackTrace ();
				}
				
				Log.d(TAG, "progressDialog dismiss>>>>>>>>...");
				progressDialog.dismiss ();
			}
		};
		new Thread (r).start ();
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Back and Home both leave the app instead of returning to an earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME) 
		{	
			Log.d(TAG, "onKeyDown>>>>>>>>>>>>");
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			killProcess(mContext);
			System.exit(0);
			
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs ps, takes the first output line containing the package name, treats its second
	 * whitespace-separated token as the process id and sends kill -15 to it. For example, the line
	 * "u0_a12 1234 …" gives 1234.
	 */
	private void killProcess(Context context) 
	{
		Log.i(TAG, "killProcess>>>>>>>>>>>>>");
		String packageName = context.getPackageName();
		try
		{
			Process p = null;
			String inline = "";
			Runtime r = Runtime.getRuntime();
			p = r.exec("ps");
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int count = 0;
			while ((inline = br.readLine()) != null) 
			{
				if (inline.contains(packageName)) 
				{
					Log.i(TAG, "" + inline);
					break;
				}
			}
			br.close();
			// readLine returned null, meaning no line matched, so nothing is killed.
			if (inline == null)
			{
				return;
			}

			StringTokenizer processInfoTokenizer = new StringTokenizer(inline);
			String processId = "";
			while (processInfoTokenizer.hasMoreTokens()) 
			{
				count++;
				processId = processInfoTokenizer.nextToken();

				if (count == 2) 
				{
					break;
				}
			}

			Log.e(TAG, "kill process : " + processId);

			r.exec("kill -15 " + processId);
		} catch (IOException ex) 
		{
			Log.e(TAG, "" + ex.getStackTrace());
		}
	}
}
