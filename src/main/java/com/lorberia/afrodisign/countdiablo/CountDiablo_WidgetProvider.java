/*
 * Drives an Android home-screen widget that counts down to a fixed target date and draws the
 * numbers with digit images. Each ACTION_APPWIDGET_UPDATE broadcast cancels any pending alarm and
 * schedules a one-shot alarm that re-sends the same intent 5 seconds later, so updates repeat
 * until the widget is disabled. The base onReceive dispatches the update to onUpdate, which
 * redraws every instance through updateAppWidget. That method takes the day count from getDday,
 * loads image-id arrays with getXml, and splits numbers into per-digit images with getImgNumbers.
 * The alarm and its PendingIntent live in static fields shared by all receiver instances.
 */
package com.lorberia.afrodisign.countdiablo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class CountDiablo_WidgetProvider extends AppWidgetProvider {
	private static final String TAG = "CountDiablo_WidgetProvider";
	private static final int WIDGET_UPDATE_INTERVAL = 5 * 1000; // 위젯 업데이트 간격
	/**
	 * Months here are 1-based; getDday and getDtime subtract 1 for Calendar.
	 */
	private static final int DDAY_YEAR = 2012, DDAY_MONTH = 5,DDAY_DAY = 15, DDAY_HOUR_OF_DAY = 0, DDAY_MINUTE = 0, DDAY_SECOND = 0;
	/**
	 * Static so that a later receiver instance can cancel the alarm an earlier one registered;
	 * null until the first update broadcast.
	 */
	private static AlarmManager mAlarmManager;
	private static PendingIntent mPendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// Cancelling first keeps a single alarm chain alive instead of adding one per
			// broadcast.
			removePreviousAlarm();			
			//위젯 업데이트 타이머
			long firstTime = System.currentTimeMillis();
			firstTime += WIDGET_UPDATE_INTERVAL;
            // Wrapping the incoming intent makes the alarm deliver the same update action back
            // here, which schedules the next alarm.
            mPendingIntent = PendingIntent.getBroadcast(context,
            		0 /* no requestCode */, intent, 0 /* no flags */);
            mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC alarms do not wake the device, so the chain resumes once it is awake.
			mAlarmManager.set(AlarmManager.RTC, firstTime, mPendingIntent);
			
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
			removePreviousAlarm();
		}
	}

	/*
	 * 이전에 등록한 위젯 업데이트 알람 제거(중복 처리가 되지 않도록 하기 위함)
	 */
	public void removePreviousAlarm() {
		if (mAlarmManager != null && mPendingIntent != null) {
			mPendingIntent.cancel();
			mAlarmManager.cancel(mPendingIntent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, getClass());
		// The passed ids are ignored; every instance of this provider is refreshed.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		super.onUpdate(context, appWidgetManager, allWidgetIds);
		final int N = allWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = allWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views;
		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		// getDday returns today minus target plus 1, so this is days to target minus 1: ten days
		// ahead gives 9, one day ahead gives 0.
		int dday = -1 * getDday(DDAY_YEAR,DDAY_MONTH,DDAY_DAY);
		int[] bgs_img_id = getXml(context, R.array.widget_bg);
		int[] open_img_id = getXml(context, R.array.open_imgs);
		int[] count_img_id = getXml(context, R.array.days);
		
		// The index is dday/2, capped at 15 for past dates or 30+ days; dday 9 picks entry 4, so
		// open_imgs needs at least 16 entries.
		if (dday < 0 || (dday / 2) >= 15) {
			views.setImageViewResource(R.id.widget_count_img, open_img_id[15]);
		} else {
			views.setImageViewResource(R.id.widget_count_img, open_img_id[(dday / 2)]);
		}
		
		if(dday > 0) {
			views.setViewVisibility(R.id.widget_body, View.INVISIBLE);
			
			int[] img_ids = getImgNumbers(count_img_id, dday);
			views.setImageViewResource(R.id.widget_count_day_3, img_ids[0]);
			views.setImageViewResource(R.id.widget_count_day_4, img_ids[1]);
			
		} else if(dday == 0) {
			views.setViewVisibility(R.id.widget_body, View.VISIBLE);
			//남은 시간 시분 표현.
			int[] times = getDtime(DDAY_YEAR,DDAY_MONTH,DDAY_DAY,DDAY_HOUR_OF_DAY,DDAY_MINUTE,DDAY_SECOND);
			int[] img_ids = getImgNumbers(count_img_id, times[0]);
			views.setImageViewResource(R.id.widget_count_day_1, img_ids[0]);
			views.setImageViewResource(R.id.widget_count_day_2, img_ids[1]);
			img_ids = getImgNumbers(count_img_id, times[1]);
			views.setImageViewResource(R.id.widget_count_day_3, img_ids[0]);
			views.setImageViewResource(R.id.widget_count_day_4, img_ids[1]);
			
		}

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public static void log(String s) {
    	Log.e("===========", s);
    }
	
	/*
	 * xml에서 배열 뽑는거
	 */
	public static int[] getXml(Context context, int arr_id) {
		TypedArray all_imgs = context.getResources().obtainTypedArray(arr_id);
		int length = all_imgs.length();
		int[] drawable_id = new int[length];
		for (int i=0;i<length;i++) {
		  // Entries that are not resources yield id 0.
		  drawable_id[i] = all_imgs.getResourceId(i, 0);
		}
		all_imgs.recycle();
		
		return drawable_id;
	}
	
	/*
	 * 지정한 시각까지 남은 시간과 분
	 */
	public static int[] getDtime(int year,int month, int day, int hourOfDay, int minute, int second){
		/*--------목표일----------*/
		Calendar targetCal = Calendar.getInstance();
		// Seconds are set but milliseconds keep the current value.
		targetCal.set( year , month-1, day, hourOfDay, minute, second);
		Date target = targetCal.getTime(); 
		long target_ms = target.getTime(); 
		
		/*--------오늘----------*/
		Calendar now = Calendar.getInstance(); 
		Date now_date = now.getTime(); 
		long now_ms = now_date.getTime(); 
		
		long duration_ms = target_ms - now_ms; 
		long ms_in_hour = 60*60*1000;
		long ms_in_min = 60*1000;
		
		long hour = duration_ms/ms_in_hour; 
		// Example: 5,430,000 ms gives 1 hour and 30 minutes.
		long min = (duration_ms%ms_in_hour)/ms_in_min; 
		
		int[] dtime = new int[2];
		
		dtime[0] = (int) hour;
		dtime[1] = (int) min;
		
		return dtime;
	}
	
	/*
	 * 오늘과 지정일의 날짜 차이(+1)를 반환한다.
	 */
	public static int getDday(int year, int month, int day){
		long today = 0;
		long dday = 0;
		
		Calendar ldtFrom = Calendar.getInstance();
        Calendar ldtDday = Calendar.getInstance();
         
        // Only the date changes, so both calendars share the current time of day and their UTC day
        // numbers differ by whole days.
        ldtDday.set(year,month-1,day);
         
        // Longtime to check elapsed days
        today = (ldtFrom.getTimeInMillis())/(24*60*60*1000); 
        dday = (ldtDday.getTimeInMillis())/(24*60*60*1000);
         
        long count = today - dday + 1;
        log("" + (-1*count));
        return (int) count;
    }
	
	public static int[] getImgNumbers(int[] count_img_id, int days){
		String s_day = days + "";
		String pattern = "";
        
		// One-digit values get the pattern "00", others one zero per digit, so 7 formats as "07"
		// and 123 stays "123".
		if(s_day.length() == 1) {
			pattern += "00";	
		} else {
			for(int i=0; i< s_day.length(); i++) {
				pattern += "0";
			}
		}
        DecimalFormat df = new DecimalFormat(pattern);
        
        //기본으로 00을 붙임.
        s_day = df.format(days);
        int[] s_day_ids = new int[s_day.length()];
        for(int i=0; i< s_day.length(); i++) {
        	String s="";
        	// Each character must be a digit, which indexes count_img_id, so that array lists the
        	// images for 0 to 9 in order.
        	s_day_ids[i] = count_img_id[Integer.parseInt(s+new Character(s_day.charAt(i)))]; 
        }
        
		return s_day_ids;
	}

}
