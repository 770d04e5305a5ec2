/*
 * Shows the intro screen: a looping background video behind a ViewPager with three page
 * indicators, which moves forward on its own every five seconds, plus a button that opens
 * JoinFromBranchActivity. onCreate sets up the views and starts the auto-advance, and it sets up
 * the video 300 ms later. It also starts a Branch session, and that callback may jump straight to
 * JoinFromBranchActivity when the launch carries an invitation code. The video view reports back
 * through the three MediaPlayer callbacks: once prepared, the mask image is hidden after 250 ms;
 * on error, the video is hidden and the pager adapter refreshed. autoSlideHandler and the
 * page-scroll listener together form the auto-advance loop, which onDestroy stops.
 */
package net.bradetec.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.reflect.Field;

import net.bradetec.R;
import net.bradetec.core.AppConfig;
import net.bradetec.util.FontUtils;
import net.bradetec.util.Logger;

import org.json.JSONObject;

public class TrunxTutorialActivity extends TrunxBaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    ViewPager viewPager;
    int currentPage;
    TrunxVideoView introVideo;
    private int pageCount;
    private Button loginButton;
    ImageView indicator1, indicator2, indicator3;
    /**
     * True after the pager settles idle with an auto-advance queued, false while the user is
     * dragging.
     */
    boolean autoScrollEnabled;
    ImageView maskView;
    Bitmap firstBitmap;
    Bitmap secondBitmap;
    Bitmap thirdBitmap;
    /**
     * Wall-clock time in milliseconds, taken near the end of onCreate.
     */
    private long startTimeMillis = 0;
    /**
     * Cleared by onError just before the pager adapter is told to refresh.
     */
    boolean videoAvailable = true;
    /**
     * Any message, whatever its what value, moves the pager one page forward. The page-scroll
     * listener queues the next message once each scroll settles, so the two together drive the
     * five-second auto-advance.
     */
    Handler autoSlideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = viewPager.getCurrentItem();
            // Pre-increment asks the pager for the next item, e.g. from 1 to 2; nothing here wraps
            // back to 0.
            viewPager.setCurrentItem(++position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);
        introVideo = (TrunxVideoView) findViewById(R.id.introductionvideo);
        // The source and listeners are set 300 ms after onCreate rather than at once. The activity
        // itself receives the completion, error and prepared callbacks.
        net.bradetec.core.CoreMessageHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Builds an android.resource URI from the package name and a fixed numeric
                // resource id.
                introVideo.setVideoPath("android.resource://" + getPackageName() + "/2131099649");
                introVideo.setOnCompletionListener(TrunxTutorialActivity.this);
                introVideo.setOnErrorListener(TrunxTutorialActivity.this);
                introVideo.setOnPreparedListener(TrunxTutorialActivity.this);
                introVideo.start();

            }
        }, 300);
        pageCount = 3;
        viewPager = (ViewPager) findViewById(R.id.t_pager);
        // Must come after viewPager is assigned, because it reads the pager's context and replaces
        // the pager's scroller.
        logoutNone();
        indicator1 = (ImageView) findViewById(R.id.indicator_selec_1);
        indicator2 = (ImageView) findViewById(R.id.indicator_selec_2);
        indicator3 = (ImageView) findViewById(R.id.indicator_selec_3);
        // The first dot starts selected because the pager opens at item 0.
        indicator1.setSelected(true);
        maskView = (ImageView) findViewById(R.id.mask);
        // Keeps two pages on each side alive, so all three tutorial pages stay built.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new TutorialPagerAdapter(this));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                indicator1.setSelected(false);
                indicator2.setSelected(false);
                indicator3.setSelected(false);
                // The modulo maps any position onto the three dots; position 4, for example, gives
                // 1 and selects indicator2.
                switch (position % 3) {
                    case 0:
                        indicator1.setSelected(true);
                        break;
                    case 1:
                        indicator2.setSelected(true);
                        break;
                    case 2:
                        indicator3.setSelected(true);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is SCROLL_STATE_IDLE: queue the next advance five seconds out. State 1
                // is SCROLL_STATE_DRAGGING: drop any pending advance so it cannot override the
                // user's swipe. State 2, settling, changes nothing.
                switch (state) {
                    case 0:
                        autoSlideHandler.sendEmptyMessageDelayed(0, 5000);
                        autoScrollEnabled = true;
                        break;
                    case 1:
                        autoSlideHandler.removeMessages(0);
                        autoScrollEnabled = false;
                        break;
                }
            }
        });
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setTypeface(FontUtils.proximaRegular());
        loginButton.setTextColor(Color.WHITE);
        loginButton.setOnClickListener(loginClickListener);
        // Seeds the loop. After the first programmatic scroll settles, the listener above keeps it
        // going.
        autoSlideHandler.sendEmptyMessageDelayed(0, 5000);
        startTimeMillis = System.currentTimeMillis();
        logoutFacebook();
    }

    /**
     * Starts a Branch session for this launch. If it finishes without error and either invitation
     * key holds a non-empty string (optString gives an empty string for a missing key), both codes
     * go to JoinFromBranchActivity and this activity finishes, skipping the tutorial. An error, or
     * two empty codes, leaves the tutorial showing.
     */
    private void logoutFacebook() {
        getIntent().getData();
        io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getApplicationContext());
        branch.initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error) {
                if (error == null) {
                    String roomInvitationCode = referringParams.optString("SharePixRoomInvitation");
                    String sharePixInvitationCode = referringParams.optString("RedeemInvitationCode");
                    if (!TextUtils.isEmpty(roomInvitationCode) || !TextUtils.isEmpty(sharePixInvitationCode)) {
                        Intent showActivityIntent = new Intent(getApplicationContext(), JoinFromBranchActivity.class);
                        showActivityIntent.putExtra("SharePixRoomInvitation", roomInvitationCode);
                        showActivityIntent.putExtra("RedeemInvitationCode", sharePixInvitationCode);
                        startActivity(showActivityIntent);
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getApplicationContext());
        // Closes the session opened by logoutFacebook each time the activity stops.
        branch.closeSession();
    }

    /**
     * Every click opens JoinFromBranchActivity without extras. The login id only adds a tracking
     * event and a log line with the channel and version values first.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent switchIntent = new Intent(TrunxTutorialActivity.this, JoinFromBranchActivity.class);
            switch (view.getId()) {
                case R.id.login:
                    trackEventWithValue("GoToLogin", "StartLoginBtn_Clicked", "Go to login page", null);
                    Log.i("channel", "Channel: " + AppConfig.getChannelId() + " versionname: " + AppConfig.versionName + " versioncode: " + AppConfig.versionCode);
                    break;
            }
            startActivity(switchIntent);
        }
    };

    /**
     * Works by reflection on ViewPager's private mScroller field, so both swipes and auto-advance
     * use the linear SlowScroller. If the lookup or the assignment throws, the stack trace is
     * printed and the pager keeps its default scroller.
     */
    private void logoutNone() {
        // Swap in a custom scroller so page changes animate over 300 ms
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            SlowScroller scroller = new SlowScroller(this, viewPager.getContext(), new LinearInterpolator());
            scroller.setDuration(300);
            mScroller.set(viewPager, scroller);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    /**
     * Starts the video and hides the mask image 250 ms later, uncovering the video underneath.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (introVideo != null) {
            introVideo.start();
        }
        net.bradetec.core.CoreMessageHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                maskView.setVisibility(View.GONE);
            }
        }, 250);
        Logger.info("video", "onPrepared is working");
    }

    /**
     * Hides the video and asks the adapter to rebuild its pages after videoAvailable is cleared.
     * Returning true reports the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        videoAvailable = false;
        introVideo.setVisibility(View.INVISIBLE);
        viewPager.getAdapter().notifyDataSetChanged();
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.info("intro", "onDestroy is working");
        super.onDestroy();
        // Drops any pending advance so the handler never moves the pager of a destroyed activity.
        autoSlideHandler.removeMessages(0);
        try {
            // Each bitmap is recycled only when set, then nulled so it is not recycled twice.
            if (firstBitmap != null) {
                firstBitmap.recycle();
                firstBitmap = null;
            }
            if (secondBitmap != null) {
                secondBitmap.recycle();
                secondBitmap = null;
            }
            if (thirdBitmap != null) {
                thirdBitmap.recycle();
                thirdBitmap = null;
            }
            // Stops and frees the video's player; the try block keeps a failure here from escaping
            // onDestroy.
            introVideo.release();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
