/*
 * Shows the saved events in two lists, one for alarms and one for memorial days. On every resume,
 * initList reads all rows from the DB helper and sorts them into mAlarmList and mMemorialDayList.
 * The two adapter instances read those outer lists directly, and each picks its list by its what
 * key. Tapping a row in either list opens CountDiablo_Set_Activity with the row's pending id as
 * the "edit" extra, and the add button opens the same activity without it. Memorial-day rows show
 * the days left until the next yearly occurrence as three digit images.
 */
package com.lorberia.afrodisign.countdiablo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CountDiablo_Add_Activity extends CountDiablo_Activity {
	
	private AdView adView;								// 광고
	private CountDiablo_DBhelper mDBhelper;				// DB 객체
	private ArrayList<My_List> mAlarmList;				// list 객체
	private ArrayList<My_List> mMemorialDayList;		// list 객체
	private CountDiablo_Adapter mAlarmAdapter;			// 어댑터 객체
	private CountDiablo_Adapter mMemorialDayAdapter;	// 어댑터 객체
	private ListView mAlarmListView;					// 리스트뷰 선언
	private ListView mMemorialDayListView;				// 리스트뷰 선언
	private My_List mList;								// 리스트 선언
	private My_List mItem;								// 리스트 선언
	/**
	 * Scratch holder for the digit image ids of the row being drawn; getView overwrites it on each
	 * memorial-day row.
	 */
	private int[] mImgIds;								// 리스트 선언
	/**
	 * Drawable ids read from R.array.days, indexed by digit value 0 to 9 when getImgNumbers3 turns
	 * a day count into images.
	 */
	private int[] mNumberImgIds;						// 리스트 선언
	
	private final int DELETE = 0;						 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setalarm);

		// The banner view is built in code and added to the adview_setalarm container, because the
		// layout holds only an empty container for it.
		adView = new AdView(this, AdSize.BANNER, ADAM_KEY);
		LinearLayout layout = (LinearLayout)findViewById(R.id.adview_setalarm);
		layout.addView(adView);
        adView.loadAd(new AdRequest());
		
        // DB 객체 생성
		mDBhelper = new CountDiablo_DBhelper(mCon);
		
		// 리스트 생성
		mAlarmList = new ArrayList<My_List>();
		mMemorialDayList = new ArrayList<My_List>();
		mAlarmListView = (ListView)findViewById(R.id.alarm_list);
		mMemorialDayListView = (ListView)findViewById(R.id.dday_list);
		
		// arr.xml 에서 드로어블 배열아이디 받아오기
		mNumberImgIds = getXml(R.array.days);	 		

        // 값 연결하기
		findViewById(R.id.back_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			}
		);
		
        // 값 연결하기
		findViewById(R.id.add_btn).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					nextActivity(CountDiablo_Set_Activity.class);
				}
			}
		);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lists are rebuilt on each resume, so a change saved in the set activity shows when
		// this screen returns.
		initList();
	}

	/* DB 이용 리스트 마구 생성 */
	private void initList() {
		// The adapters read these same list objects, and initList runs on every resume, so without
		// clearing them each resume would append duplicate rows.
		mAlarmList.clear();
		mMemorialDayList.clear();
		mDBhelper.open();
		
		Cursor cursor = mDBhelper.fetchAllDefaultDB();
		
		// On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and both lists stay empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The column order maps onto the constructor: 1 event, 2 title, 3 to 5 year, month and
			// day, 6 and 7 hour and minute, 8 bell, 9 snooze, 10 pending id and 11 week text.
			// Column 0 is not read.
			mList = new My_List(cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getString(11));
			// Only event value 1 is an alarm; any other event value, including unknown ones, lands
			// in the memorial-day list.
			if (cursor.getInt(1) == EVENT_ALARM) {
				mAlarmList.add(mList);
			} else {
				mMemorialDayList.add(mList);
			}
			cursor.moveToNext();
		}
		cursor.close();
		mDBhelper.close();
		
		// 관리용 어댑터 객체 생성
		mAlarmAdapter = new CountDiablo_Adapter(mCon, IS_ALARM);	
		mMemorialDayAdapter = new CountDiablo_Adapter(mCon, IS_MEMORIAL_DAY);	
		
		// Fresh adapters are set each time, so the lists redraw from the refilled lists without a
		// separate change notification.
		mAlarmListView.setAdapter(mAlarmAdapter);								
		mMemorialDayListView.setAdapter(mMemorialDayAdapter);						
		
		// One listener serves both views, because getItemAtPosition asks the view's own adapter
		// and so returns a row from the matching list.
		mAlarmListView.setOnItemClickListener(itemClick);
		mMemorialDayListView.setOnItemClickListener(itemClick);
	}
	
	/* 항목 선택시 해당 항목의 수정 화면으로 이동 */
	private AdapterView.OnItemClickListener itemClick =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
				mItem = (My_List) parent.getItemAtPosition(position);
				Intent intent = new Intent(mCon, CountDiablo_Set_Activity.class);
				// The set activity receives the pending id stored in column 10, not the list
				// position.
				intent.putExtra("edit", mItem.getPendingId());
				startActivity(intent);
		}
	};

	/* 알람 사전제거 */
	private void unregisterAlarm(int pending_id) {
		
		// AlarmManager cancels only a PendingIntent that matches the registered one, so the
		// receiver class and the request code pending_id must equal those used when the alarm was
		// set. Extras are not part of the match.
		Intent intent = new Intent(mCon, CountDiablo_Alarm_Receiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(mCon, pending_id, intent, 0);
		AlarmManager am = (AlarmManager) mCon.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		// This also cancels the PendingIntent token itself, so later lookups with the same request
		// code do not reuse it.
		sender.cancel();
	}
	
	/**
	 * Holds no rows of its own: what chooses between the activity's two lists. Any other key
	 * reports zero rows and null items.
	 */
	class CountDiablo_Adapter extends BaseAdapter {
		Context context;
		String what;
		
		public CountDiablo_Adapter(Context context, String what) {
			this.context = context;
			this.what = what;
		}
		
		@Override
		public int getCount() {			
			if (TextUtils.equals(what, IS_ALARM)) {
				return mAlarmList.size();
			} else if (TextUtils.equals(what, IS_MEMORIAL_DAY)) {
				return mMemorialDayList.size();
			} else {
				return 0;
			}
			
		}

		@Override
		public Object getItem(int location) {
			if (TextUtils.equals(what, IS_ALARM)) {
				return mAlarmList.get(location);
			} else if (TextUtils.equals(what, IS_MEMORIAL_DAY)) {
				return mMemorialDayList.get(location);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int location) {
			// The id is just the position; clicks use the pending id inside the item instead.
			return location;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder_Alarm alarmHolder;
			ViewHolder_MemorialDay memorialDayHolder;
			DecimalFormat df = new DecimalFormat("00");
			
			// A recycled row was inflated by this same adapter, so its tag already holds the
			// holder type that matches what.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (TextUtils.equals(what, IS_ALARM)) {
					convertView = inflater.inflate(R.layout.row_alarm, parent, false);
					alarmHolder = new ViewHolder_Alarm();
					alarmHolder.rowAlarmTime = (TextView) convertView.findViewById(R.id.row_alarm_time);
					alarmHolder.rowAlarmNoon = (TextView) convertView.findViewById(R.id.row_alarm_noon);
					alarmHolder.rowWeek = (TextView) convertView.findViewById(R.id.row_alarm_week);
					alarmHolder.rowAlarmTitle = (TextView) convertView.findViewById(R.id.row_alarm_title);
					alarmHolder.rowAlarmId_hide = (TextView) convertView.findViewById(R.id.row_alarm_id);
					convertView.setTag(alarmHolder);
				} else if (TextUtils.equals(what, IS_MEMORIAL_DAY)) {
					convertView = inflater.inflate(R.layout.row_memorial_day, parent, false);
					memorialDayHolder = new ViewHolder_MemorialDay();
					memorialDayHolder.rowMemorialDayImg1 = (ImageView) convertView.findViewById(R.id.row_memorial_day_img1);
					memorialDayHolder.rowMemorialDayImg2 = (ImageView) convertView.findViewById(R.id.row_memorial_day_img2);
					memorialDayHolder.rowMemorialDayImg3 = (ImageView) convertView.findViewById(R.id.row_memorial_day_img3);
					memorialDayHolder.rowMemorialDayTime = (TextView) convertView.findViewById(R.id.row_memorial_day_time);
					memorialDayHolder.rowMemorialDayTitle = (TextView) convertView.findViewById(R.id.row_memorial_day_title);
					memorialDayHolder.rowMemorialDayId_hide = (TextView) convertView.findViewById(R.id.row_memorial_day_id);
					convertView.setTag(memorialDayHolder);
				}
			}
			
			if (TextUtils.equals(what, IS_ALARM)) {
				alarmHolder = (ViewHolder_Alarm) convertView.getTag();
				My_List item = mAlarmList.get(position);
				alarmHolder.rowAlarmTime.setText(df.format(item.getHour()) + ":" + df.format(item.getMinute()));
				// Hours 12 and above are labelled PM; earlier hours clear a recycled row's label.
				if (item.getHour() > 11) {
					alarmHolder.rowAlarmNoon.setText("PM");
				} else {
					alarmHolder.rowAlarmNoon.setText("");
				}
				alarmHolder.rowWeek.setText(item.getWeek());				
				alarmHolder.rowAlarmTitle.setText(item.getTitle());
				convertView.setTag(alarmHolder);
			} else if (TextUtils.equals(what, IS_MEMORIAL_DAY)) {
				memorialDayHolder = (ViewHolder_MemorialDay) convertView.getTag();
				My_List item = mMemorialDayList.get(position);
				
				// getListDday counts whole days from today to the next occurrence of the month and
				// day, and today's own date moves to next year. So a date whose month and day
				// match today gives about 365, and tomorrow's gives 1.
				int day = getListDday(item.getYear(), item.getMonth(), item.getDay());
				// The "000" pattern pads to three digits, so 7 becomes "007" and gives the image
				// ids for 0, 0 and 7. A count of 1000 or more yields four ids, which the next
				// branch does not use.
				mImgIds = getImgNumbers3(mNumberImgIds, day);
				// Only three image slots exist, so counts from 0 to 999 show their digits and
				// larger counts are capped at 999 using the number_9 drawable.
				if (day >= 0 && day < 1000) {
					memorialDayHolder.rowMemorialDayImg1.setImageResource(mImgIds[0]);
					memorialDayHolder.rowMemorialDayImg2.setImageResource(mImgIds[1]);
					memorialDayHolder.rowMemorialDayImg3.setImageResource(mImgIds[2]);
				} else if (day >= 1000) {
					memorialDayHolder.rowMemorialDayImg1.setImageResource(R.drawable.number_9);
					memorialDayHolder.rowMemorialDayImg2.setImageResource(R.drawable.number_9);
					memorialDayHolder.rowMemorialDayImg3.setImageResource(R.drawable.number_9);
				}
				
				// The date is shown as year.MM.dd, with month and day padded to two digits by df.
				memorialDayHolder.rowMemorialDayTime.setText(item.getYear() + "." + df.format(item.getMonth()) + "." + df.format(item.getDay()));
				memorialDayHolder.rowMemorialDayTitle.setText(item.getTitle());
				convertView.setTag(memorialDayHolder);
			}
			return convertView;
		}
	}
	
	/**
	 * Holders keep the row's child views, so findViewById runs once per inflated row instead of
	 * once per draw.
	 */
	static class ViewHolder_Alarm {
		TextView rowAlarmTime;
		TextView rowAlarmNoon;
		TextView rowWeek;
		TextView rowAlarmTitle;
		TextView rowAlarmId_hide;
	}
	
	static class ViewHolder_MemorialDay {
		ImageView rowMemorialDayImg1;
		ImageView rowMemorialDayImg2;
		ImageView rowMemorialDayImg3;
		TextView rowMemorialDayTime;
		TextView rowMemorialDayTitle;
		TextView rowMemorialDayId_hide;
	}
	
	/**
	 * One DB row as read by initList. The id field holds the pending id, and month counts from 1,
	 * which is the form getListDday expects.
	 */
	class My_List implements Serializable {
		private String title;
		private int id;
		private int event;
		private String week;
	    private int year;
	    private int month;
	    private int day;
	    private int hour;
	    private int minute;
		private int bell;
	    private int snooze;
	    
		public My_List(int event, String title, int year, int month, int day, int hour, int minute, int bell, int snooze, int id, String week) {
			this.event = event;
			this.id = id;
			this.title = title;
	    	this.year = year;
	    	this.month = month;
	    	this.day = day;
	    	this.hour = hour;
	    	this.minute = minute;
			this.bell = bell;
			this.snooze = snooze;
	    	this.week = week;
		}
		public String getWeek() {
			return week;
		}
		public int getEvent() {
			return event;
		}
		public int getPendingId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public int getYear() {
			return year;
		}
		public int getMonth() {
			return month;
		}
		public int getDay() {
			return day;
		}
		public int getHour() {
			return hour;
		}
		public int getMinute() {
			return minute;
		}
		public int getBell() {
			return bell;
		}
		public int getSnooze() {
			return snooze;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy, and the field is nulled so a second
		// call skips it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
}
