/*
 * Shows a countdown to the date in the DDAY constants, below a banner ad. onCreate computes mDday
 * once by negating getDday, picks an opening image from mDday / 2 and shows two number images.
 * When mDday is 0 it switches to an hours-and-minutes display, which mHandler redraws once a
 * minute while the screen lives. The set button opens CountDiablo_Add_Activity.
 */
package com.lorberia.afrodisign.countdiablo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class CountDiablo_Main_Activity extends CountDiablo_Activity {
    private final int DDAY_YEAR = 2012;
    private final int DDAY_MONTH = 5;
    private final int DDAY_DAY = 15;
    private final int DDAY_HOUR_OF_DAY = 0;
    private final int DDAY_MINUTE = 0;
    private final int DDAY_SECOND = 0;
    private ImageView mCountImg;
    private ImageView mImg1;
    private ImageView mImg2;
    private ImageView mImg3;
    private ImageView mImg4;
    private ImageView mImg5;
    /**
     * Fixed in onCreate; 0 selects the hours-and-minutes display and any other value the day
     * display.
     */
    private int mDday;
    private int[] mRemainingTime;
    private int[] mNumberImgIds;
    private int[] mSetImgIds;
    private int[] mOpenImgIds;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Create the adView
        adView = new AdView(this, AdSize.BANNER, ADAM_KEY);

        LinearLayout layout = (LinearLayout)findViewById(R.id.adview_main);
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());

        //Dデイの取得
        mDday = -getDday(DDAY_YEAR, DDAY_MONTH, DDAY_DAY);
        //open_imgsを読み込む
        mOpenImgIds = getXml(R.array.open_imgs);
        //openImageIdの表示。(Dday/2) < 15で動作
        mCountImg = (ImageView)findViewById(R.id.count_img);
        // Keeps the index between 0 and 14: mDday 29 gives index 14 and sets the image, mDday 30
        // gives 15 and leaves the background as it is, and negative values are skipped.
        if(mDday >= 0 && (mDday / 2) < 15) {
            mCountImg.setBackgroundResource(mOpenImgIds[mDday / 2]);
        }
        //数字画像のidを配列で読み込む
        mNumberImgIds = getXml(R.array.days);
        //ImageViewのid読み込み
        mImg1 = (ImageView)findViewById(R.id.count_1);
        mImg2 = (ImageView)findViewById(R.id.count_2);
        mImg3 = (ImageView)findViewById(R.id.count_3);
        mImg4 = (ImageView)findViewById(R.id.count_4);
        mImg5 = (ImageView)findViewById(R.id.count_5);
        //mSetImgIdsを設定
        if(mDday > 0) {
            // Only the first two returned ids are used, for mImg1 and mImg2; mImg3 to mImg5 keep
            // what the layout gives them.
            mSetImgIds = getImgNumbers(mNumberImgIds, mDday);
            mImg1.setImageResource(mSetImgIds[0]);
            mImg2.setImageResource(mSetImgIds[1]);
        } else if(mDday == 0) {
            // The first time display is drawn at once; onResume then queues the next redraw a
            // minute later.
            updateTime();
        }
        //設定画面に遷移
        findViewById(R.id.set_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { nextActivity(CountDiablo_Add_Activity.class); }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(mDday == 0) {
            // Starts the one-minute (60000 ms) refresh each time the screen comes back to the
            // foreground, unless it is still queued.
            if(!mHandler.hasMessages(0)) mHandler.sendEmptyMessageDelayed(0, 60000);
        }
    }
    //残り時間(時・分)を表示
    private void updateTime() {
        //時間のタイマー
        mRemainingTime = getDtime(DDAY_YEAR, DDAY_MONTH, DDAY_DAY, DDAY_HOUR_OF_DAY, DDAY_MINUTE, DDAY_SECOND);
        // Index 0 of the remaining time fills the first two images and index 1 the last two, with
        // the divider image between them.
        mSetImgIds = getImgNumbers(mNumberImgIds, mRemainingTime[0]);
        mImg1.setImageResource(mSetImgIds[0]);
        mImg2.setImageResource(mSetImgIds[1]);
        mImg3.setImageResource(R.drawable.time_divider);
        //分のタイマー
        mSetImgIds = getImgNumbers(mNumberImgIds, mRemainingTime[1]);
        mImg4.setImageResource(mSetImgIds[0]);
        mImg5.setImageResource(mSetImgIds[1]);
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        //不要なメッセージは削除
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Each message redraws the time and queues the next one a minute later. mDday never changes
     * after onCreate, so this loop runs until onDestroy removes the queued message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTime();
            if (mDday == 0) {
                mHandler.sendEmptyMessageDelayed(0, 60000);
            }
        }
    };
}
