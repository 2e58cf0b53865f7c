/*
 * Splash screen that decides whether to open the main feed or the sign-in screen. onCreate first
 * checks that a GPS or network location provider is on; if neither is, it shows a toast and goes
 * straight to sign-in. Otherwise, after a 2 second delay, SplashTask runs isLogin on a background
 * thread. isLogin logs in again with the saved username and password when a stored token and flag
 * exist. The result comes back to mHandler as CMD_INDEX_SCREEN or CMD_LOGIN_SCREEN, which starts
 * MainBlogActivity or SignActivity and finishes this screen.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zenvarex.roadqu.core.RoadQuManager;
import com.zenvarex.roadqu.user.IUser;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.UserVO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class InitActivity extends BaseActivity {

    private static final String TAG = "InitActivity";

    // 初始页
    private static final int CMD_LOGIN_SCREEN = 0;

    // 首页
    private static final int CMD_INDEX_SCREEN = 1;

    private static final int JSON_PARSE_ERROR = 4;

    private Context mContext;
    private IUser mUser;
    private SharedPreferences mPreferences;
    private static final String KEY_LAST_USER = "lastUser";
    private static final String KEY_LAST_PASSWORD = "lastpassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.init);
        if (isGPSOpen()) {
            // The delayed runnable runs on the main thread and starts a new thread, so the network
            // login in isLogin never runs on the UI thread.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    new Thread(new SplashTask()).start();
                }
            }, 2000);
            // Assigned after the post, which still comes before the delayed task can run, because
            // that task runs at least 2000 ms later on this same thread.
            mUser = RoadQuManager.buildUserImpl();
        } else {
            mHandler.sendEmptyMessage(CMD_LOGIN_SCREEN);
        }

    }

    private boolean isGPSOpen() {

        boolean openProvider = false;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> ps = locationManager.getAllProviders();

        // Returns true at the first enabled GPS or network provider; every other provider is
        // ignored.
        for (int i = 0; i < ps.size(); i++) {

            if (ps.get(i).equals(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                openProvider = true;
                break;
            }
            if (ps.get(i).equals(LocationManager.NETWORK_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                openProvider = true;
                break;
            }
        }
        if (!openProvider) {
            Tools.showLongToast(this, getString(R.string.gps_network_not_open));
            return false;
        }
        return true;
    }

    /**
     * Runs on the SplashTask thread. It needs network, the isFlag preference and a non-empty
     * stored token, and only then logs in again with credentials from the default preferences. It
     * returns true only when the login state comes back set.
     */
    private boolean isLogin() {
        if (Tools.isNetworkAvailable(this)) {
            SharedPreferences settings = getSharedPreferences("ZenvarexRoadQu", MODE_PRIVATE);
            String token = settings.getString("uToken", "");
            boolean isFlag = settings.getBoolean("isFlag", false);
            if (isFlag && !"".equals(token)) {
                mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                String lastUser = mPreferences.getString(KEY_LAST_USER, "");
                String lastPassWord = mPreferences.getString(KEY_LAST_PASSWORD, "");

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("username", URLEncoder.encode(lastUser));
                map.put("password", URLEncoder.encode(lastPassWord));
                map.put("srctype", "4");
                UserVO vo = new UserVO();
                try {
                    vo = mUser.loginVerify(mHandler, "https://api.tripshare.example/api/mobile/base/login", map, true);
                    if (vo != null && vo.isLoginState()) {
                        // On success the trimmed username, token key and user record are stored
                        // before returning.
                        RoadQuContext.currentAccount = vo.getUsername().trim();
                        setToken(vo.getTokenKey());
                        setUserVO(vo);
                        return true;
                    }
                } catch (IOException e) {
                    // Both failure kinds go through JSON_PARSE_ERROR, which routes to sign-in.
                    mHandler.sendEmptyMessage(JSON_PARSE_ERROR);
                } catch (JSONException e) {
                    mHandler.sendEmptyMessage(JSON_PARSE_ERROR);
                    e.printStackTrace();
                }
            }
        } else {
            // 55 is the handler's network-failure case: it only shows a toast, and the false
            // return still leads to sign-in.
            mHandler.sendEmptyMessage(55);
        }

        return false;

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Intent itemintent = new Intent();
            switch (msg.what) {
            case CMD_LOGIN_SCREEN:
                itemintent.setClass(mContext, SignActivity.class);
                startActivity(itemintent);
                startAnim();
                finish();
                // Drops queued duplicates: after a failed login, JSON_PARSE_ERROR posts a second
                // login message besides SplashTask's own, and this call discards it if it is still
                // queued once SignActivity has started.
                removeMessages(CMD_LOGIN_SCREEN);
                break;

            case CMD_INDEX_SCREEN:
                itemintent.setClass(mContext, MainBlogActivity.class);
                startActivity(itemintent);
                startAnim();
                finish();
                removeMessages(CMD_INDEX_SCREEN);
                break;

            // network failure
            case 55:
                showShortToast(getString(R.string.menuNetFail));
                removeMessages(55);
                break;
            case JSON_PARSE_ERROR:
                mHandler.sendEmptyMessage(CMD_LOGIN_SCREEN);
                removeMessages(JSON_PARSE_ERROR);
                break;
            }
        };
    };

    /**
     * Posts exactly one screen choice per run, based on the result of isLogin.
     */
    class SplashTask implements Runnable {
        public void run() {
            Message m = new Message();
            if (isLogin()) {
                m.what = CMD_INDEX_SCREEN;
            } else {
                m.what = CMD_LOGIN_SCREEN;
            }
            mHandler.sendMessage(m);
        }
    }

}
