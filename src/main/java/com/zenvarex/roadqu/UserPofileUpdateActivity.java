/*
 * Edits the signed-in user's nickname, sex and avatar photo, then posts them to the account
 * settings endpoint. The screen is filled from getUserVO() when the activity is created. The
 * female and male image views act as a two-way toggle kept in sex, and a photo from the camera or
 * gallery arrives through Multimedia and onActivityResult into mPhotoPath. A confirm tap sends
 * CMD_POST_USER_DATA to a worker HandlerThread, which runs postData. postData checks the input and
 * starts another thread for the multipart upload; that thread reports back only through mHandler,
 * which shows or closes the progress dialog, shows toasts and finishes the screen.
 */
package com.zenvarex.roadqu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.core.FormFile;
import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.core.Multimedia;
import com.zenvarex.roadqu.core.Parser;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.FileUtil;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.PostIinfoVO;
import com.zenvarex.roadqu.vo.UserVO;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UserPofileUpdateActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG ="MyPofileActivity";
	/**
	 * CMD_TAKE_PHOTO and CMD_SELECT_GALLERY are compared with mCurrentSelect, the item index
	 * picked in the photo-source dialog built from Constants.mOperation.
	 */
	private static final int CMD_TAKE_PHOTO = 0;
	public static final int CMD_SHOW_SINGLE_CHOICE = 100;
    private static final int CMD_SELECT_GALLERY = 1;
    /**
     * CMD_POST_USER_DATA is sent only to mWorkingHandler, while 101 to 104 and 55 are sent only to
     * mHandler.
     */
    private static final int CMD_POST_USER_DATA =100;
    private static final int CMD_SHOW_PROGRESS_DIALOG = 101;
    private static final int CMD_CLOSE_PROGRESS_DIALOG = 102;
    private static final int CMD_SEND_DATA_ERROR = 103;
    private static final int CMD_SEND_DATA_SUC = 104;
    /**
     * sex values: 1 is female and 2 is male, matching what setFemale and setMale store and what
     * getSex() is compared with.
     */
    private static final int GENDER_FEMALE =1;
    private static final int GENDER_MALE =2;
	private ImageView imageUser;
	/**
	 * Empty means no new avatar was chosen; onActivityResult sets it and the upload thread reads
	 * it.
	 */
	private String mPhotoPath="";
	private Multimedia mAction;
	private LazyImageLoader mAsyncImageLoader = null;
	private HandlerThread mWorkingThread;
	private Handler mWorkingHandler;
	private ProgressDialog mDialog;
	private ImageButton btnCancel;
	private ImageButton positiveBtn;
	private Button selectPhoto;
	private Context mContext;
	private TextView titleView;
	private Bitmap bit;
	/**
	 * Index of the dialog item last tapped; onActivityResult resets it to 0 on every result.
	 */
	private int mCurrentSelect = 0;

	private ArrayAdapter<String> spnProvinceAdr;
	private ArrayAdapter<String> spnCityAdr;
	private EditText txtNickName;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	private ImageView rbFemale;
	private ImageView rbMale;
	private int sex=1;
	
	/**
	 * Success and network failure both finish the screen, while a send error only closes the
	 * dialog, so the user can tap confirm again.
	 */
	public Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 显示进度对话框
			case CMD_SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				break;
			case CMD_CLOSE_PROGRESS_DIALOG:
				closeProgressDialog();
				break;
				
			// 数据发送过程中出错
			case CMD_SEND_DATA_ERROR:
				// The close is queued as a separate message, so it runs after this toast is shown.
				sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
				showShortToast(getString(R.string.menuTitleSendError));
				break;

			// 数据发送成功
			case CMD_SEND_DATA_SUC:
				sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
				showShortToast(getString(R.string.menuOperaSuc));
				finish();
				break;
			// 网络不可用
			case 55:
                sendEmptyMessage(CMD_CLOSE_PROGRESS_DIALOG);
                showShortToast(getString(R.string.menuNetFail));
                // Drops any other network-failure messages still queued, so a burst of taps does
                // not show a toast for each one after finishing.
                removeMessages(55);
                finish();
                break;
			}
		}
		
	};
	/**
	 * A new dialog is built on each call and replaces the mDialog reference.
	 */
	private void showProgressDialog(){
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.menuPostData));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}
	
	/**
	 * Clearing mDialog makes a second close call do nothing.
	 */
	private void closeProgressDialog(){
		if (mDialog!=null)
		{
			mDialog.cancel();
			mDialog.dismiss();
			mDialog=null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// A new worker thread and handler are built on every resume, and onPause quits the thread;
		// confirm taps go to the handler from the latest resume.
		mWorkingThread= new HandlerThread("WorkingThread");
		if (mWorkingThread!=null)
		{
			mWorkingThread.start();
			mWorkingHandler= new Handler(mWorkingThread.getLooper()){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case CMD_POST_USER_DATA:
						Log.d(TAG, " CMD_POST_USER_DATA");
						postData();
						// Drops confirm requests that were queued while this one ran, so several
						// quick taps lead to one postData call.
						removeMessages(CMD_POST_USER_DATA);
						break;
					}
				}
			};
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Once the looper quits, messages sent to that worker handler are no longer handled until
		// onResume builds a new one.
		mWorkingThread.quit();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithCustomHeader(savedInstanceState, R.layout.my_profile_update);
		// The keyboard stays hidden on entry even though the nickname field is editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initLayout();
	}

	private void initLayout() {
		mContext 	= this;
		btnCancel = (ImageButton) findViewById(R.id.main_cancel);
		btnCancel.setOnClickListener(this);
		positiveBtn = (ImageButton) findViewById(R.id.btyPostConfirm);
		positiveBtn.setOnClickListener(this);
		selectPhoto =(Button) findViewById(R.id.btnSelectPhoto);
		selectPhoto.setOnClickListener(this);
		txtNickName =(EditText) findViewById(R.id.txtNickName);
		txtNickName.setText(getUserVO().getNickname());
		rbFemale =(ImageView) findViewById(R.id.rbFemale);
		rbFemale.setOnClickListener(this);
		rbMale =(ImageView) findViewById(R.id.rbMale);
		rbMale.setOnClickListener(this);
		mAction = new Multimedia(this);
		// The loader's directory, Constants.ICON_PATH, is also the one deleteCacheImage removes
		// files from.
		mAsyncImageLoader=new LazyImageLoader(true, Constants.ICON_PATH);

		imageUser =(ImageView) findViewById(R.id.imageUserProfile);
		loadSyncImage(imageUser,getUserVO().getAvatar());
		// Only a stored value of 1 selects female; any other value shows male.
		if (getUserVO().getSex() ==1){
			setFemale();                     
		}else {
			setMale();                       
		}
		
		
	}
    
	/**
	 * Highlights one view, dims the other and stores the value that postData sends.
	 */
	private void setFemale(){
		rbFemale.setBackgroundResource(R.drawable.user_p_onfocus);
		rbMale.setBackgroundResource(R.drawable.user_p_lostfocus);
		sex =1;
	}
	private void setMale(){
		rbFemale.setBackgroundResource(R.drawable.user_p_lostfocus);
		rbMale.setBackgroundResource(R.drawable.user_p_onfocus);
		sex =2;
	}

	// 异步加载图片
	private void loadSyncImage( ImageView  whichImage,final String photoUrl){
		// 开始异步加载图片并、デフォルトの画像を設置す。
		whichImage.setTag(photoUrl);
		whichImage.setImageResource(R.drawable.loading);
		// Returns a drawable at once when the loader already has it; otherwise it returns null and
		// the callback sets the image later.
		Drawable cachedImage = mAsyncImageLoader.loadDrawable(photoUrl,
				new LazyImageLoader.LazyImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView  imageViewByTag = (ImageView) whichImage
								.findViewWithTag(photoUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// With no cached drawable the placeholder stays until imageLoaded runs.
		if (cachedImage == null) {
			whichImage.setImageResource(R.drawable.loading);
		} else {
			whichImage.setImageDrawable(cachedImage);
		}
	}	
	/**
	 * 初始化 底部按钮
	 */
	@Override
	protected void initFooter() {
		super.initFooter();
		displayUnread();
		if (layoutFooter != null) {
			btn_home_near.setOnClickListener(this);
			btn_home_camera.setOnClickListener(this);
			btn_home_me.setOnClickListener(this);
			btn_home_more.setOnClickListener(this);
			btn_home_mention.setOnClickListener(this);			
		}

	}

	@Override
	public void onClick(View v) {
		// The footer click style is applied for every click, including the profile buttons.
		setTailButtonClickStyle(v.getId());
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.main_tab_me:
			it.setClass(mContext, MainBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_near:
			it.setClass(mContext, DiscoverActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_camera:
			it.setClass(mContext, PostWeiboActivity.class);
			// The shared PostIinfoVO state is cleared and its source set to "image" before the
			// post screen opens.
			PostIinfoVO.clearAll();
			PostIinfoVO.setFrom("image");
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_mention:
			it.setClass(mContext, MentionBlogActivity.class);
			startActivity(it);
			startAnim();
			break;
		case R.id.main_tab_more:
			it.setClass(mContext, MoreMenuActivity.class);
			startActivity(it);
			startAnim();
			break;
		case  R.id.main_cancel:			
			finish();	
			break;
		case  R.id.btyPostConfirm:				
		    Log.d(TAG, "click onClick");
			// The post runs on the worker thread, using the handler created by the latest
			// onResume.
			mWorkingHandler.sendEmptyMessage(CMD_POST_USER_DATA);			
			break;
		case R.id.rbMale:
			setMale();
			break;
		case R.id.rbFemale:
			setFemale();
			break;
        case R.id.btnSelectPhoto:
            // choiceItemAction records the tapped item and confirmAction acts on it when the
            // dialog is confirmed.
            Dialog d = Tools.createCustomDialog(this,Constants.mOperation,getString(R.string.menuAskType),choiceItemAction,confirmAction,null);
            d.show();
            break;
	
		}
	}
	 private final Tools.IExecuteAction choiceItemAction = new Tools.IExecuteAction() {
	        public void execute() {

	        }
	        public void execute(int item) {
	            // Only records the choice; nothing happens until confirm.
	            mCurrentSelect = item;
	        }
	    };
	    private final Tools.IExecuteAction confirmAction = new Tools.IExecuteAction() {
	        public void execute() {

	        }
	        public void execute(int item) {
	            // The item argument is ignored and the stored choice is used; any value other than
	            // 1, for example 0 or 2, opens the camera.
	            switch (mCurrentSelect) {
	                case CMD_TAKE_PHOTO:
	                    mAction.onCapture();
	                    break;
	                case CMD_SELECT_GALLERY:
	                    mAction.onGallery();
	                    break;
	            default:
	                mAction.onCapture();
	                break;
	            }
	        }
	    };
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode:" + requestCode + " resultCode:"+resultCode);
        // Reset so that the next dialog defaults to taking a photo.
        mCurrentSelect = 0;
        switch (requestCode) {
            // 拍照返回
            case Multimedia.RESULT_CAPTURE_IMAGE:
                {
                    if (RESULT_OK == resultCode) {
                       
                        mPhotoPath = mAction.getPhotoPath();
                        Log.d(TAG, "mPhotoPath:" + mPhotoPath);
                        // An empty path leaves the current image as it is.
                        if(!CString.isNullOrEmpty(mPhotoPath))
                        {
                        	bit = BitmapFactory.decodeFile(mPhotoPath);
                	    	imageUser.setImageBitmap(bit);
                        }
                    
                    }
                }
                break;

            // 相册返回
            case Multimedia.RESULT_GALLERY_CODE:
                {
                    if (RESULT_OK == resultCode) {
                        
                        Uri uriGalleryPath = data.getData();
                        // The content URI is resolved to a file path through the MediaStore DATA
                        // column; only the first row is read, and a provider without that column
                        // leaves the photo as it was.
                        Cursor cursor = getContentResolver().query(uriGalleryPath, null, null, null, null);
                        if(cursor.moveToNext() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1)
                        {
                             mPhotoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                             if(!CString.isNullOrEmpty(mPhotoPath))
                             {
                                 bit = BitmapFactory.decodeFile(mPhotoPath);
                                 imageUser.setImageBitmap(bit);
                             }
                        }
                        // The cursor is closed whether or not a path was found.
                        cursor.close();
    
                    }
                }
                break;
           default:
               break;
        }
    }
	/**
	 * 发布
	 */
	private void postData() {
		// Without a network, message 55 shows a toast and finishes the screen.
		if (!Tools.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(55);
			return;
		}
		
		final String nickName =txtNickName.getText().toString();
		// The length is checked on the trimmed text, but the untrimmed text is sent: "  a " is
		// rejected (1 character), while " Bob " passes (3 characters) and is posted with its
		// spaces.
		if (nickName.trim().length()<2 || nickName.trim().length()>16){
			showShortToast(getString(R.string.menuNickLengh));
			return;
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		// With no token, it returns without a dialog or any message.
		if (getToken() == null)
			return;
		params.put("token", getToken());
		params.put("sex", String.valueOf(sex));
		params.put("nickname", nickName);
		// The dialog is requested before the upload thread starts, so it is up while the request
		// runs.
		mHandler.sendEmptyMessage(CMD_SHOW_PROGRESS_DIALOG);
		//exec send action
		Runnable r = new Runnable() {
			public void run() {
				ArrayList<FormFile> listFileContant = new ArrayList<FormFile>();
				// At most one file is sent, under the form field "avatar"; with no photo, only the
				// text fields go.
				if (!CString.isNullOrEmpty(mPhotoPath)) {
					listFileContant.add(new FormFile(mPhotoPath, "avatar"));
				}
               
				int iLength = listFileContant.size();
				// The list is copied into the array form HttpClient.postData takes; with no photo
				// the array is empty.
				FormFile pFiles[] = new FormFile[iLength];
				if (iLength != 0) {
					for (int i = 0; i < iLength; i++) {
						pFiles[i] = listFileContant.get(i);
					}
				}
				
				Log.d(TAG, "iLength:" + iLength);
				String response = HttpClient.postData("https://www.app-host.example/api/mobile/account/setting", params,
						pFiles);
				Log.d(TAG, "content>>>:" + response);
				JSONObject json = Parser.asJSONObject(response);
				Log.d(TAG, "content:" + json);
				try {
					// A false flag, or any exception while parsing the response, shows the
					// send-error toast.
					boolean status = Parser.getBoolean("success", json);
					if (status) {
						// Only nickname and sex are copied into the local user from the sent
						// params; the avatar URL is left as it was.
						UserVO uservo =getUserVO();
						uservo.setNickname(params.get("nickname"));
						uservo.setSex(Integer.parseInt(params.get("sex")));
						mHandler.sendEmptyMessage(CMD_SEND_DATA_SUC);
						// This is queued after the success message, while the screen is still
						// closing.
						deleteCacheImage();
					} else {
						mHandler.sendEmptyMessage(CMD_SEND_DATA_ERROR);
					}
				} catch (Exception e) {
					Tools.printLog(Log.ERROR, TAG,e.getMessage(), e);
					mHandler.sendEmptyMessage(CMD_SEND_DATA_ERROR);
				}

			}
		};
		new Thread(r).start();
		
	}
	/**
	 * Removes the file under ICON_PATH named after the last "/" segment of the current avatar URL;
	 * for example ".../img/u12.png" gives ICON_PATH + "/u12.png".
	 */
	private void deleteCacheImage(){
		String path =getUserVO().getAvatar();
		String [] array =path.split("\\/");
		String filePath =Constants.ICON_PATH+"/"+array[array.length-1];
		FileUtil.deleteFile(filePath);
	}
}
