/*
 * Manages the list of accounts remembered on the device and lets the user delete one, re-enter the
 * password for one, or sign in with a new one. The remembered accounts live in four preference
 * strings (nicknames, account names, avatars, sexes) joined by "@@@" and aligned by index.
 * buildUserList splits them into UserVO rows for the adapter, and deleteUserAccount and
 * saveUserPreference rewrite them. Both sign-in dialogs copy their fields into uName and uPswd,
 * check them with isValidate and call submitServer, which logs in on a worker thread and reports
 * back to mHandler with a message code. On success the handler records the account and opens the
 * main screen; deleting the signed-in account or the last one clears the stored login and returns
 * to the sign-in screen.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.live.impl.UserAccountAdapter;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class UserAccountActivity extends BaseActivity implements View.OnClickListener{
    
    /**
     * Message codes handled by mHandler; the worker thread in submitServer posts the sign-in
     * result using these.
     */
    private static final int CMD_SIGN_SUCCESS = 1;
    private static final int CMD_NAME_PASS_WRONG = 112;
    private static final String TAG = "UserAccountActivity";
    private static final int CMD_BIND_HOME_KEY = 111;
    /**
     * Keys in the default preferences that hold the last entered account and password; they are
     * written after a successful sign-in and when a deletion signs the user out.
     */
    private static final String KEY_LAST_USER = "lastUser";
    private static final String KEY_LAST_PASSWORD = "lastpassword";
    /**
     * Reassigned by whichever dialog was built last; that dialog's positive-button listener reads
     * them.
     */
    EditText username,password;
    /**
     * Parallel arrays split from the four stored strings; index i in each one describes the same
     * account.
     */
    String[] userNames,avatars,accounts,sexs;
    Button btnSign,btnCancel;
    private ImageButton btnBack;
    private ListView usersListview;
    UserChangeDialog dialog;
    private ProgressDialog progressDialog = null;
    /**
     * Rows shown by the list; a row's position is the index the delete and change listeners pass
     * on.
     */
    private ArrayList<UserVO> userList;
    private Context mContext;
    private SharedPreferences mPreferences;
    private IUser mUser;
    /**
     * Credentials from the most recent dialog, set on the UI thread before submitServer starts the
     * worker that reads them.
     */
    String uName;
    String uPswd;
    String selUserName;
    private ImageView userAdd;
    
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreateWithCustomHeader(savedInstanceState,
	                R.layout.users_account);
	        
	        // Must be loaded before initLayout, because buildUserList reads the account strings
	        // from it straight away.
	        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	       
	        initLayout();
	 }
	 
	 @Override
	    protected void onResume() {
	        super.onResume();
	        showNotify(TAG);
	    }
	    
    private void initLayout(){
    	btnBack = (ImageButton)findViewById(R.id.main_back);
        btnBack.setOnClickListener(this);
        usersListview=(ListView)findViewById(R.id.users_listview);
        // Set before buildUserList, which passes it to the adapter and to the footer inflater.
        mContext=this;
        buildUserList();
    	
      }
    
    private void buildUserList(){
    	userList = new ArrayList<UserVO>();
    	String userString = mPreferences.getString("account_users_name", "");
    	String avatarString = mPreferences.getString("account_users_Avatar", "");
    	String accountString = mPreferences.getString("account_users_Account", "");
    	String sexString = mPreferences.getString("account_users_sex", "");
    	// With nothing stored the list stays empty and only the footer row shows. Example: names
    	// "Ann@@@Bob", accounts "ann@@@bob" and sexes "1@@@0" give two rows, Ann/ann/1 and
    	// Bob/bob/0.
    	if(userString.trim().length()>0 ){
    		userNames=userString.split("@@@");
    		avatars=avatarString.split("@@@");
    		accounts=accountString.split("@@@");
    		sexs=sexString.split("@@@");
    		 for(int i=0;i<userNames.length;i++){
           	  UserVO vo=new UserVO();
           	  vo.setNickname(userNames[i]);
           	  vo.setUsername(accounts[i]);
           	  vo.setAvatar(avatars[i]);
           	  vo.setSex(Integer.parseInt(sexs[i]));
           	  userList.add(vo);
             }
    	}
    	UserAccountAdapter listAdapter = new UserAccountAdapter(mContext,usersListview);
	     listAdapter.setLoginUser(RoadQuContext.currentAccount);
         listAdapter.setDataSource(userList);
         listAdapter.setDelOnClickListener(delOnClickListener);
         listAdapter.setChangeOnClickListener(changeOnClickListener);
         LinearLayout footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.users_account_footer,null);
         userAdd=(ImageView)footerView.findViewById(R.id.user_account_add);
         userAdd.setOnClickListener(this);
         TextView addText=(TextView)footerView.findViewById(R.id.user_account_add_text);
         addText.setOnClickListener(this);
         // The footer is added before setAdapter; on older platform versions ListView refuses a
         // footer added after an adapter is set.
         usersListview.addFooterView(footerView);
         usersListview.setAdapter(listAdapter);
    }
    /**
  	 * Click listener that deletes the account at the clicked position
  	 */
      View.OnClickListener delOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {    
              // The view id is used directly as the index into userList.
              deleteUserAccount(v.getId());
          }
      };
      
      /**
    	 * Click listener that opens the change-account dialog for the clicked position
    	 */
        View.OnClickListener changeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                buildChangeUserDialog(v.getId());
            }
        };
        
    /**
	 * 删除账户
	 */
	
	private void deleteUserAccount(int position ){
		String userString = "";
		String accountString = "";
		String avatarString="";
		String sexString="";
		// The account name is read before the row is removed, so the check after the loop can
		// compare it with the signed-in account.
		String delUsername = userList.get(position).getUsername();
		String curUsername = RoadQuContext.currentAccount;
		userList.remove(position);
		// Each remaining account is prepended, so the stored order ends up reversed: rows [A, C]
		// are saved as "C@@@A". The four strings grow in step, which keeps their indexes aligned.
		for(int i=0;i<userList.size();i++){
			UserVO vo=userList.get(i);
			String nickName = changeNullValue(vo.getNickname());
        	if(userString.equals("")){
        		userString=nickName;
        	}else{
        	    userString=(nickName+"@@@"+userString);
        	}
        	String accountName = changeNullValue(vo.getUsername());
        	if(accountString.equals("")){
        		accountString=accountName;
        	}else{
        	    accountString=(accountName+"@@@"+accountString);
        	}
        	String avater = changeNullValue(vo.getAvatar());
        	if(avatarString.equals("")){
        		avatarString=avater;
        	}else{
        	    avatarString=(avater+"@@@"+avatarString);
        	}
        	String sex = changeNullValue(String.valueOf(vo.getSex()));
        	if(sexString.equals("")){
        		sexString=sex;
        	}else{
        	    sexString=(sex+"@@@"+sexString);
        	}
        	// Preferences and a fresh adapter are written on every pass, and the last pass leaves
        	// the full set of remaining accounts. If the list is now empty the loop never runs,
        	// and the block below clears the keys instead.
        	SharedPreferences.Editor editor = mPreferences.edit();
        	editor.putString("account_users_name", userString);
    		editor.putString("account_users_Account", accountString);
    		editor.putString("account_users_Avatar", avatarString);
    		editor.putString("account_users_sex", sexString);
    		editor.commit();
    		UserAccountAdapter listAdapter = new UserAccountAdapter(mContext,usersListview);
   	        listAdapter.setLoginUser(getUserVO().getUsername());
   	        listAdapter.setDataSource(userList);
   	        listAdapter.setDelOnClickListener(delOnClickListener);
   	        listAdapter.setChangeOnClickListener(changeOnClickListener);
       	    usersListview.setAdapter(listAdapter);
		}
		// Removing the last saved account, or the one currently signed in (compared without regard
		// to case), signs the user out.
		if(userList.size()==0 || delUsername.trim().equalsIgnoreCase(curUsername)){
			SharedPreferences.Editor editor = mPreferences.edit();
        	editor.putString("account_users_name", "");
    		editor.putString("account_users_Account", "");
    		editor.putString("account_users_Avatar", "");
    		editor.putString("account_users_sex", "");
    		editor.commit();
        	// Blanks the stored login name and token and clears the flag in the app's private
        	// preferences.
        	SharedPreferences settings = getSharedPreferences(
    				"ZenvarexRoadQu", MODE_PRIVATE);
    		SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putString("uName", "");
            settingsEditor.putString("uToken", "");
            settingsEditor.putBoolean("isFlag", false);
			settingsEditor.commit();
			settingsEditor.clear();
			// Stores uName and uPswd from this activity's last dialog as the last-used credentials
			// before leaving.
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putString(KEY_LAST_USER, uName);
            edit.putString(KEY_LAST_PASSWORD, uPswd);
            edit.commit(); 
            // Sets the same three clear-cache flags in RoadQuContext that a successful sign-in
            // sets.
            RoadQuContext.mainClearCache = true;
            RoadQuContext.mentionClearCache = true;
            RoadQuContext.nearClearCache=true;
            Intent itemintent = new Intent();
            itemintent.setClass(mContext, SignActivity.class);
            startActivity(itemintent);
            startAnim();
            finish();
		}
	}
	
    private void buildAddUserDialog() {

        // Reuses the change_user layout with both fields editable, so a new account name can be
        // typed in.
        View entryView = LayoutInflater.from(this).inflate(
                R.layout.change_user, null); // 加载自定义的View
       AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       username=(EditText) entryView.findViewById(R.id.userAccount);
       password=(EditText) entryView.findViewById(R.id.userPw);
      
       builder.setTitle(R.string.user_acount_add);
       builder.setView(entryView);
       builder.setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
        		  // The trimmed values go into the shared fields first; isValidate and the worker
        		  // thread both read them from there.
        		  uName=username.getText().toString().trim();
                  uPswd=password.getText().toString().trim();
                  if(isValidate()){
                	  submitServer();
                 }
            }
       });

        builder.setNegativeButton(R.string.camera_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
          }
       });
       Dialog d=builder.create();
       d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
       d.show();
    }
    
    
    private void buildChangeUserDialog(int position){
    	View entryView = LayoutInflater.from(this).inflate(
                R.layout.change_user, null); // 加载自定义的View
       AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       username=(EditText) entryView.findViewById(R.id.userAccount);
       // The account field is filled in and locked, so only the password can change; confirming
       // then goes through the same sign-in path as adding an account.
       username.setEnabled(false);
       username.setText(userList.get(position).getUsername());
       password=(EditText) entryView.findViewById(R.id.userPw);
        
       builder.setTitle(R.string.user_acount_change);
       builder.setView(entryView);
       builder.setPositiveButton( R.string.dialog_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
        		  uName=username.getText().toString().trim();
                  uPswd=password.getText().toString().trim();
                  if(isValidate()){
                	  submitServer();
                 }
            }
       });

        builder.setNegativeButton(R.string.camera_menu_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton) {
          }
       });
       Dialog d=builder.create();
       d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
       d.show();
    }
    
    // A blank value is kept as " ", so every saved account keeps its place in each "@@@" list.
    private String changeNullValue(String value){
    	Log.d(TAG, "changeNullValue>>>>>>>>>>>>>>>>value:"+value);
    	if(value == null || value.trim().equals("")){
    		return " ";
    	}else{
    		return value;
    	}
    }

    @Override
    public void onClick(View v) {
        // The add icon and its text label in the list footer both open the add-account dialog.
        switch (v.getId()) {
        case R.id.main_back:
            finish();
            break;
            case R.id.btnCancel:
               dialog.dismiss();
               break;
            case R.id.user_account_add:
            	buildAddUserDialog();
            	break;
            case R.id.user_account_add_text:
            	buildAddUserDialog();
            	break;
        }
    }


    /**
     * Created as a field of the activity, so it is bound to the UI thread's looper; the worker
     * thread posts results here, so the UI is changed only on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Intent itemintent = new Intent();
            switch (msg.what) {
            case CMD_SIGN_SUCCESS:
            	if(dialog != null){
                  dialog.dismiss();
            	}
            	// Runs before leaving and reads the current account and the UserVO that the worker
            	// set before it posted this message.
            	saveUserPreference();
                itemintent.setClass(mContext, MainBlogActivity.class);
                startActivity(itemintent);
                startAnim();
                finish();
                break;
            case CMD_NAME_PASS_WRONG:
            	 Tools.showLongToast(mContext,getString(R.string.return_Dialog_sign_ErrMsg));
                 // Drops any further queued messages with this code, so repeated failures already
                 // waiting produce one toast.
                 removeMessages(CMD_NAME_PASS_WRONG);
                  break;
            // Posted by submitServer when no network is available; the screen closes after the
            // toast.
            case 55:
           	  this.removeMessages(55);   
                 showLongToast(getString(R.string.menuNetFail));
               finish();
               break;
            }

        }

    };
    
    private void saveUserPreference(){
    
    	// The signed-in account is added to the stored lists only if its account name is not
    	// already among them.
    	String userString = mPreferences.getString("account_users_name", "");
    	String accountString = mPreferences.getString("account_users_Account", "");
    	String avatarString = mPreferences.getString("account_users_Avatar", "");
    	String sexString = mPreferences.getString("account_users_sex", "");
    	String[] accounts=accountString.split("@@@");
    	boolean exist=false;
    	// With nothing stored, split returns a single empty string, so this loop still runs once.
    	for(int i=0;i<accounts.length;i++){
    		if(RoadQuContext.currentAccount.trim().equalsIgnoreCase(accounts[i])){
    			exist=true;
    			break;
    		}
    	}
    	if(!exist){
    		String nickName = changeNullValue(getUserVO().getNickname());
    		// The new entry goes at the front of each string, so "Ann" becomes "Cat@@@Ann" when
    		// Cat signs in; the empty check keeps a first entry from getting a leading separator.
    		if(userString.equals("")){
    			userString=nickName;
    		}else{
    			userString=(nickName+"@@@"+userString);
    		}
    		String accountName = changeNullValue(getUserVO().getUsername());
    		if(accountString.equals("")){
    			accountString=accountName;
    		}else{
    			accountString=(accountName+"@@@"+accountString);
    		}
    		String avater = changeNullValue(getUserVO().getAvatar());
    		if(avatarString.equals("")){
    			avatarString=avater;
    		}else{
    			avatarString=(avater+"@@@"+avatarString);
    		}
    		String sex = changeNullValue(String.valueOf(getUserVO().getSex()));
    		if(sexString.equals("")){
    			sexString=sex;
    		}else{
    			sexString=(sex+"@@@"+sexString);
    		}
    		SharedPreferences.Editor editor = mPreferences.edit();
    		editor.putString("account_users_name", userString);
    		editor.putString("account_users_Account", accountString);
    		editor.putString("account_users_Avatar", avatarString);
    		editor.putString("account_users_sex", sexString);
    		editor.commit();
    		Log.d(TAG, "saveUserPreference:userString>>>>>>>"+userString+";avatarString>>>>>>>"+avatarString+",sexString>>>>>>>"+sexString);
    	}
    	
    }
   

    private void submitServer() {// 提交到服务器
    	// With no network no thread starts, and message 55 makes the handler show a toast and
    	// close the screen.
    	if(Tools.isNetworkAvailable(this)){
        progressDialog = ProgressDialog.show(
                mContext,
                getResources().getString(R.string.progress_Dialog_title),
                getResources().getString(R.string.progress_Dialog_sign_msg),
                true);

        // The login call runs off the UI thread, and its results come back only through mHandler.
        Runnable r = new Runnable() {

            public void run() {
                HashMap<String, String> map = new HashMap<String, String>();
                // The single-argument URLEncoder.encode uses the platform default charset.
                map.put("username", URLEncoder.encode(uName));
                map.put("password", URLEncoder.encode(uPswd));
                map.put("srctype", "4");
                mUser = RoadQuManager.buildUserImpl();
                Message msg = new Message();
                try {
                	Log.d(TAG, "login>>>>>>>>>>>>>>>>>>>");
                    UserVO vo = mUser.loginVerify(
                            mHandler,
                            "https://www.travelhub.example/api/mobile/base/login",
                            map, true);
                    // A null result or a false login state is reported as a wrong name or
                    // password.
                    if (vo != null && vo.isLoginState()) {
                        // All shared state (current account, cache flags, token, UserVO, stored
                        // login) is set before CMD_SIGN_SUCCESS is posted, because the handler's
                        // saveUserPreference reads it.
                        RoadQuContext.currentAccount=uName;
                        RoadQuContext.mainClearCache = true;
                        RoadQuContext.mentionClearCache = true;
                        RoadQuContext.nearClearCache = true;
                        FileUtil.deleteCache();
                        setToken(vo.getTokenKey());
                        setUserVO(vo);               
                        SharedPreferences settings = getSharedPreferences(
                        		"ZenvarexRoadQu", MODE_PRIVATE);
                		SharedPreferences.Editor editor = settings.edit();
                		   editor.putString("uName", uName);
                           editor.putString("uToken", vo.getTokenKey());
                           editor.putBoolean("isFlag", true);
                           editor.commit();
                           editor.clear();
                           SharedPreferences.Editor edit = mPreferences.edit();
                           edit.putString(KEY_LAST_USER, uName);
                           edit.putString(KEY_LAST_PASSWORD, uPswd);
                           edit.commit();
                        msg.what = CMD_SIGN_SUCCESS;
                        mHandler.sendMessage(msg);
                    }else{
           					mHandler.sendEmptyMessage(CMD_NAME_PASS_WRONG);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } 
                Log.d(TAG, "progressDialog dismiss>>>>>>>>...");
                progressDialog.dismiss();
            }
        };
        new Thread(r).start();
        }else{
       	   mHandler.sendEmptyMessage(55);
          }
    }

    /**
     * 验证用户输入
     */
    private boolean isValidate() {
        boolean ret = true;
        // Both values are already trimmed, so input made only of spaces also fails. Example: name
        // "bob" with an empty password returns false and shows the prompt dialog.
        if (uName.length() < 1 || uPswd.length() < 1) {
            ret = false;
            Dialog d = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.validate_sign_msg)
                    .setTitle(R.string.sign_dialog_title)
                    .setPositiveButton(R.string.dialog_positive, null).create();
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            d.show();
        }
        return ret;
    }
  
}
