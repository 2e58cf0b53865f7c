/*
 * Shows a static help page whose only controls are a back button and the shared footer tabs. All
 * clicks go to one onClick that switches on view id and opens the matching screen. The more tab is
 * marked as selected once the footer exists.
 */
package com.zenvarex.roadqu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.zenvarex.roadqu.vo.PostIinfoVO;

public class HelpActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "HelpActivity";

    private ImageButton btnBack;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the help layout; initLayout depends on it being in place.
        super.onCreateWithCustomHeader(savedInstanceState, R.layout.help_roadqu);
        initLayout();
    }
    
    /**
     * mContext is set here and used as the Intent context in onClick; clicks can only arrive after
     * this has run.
     */
    private void initLayout() {
        btnBack = (ImageButton)findViewById(R.id.main_back);
        btnBack.setOnClickListener(this);
        mContext = this;
    }
    
    /**
     * Listeners and the selected-tab style are applied only when the inherited footer setup
     * produced layoutFooter.
     */
    protected void initFooter() {
        super.initFooter();
        displayUnread();
        if (layoutFooter != null) {
            btn_home_near.setOnClickListener(this);
            btn_home_me.setOnClickListener(this);
            btn_home_camera.setOnClickListener(this);
            btn_home_more.setOnClickListener(this);
            btn_home_mention.setOnClickListener(this);
            
            setTailButtonClickStyle(R.id.main_tab_more);
        }
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        showNotify(TAG);
    }

    @Override
    public void onClick(View v) {
        // Applies the tab style for any clicked id before dispatching, including the back button.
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
                // 重置PostInfo
                it.setClass(mContext, PostWeiboActivity.class);
                // Clears the static post info and then sets its source, in that order, so setFrom
                // is not wiped by clearAll.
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
                it.setClass(this, MoreMenuActivity.class);
                startActivity(it);
                startAnim();
                // Finishing after starting MoreMenuActivity removes this screen from the back
                // stack, so Back from the menu does not land here again.
                finish();
            break;
            case R.id.main_back:
                finish();
                break;
            default:
                break;
        }
    }
}
