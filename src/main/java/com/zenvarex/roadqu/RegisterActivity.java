/*
 * Registers a new account. The email, nickname and password are validated locally, then sent to
 * the server on a background thread while a progress dialog is shown. On success the returned
 * token and user are stored, and mHandler shows a toast, records the email in
 * RoadQuContext.regEmail and replaces this screen with SignActivity. A rejection from the server
 * shows the server's message in a dialog, and having no network shows a toast and closes the
 * screen.
 */
package com.zenvarex.roadqu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";

    private EditText et_mail, et_userName, et_pswd;

    private CheckBox service;

    private TextView agreement;

    private Button btnRegister;

    private Context mContext;
    private IUser mUser;
    private UserVO vo;

    /**
     * Snapshot of the form fields, taken on submit; both isValidate and the worker thread read
     * them.
     */
    private String mail, uName, uPswd;

    private ProgressDialog progressDialog = null;

    private static final int CMD_REGISTER_SUCCESS = 1; // 注册成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        mContext = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        initLayout();

    }

    private void initLayout() {
        et_mail = (EditText)findViewById(R.id.reg_mail);
        et_userName = (EditText)findViewById(R.id.reg_username);
        et_pswd = (EditText)findViewById(R.id.reg_pswd);

        service = (CheckBox)findViewById(R.id.register_service);
        agreement = (TextView)findViewById(R.id.register_agreement);
        btnRegister = (Button)findViewById(R.id.register_submit);
        btnRegister.setOnClickListener(this);
        agreement.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_agreement:
                Intent it = new Intent();
                it.setClass(this, AgreementActivity.class);
                startActivity(it);
                this.startAnim();
                break;
            case R.id.register_submit:
                // The fields are read before validation because the worker thread and the success
                // handler use these copies rather than the views.
                mail = et_mail.getText().toString();
                uName = et_userName.getText().toString();
                uPswd = et_pswd.getText().toString();

                if (isValidate()) {
                    submitServer();
                }
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows its toast and returns false.
     * Lengths are measured on trimmed text and the bounds are inclusive: nickname 2 to 16,
     * password 6 to 16. For example, " ab " trims to 2 characters and passes. The password format
     * is checked last, on the untrimmed value.
     */
    private boolean isValidate() {
        boolean result = false;

        if (!service.isChecked()) {
            Tools.showShortToast(mContext, getString(R.string.validate_reg_chkbox_msg));
        } else if (!Tools.isEmail(mail)) {
            Tools.showShortToast(mContext, getString(R.string.validate_reg_mail_msg));
        } else if (uName.trim().length() < 2 || uName.trim().length() > 16) {
            Tools.showShortToast(mContext, getString(R.string.validate_nickname_lengh));
        } else if (uPswd.trim().length() < 6 || uPswd.trim().length() > 16) {
            Tools.showShortToast(mContext, getString(R.string.validate_pw_lengh));
        } else {
            if (!Tools.isPassWord(uPswd)) {
                Tools.showShortToast(mContext, getString(R.string.validate_password_format));
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Shows an indeterminate progress dialog, then the worker builds the form from the trimmed,
     * URL-encoded values and calls loginVerify against the registration endpoint.
     */
    private void submitServer() {
        if (Tools.isNetworkAvailable(this)) {
            // 动画
            progressDialog = ProgressDialog.show(mContext, getResources().getString(
                R.string.progress_Dialog_title), getResources().getString(
                R.string.progress_Dialog_reg_msg), true);


            new Thread() {
                public void run() {

                    HashMap<String, String> map = new HashMap<String, String>();

                    // The single-argument URLEncoder.encode uses the platform default charset.
                    map.put("email", URLEncoder.encode(mail.trim()));
                    map.put("nickname", URLEncoder.encode(uName.trim()));
                    map.put("password", URLEncoder.encode(uPswd.trim()));
                    map.put("srctype", "4");

                    mUser = RoadQuManager.buildUserImpl();

                    try {
                        vo = mUser.loginVerify(mHandler,
                            "https://www.travelapp.example/api/mobile/base/register", map, true);

                        // Success needs a non-null result whose login state is true. The token and
                        // user are saved before the success message is posted, so the next screen
                        // can find them.
                        if (vo != null && vo.isLoginState()) {
                            setToken(vo.getTokenKey());
                            setUserVO(vo);

                            Message msg = new Message();
                            msg.what = CMD_REGISTER_SUCCESS;
                            mHandler.sendMessage(msg);

                        } else if (vo != null) {
                            // An AlertDialog must be built on the UI thread, so it is posted
                            // through mHandler instead of being shown from the worker.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // show alert
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(R.string.return_regist_ErrTitle)
                                            .setMessage(vo.getMsgs())
                                            .setPositiveButton(R.string.dialog_positive, null)
                                            .show();
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Exceptions are only printed, with no message to the user, and control
                        // falls through to the dismiss below.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after every outcome, including both caught exceptions, so the dialog
                    // always closes.
                    progressDialog.dismiss();
                }
            }.start();

        } else {
            // Code 55 makes mHandler show the network-failure toast and close the screen.
            mHandler.sendEmptyMessage(55);
        }
    }

    /**
     * Created as a field on the UI thread, so its cases may start activities and finish this one.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Intent itemintent = new Intent();
            switch (msg.what) {
                case CMD_REGISTER_SUCCESS:
                    // 注册成功提示并跳转到登录
                    showShortToast(getString(R.string.success_reg_msg));
                    RoadQuContext.regEmail = mail.trim();
                    itemintent.setClass(mContext, SignActivity.class);
                    startActivity(itemintent);
                    RegisterActivity.this.startAnim();
                    finish();
                    break;
                case 55: // network failure
                    showShortToast(getString(R.string.menuNetFail));
                    removeMessages(55);
                    finish();
                    break;
            }
        }
    };

}
