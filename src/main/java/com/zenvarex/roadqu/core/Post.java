/*
 * Sends a post of text fields plus up to three attached files, in the order photo, sound, video,
 * through HttpClient.postData on a new thread. It does so only when the network flag given at
 * construction is set; otherwise it shows a toast and the callback never runs. The callback runs
 * on that worker thread after the request returns, not on the UI thread. setRedirect switches to
 * another screen and closes the current Activity.
 */
package com.zenvarex.roadqu.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Post {

    private final static String TAG = "Post";
    private static final int CMD_RESULT_OK = 100;
    private Context mContext;
    /**
     * Fixed at construction; post does not recheck connectivity itself.
     */
    private boolean isNetworkEnable;

    public interface IFinishCallback {
        public void execute();
    }

    public Post(Context ctx, boolean isNetEnable) {
        mContext = ctx;
        isNetworkEnable = isNetEnable;
    }

    public void post(final String url,
            String photoPath,
            String soundPath,
            String videoPath,
            final String content,
            final String lat,
            final String lng,
            final String lid,
            final String lname,
            final IFinishCallback callback) {
        if (isNetworkEnable) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("content", content);
            params.put("lat", lat);
            params.put("lng", lng);
            params.put("lid", lid);
            params.put("lname", lname);
            // Only non-empty paths become attachments, each tagged with its form field name.
            final ArrayList<FormFile> fileList = new ArrayList<FormFile>();
            if (!CString.isNullOrEmpty(photoPath)) {
                fileList.add(new FormFile(photoPath, "pic_file"));
            }
            if (!CString.isNullOrEmpty(soundPath)) {
                fileList.add(new FormFile(soundPath, "audio_file"));
            }
            if (!CString.isNullOrEmpty(videoPath)) {
                fileList.add(new FormFile(videoPath, "video_file"));
            }
            int iLength = fileList.size();
            final FormFile[] listFile = new FormFile[iLength];
            for (int j = 0; j < iLength; j++) {
                listFile[j] = fileList.get(j);
            }
            Log.d(TAG, "iLength:" + iLength);

            final Runnable r = new Runnable() {
                public void run() {
                    // The server reply is only logged, and callback.execute is called
                    // unconditionally, so callback must be non-null.
                    String s = HttpClient.postData(url, params, listFile);
                    Log.d(TAG, "postDataEnd:" + s);
                    callback.execute();
                }
            };
            Thread t = new Thread(r);
            t.start();
        } else {
            Tools.showShortToast(mContext, mContext.getString(R.string.menuNetFail));
        }
    }

    /**
     * A null intent is ignored; otherwise the intent is started and the context, which must be an
     * Activity, is finished.
     */
    public void setRedirect(Intent intent) {
        if (intent != null) {
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
        }
    }

}
