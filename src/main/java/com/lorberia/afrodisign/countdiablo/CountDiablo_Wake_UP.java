/*
 * Runs the alarm screen, started with the alarm's extras: bell, snooze minutes, snooze count, a
 * one-time flag and a pending id. A one-time alarm deletes its stored row on creation. The ringer
 * mode captured in onCreate decides, in onResume, whether mBellHandler rings the bell at full
 * volume or mVibrationHandler vibrates; both count rounds down through mRepeatCount. When the
 * rounds run out or the logo is tapped, a snooze alarm is scheduled if a count remains and the
 * screen finishes. onDestroy stops the sound, the vibration and any queued messages, then restores
 * the ring volume.
 */
package com.lorberia.afrodisign.countdiablo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class CountDiablo_Wake_UP extends CountDiablo_Activity {
    
    private ImageView mLogo;
    private ImageView mOpenImg;
    
    private int mBell;
    private int mSnooze;
    private int mSnoozeCount;
    /**
     * Read once in onCreate; onResume and both handlers use this value, not the live ringer mode.
     */
    private int mRingerMode;
    /**
     * The ring volume from before the alarm raised it to maximum; onDestroy puts it back.
     */
    private int mCurrentVolume;
    private int mIsOneTime;
    /**
     * Taps on the opening image so far; each tap shows an image one step further from the end of
     * mOpenImgList.
     */
    private int mWakeUpCount;
    /**
     * Rounds left for whichever handler onResume started; in silent mode neither handler runs, and
     * the screen waits for a tap.
     */
    private int mRepeatCount = 4;
    private int[] mBellList;
    private int[] mOpenImgList;
    private MediaPlayer mPlayer = null;
    private AudioManager mAudioManager = null;
    private Vibrator mVibrator = null;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onWake();
        setContentView(R.layout.wake_up);
        
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, ADAM_KEY);

        LinearLayout layout = (LinearLayout)findViewById(R.id.adview_wake_up);
        // Add the adView to it
        layout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
        
        mBell = getIntent().getIntExtra("sound", 0);
        mSnooze = getIntent().getIntExtra("snooze", 0);
        mSnoozeCount = getIntent().getIntExtra("snooze_count", 0);
        mBellList = getXml(R.array.bell_list);
        mOpenImgList = getXml(R.array.open_imgs);
        mIsOneTime = getIntent().getIntExtra("oneTime", 0);
        //click事件
        mLogo = (ImageView)findViewById(R.id.wake_up_logo);
        mLogo.setOnClickListener(click);
        mOpenImg = (ImageView)findViewById(R.id.wake_up_img);
        mOpenImg.setOnClickListener(click);
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mRingerMode = mAudioManager.getRingerMode();
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // A one-time alarm deletes its row by pending_id; if that extra is absent, 0 is used.
        if (mIsOneTime == 1) {
            CountDiablo_DBhelper dbHelper = new CountDiablo_DBhelper(mCon);
            dbHelper.open();
            dbHelper.deleteDB(getIntent().getIntExtra("pending_id", 0));
            dbHelper.close();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        //着信モードに応じて鳴らす
        if(mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            // Sets the ring stream to its maximum; FLAG_PLAY_SOUND also plays the volume-change
            // sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_PLAY_SOUND);
            // A resume while ringing keeps the rounds already running.
            if(!mBellHandler.hasMessages(0)) mBellHandler.sendEmptyMessage(0);
        } else if(mRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            if(!mVibrationHandler.hasMessages(0)) mVibrationHandler.sendEmptyMessage(0);
        } else if(mRingerMode == AudioManager.RINGER_MODE_SILENT) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }
    //戻るキーを無効化
    @Override
    public void onBackPressed() { return; }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // Sound, vibration and pending rounds end with the screen.
        mBellHandler.removeMessages(0);
        mVibrationHandler.removeMessages(0);
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mVibrator.cancel();
        //ボリュームもとに戻す
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mCurrentVolume, AudioManager.FLAG_PLAY_SOUND);
        super.onDestroy();
    }
    
    /**
     * With a count of 4, vibration starts at 0, 181, 362 and 543 s. A fifth message, once the
     * fourth round has run out, finishes at 724 s.
     */
    private Handler mVibrationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The count is tested before it is decremented, so counts 4 to 1 vibrate, and the
            // message that drops it to -1 finishes the screen.
            if(mRingerMode == AudioManager.RINGER_MODE_VIBRATE && mRepeatCount > 0)
                mVibrator.vibrate(180000);
            mRepeatCount--;
            if(mRepeatCount < 0) {
                // This timeout path passes the snooze count unchanged, whereas a logo tap
                // decrements it first.
                if(mSnoozeCount > 0)
                    registerAlarmBySnooze();
                finish();
            } else
                mVibrationHandler.sendEmptyMessageDelayed(0, 181000);
        }
    };
    
    /**
     * Alternates two kinds of message. With no player, a message starts a looping bell and queues
     * a stop 180 s later; with a player, it stops and releases it and, if rounds remain, queues a
     * restart 1 s later. Starting from 4, the bell rings from 0 to 180, 181 to 361, 362 to 542 and
     * 543 to 723 s; the stop at 723 s finds mRepeatCount at 0 and finishes.
     */
    private Handler mBellHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            if(mPlayer == null) {
                // mBell indexes the bell_list read in onCreate, so the extra must be a valid index
                // into that array.
                mPlayer = MediaPlayer.create(mCon, mBellList[mBell]);
                mPlayer.setLooping(true);// おまけ。ループ再生する
                if(!mPlayer.isPlaying())
                    mPlayer.start();// 再生開始
                mRepeatCount--;
                mBellHandler.sendEmptyMessageDelayed(0 , 180000);
            } else {
                if(mPlayer.isPlaying())
                    mPlayer.stop();// 再生終了
                mPlayer.release();// リソースの開放
                mPlayer = null;
                if(mRepeatCount <= 0) {
                    if(mSnoozeCount > 0)
                        registerAlarmBySnooze();
                    finish();
                } else
                    mBellHandler.sendEmptyMessageDelayed(0 , 1000);
            }
        }
    };
    
    private View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {
                // The logo tap is the snooze action: it stops sound, vibration and queued rounds,
                // then spends one snooze.
                case R.id.wake_up_logo:
                    if(mPlayer != null) {
                        if(mPlayer.isPlaying()) mPlayer.stop();// 再生終了
                        mPlayer.release();// リソースの開放
                        mPlayer = null;
                    }
                    mVibrator.cancel();
                    //不要なメッセージは削除
                    mBellHandler.removeMessages(0);
                    mVibrationHandler.removeMessages(0);
                    if(mSnoozeCount > 0) {
                        // The decrement comes before scheduling: a count of 1 becomes 0, and
                        // registerAlarmBySnooze returns without an alarm, while a count of 3
                        // schedules an alarm that carries 2.
                        mSnoozeCount--;
                        registerAlarmBySnooze();
                    }
                    finish();
                    break;
                case R.id.wake_up_img:
                    // Taps walk the list backwards: with 15 images, tap 1 shows index 14 and tap
                    // 15 index 0, and tap 16 dismisses the screen without a snooze.
                    if(mWakeUpCount < mOpenImgList.length) {
                        mWakeUpCount++;
                        mOpenImg.setBackgroundResource(mOpenImgList[mOpenImgList.length - mWakeUpCount]);
                    } else {
                        if(mPlayer != null) {
                            if(mPlayer.isPlaying()) mPlayer.stop();// 再生終了
                            mPlayer.release();// リソースの開放
                            mPlayer = null;
                        }
                        mVibrator.cancel();
                        //不要なメッセージは削除
                        mBellHandler.removeMessages(0);
                        mVibrationHandler.removeMessages(0);
                        finish();
                    }
                    break;
                }
            }
    };
    
    /**
     * Schedules the alarm broadcast for mSnooze minutes from now, carrying the current bell,
     * snooze length and count; does nothing when the count is 0.
     */
    private void registerAlarmBySnooze() {
        if(mSnoozeCount == 0) return;
        log("" + mSnoozeCount);
        Intent intent = new Intent(mCon, CountDiablo_Alarm_Receiver.class);
        intent.putExtra("sound", mBell);
        intent.putExtra("snooze", mSnooze);
        intent.putExtra("snooze_count", mSnoozeCount);
        // Every day selected, so the snooze opens the wake screen on any day (oneTime 0).
        intent.putExtra("week", new int[] { 0, 1, 2, 3, 4, 5, 6 });
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every snooze, so
        // AlarmManager.set replaces a snooze still pending instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mCon, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)mCon.getSystemService(ALARM_SERVICE);
        // スヌーズ時間を計算
        long snooze_ms = (1000 * 60 * mSnooze);
        Calendar calendar = Calendar.getInstance();
        // Fires snooze_ms after now: mSnooze 5 gives 1000 * 60 * 5 = 300000 ms.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + snooze_ms, pendingIntent);
    }
}
