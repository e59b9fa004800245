package com.lorberia.afrodisign.countdiablo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Base activity for the app's screens. It holds toast and log helpers, screen wake control,
 * preference access and the date arithmetic used by the lists and alarms.
 */
public class CountDiablo_Activity extends Activity {

	public final String ADAM_KEY = "YOUR_ADMOB_PUBLISHER_ID";		// 에드큐 키값
	public final String IS_ALARM = "isAlarm";
	public final String IS_MEMORIAL_DAY = "isMemorialDay";
	public final int EVENT_ALARM = 1;
	public final int EVENT_MEMORIAL_DAY = 2;
	
	public Context mCon = this;
	public PowerManager.WakeLock wakeLock = null;
	
	/* 토스트 */
	public void showToast(String message) {
		Toast.makeText(mCon, message, 3).show();
	}

	/* 로그 */
	public void log(String message) {
		Log.e("===========", message);
	}
	
	/* 화면켜기 */
	public void onWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/* 파워 */
	public void onPower() {
		// The null check means repeated calls hold at most one wake lock. releasePower is its only
		// counterpart.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);				
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeUP");
			wakeLock.acquire();
		}
	}
	public void releasePower() {
		if( wakeLock != null ) {
			// Setting the field to null after release lets the next onPower acquire a fresh lock.
			// It also keeps a second releasePower call from releasing the same lock twice.
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/* 액티비티 다음스텝 + 스크린 다 종료 */
	protected void nextAndFinishActivity(Class nextActivity) {
		startActivity(new Intent(mCon, nextActivity));
		finish();
	}
	
	/* 액티비티 그냥 다음스텝 */
	protected void nextActivity(Class nextActivity) {
		startActivity(new Intent(mCon, nextActivity));
	}
	
	/* 화면 픽셀평 */ 
	protected void setWindow() {
		getWindow().setFormat( PixelFormat.TRANSPARENT );
		// The format is set twice, and UNKNOWN is the value left in effect.
		getWindow().setFormat( PixelFormat.UNKNOWN );		
	}

	/* 스크린 세로 */
	protected int getDisplayHeight() {
		Display display = ((WindowManager) mCon.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = display.getHeight();
		return height;
	}
	
	/* 스크린 가로 */
	protected int getDisplayWidth() {
		Display display = ((WindowManager) mCon.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		return width;
	}
	
	/* 단말기 버전잡기 */
	protected Boolean getDeviceVer() {
		return onParseToken(Build.VERSION.RELEASE);	
	}
	
	/* 버전 num + token 뿌시기 */
	private Boolean onParseToken(String ver) {
		// Splits the release string on dots, so "2.3.6" gives {2, 3, 6}. A token that is not a
		// plain integer makes parseInt throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(ver, ".");
		int tmp[] = new int[st.countTokens()];
		int count = 0;
		
		log(st.countTokens() + " count ");
		
    	/* 토큰나눈거 카운트세기 */
    	while(st.hasMoreElements()) {
    		String temp = st.nextToken();
    		tmp[count] = Integer.parseInt(temp);  			
    		log(tmp[count] + " log  " + count );
    		count++;
    	}
    	return onVerChk(tmp);
	}
	
	/* 버전 체크 */
	private Boolean onVerChk(int[] aa) {
		boolean verChk = false;

		// Examples: 2.3.6 gives true, 2.3.5 gives false, 2.2 gives false, and 3.0 or 4.4 gives
		// true. An empty array throws on aa[0].
		if (aa[0]>=2){				// 2.X.X
			if (aa.length > 1 && aa[1]>=3){			// 2.3.X
				if (aa[0]>2 || (aa.length > 2 && aa[2]>5)){		// 2.3.6
					verChk = true;	// 2.3.6 이상은 true
				}				
			} else {
				if (aa[0]>2){		// 3.X.X
					verChk = true;	// 3.X.X 이상은 true
				}
			}
		}
		return verChk;
	}
	
	/* xml 에서 아이디값 배열로 받기 */
	public int[] getXml(int arr_list){
		// The TypedArray is recycled after reading. An entry that is not a resource id reads as 0.
		TypedArray ar = getResources().obtainTypedArray(arr_list);
		int len = ar.length();
		int [] drawable_id = new int [len];
		for (int i=0; i < len; i++)	{
			drawable_id[i] = ar.getResourceId(i, 0);
		}
		ar.recycle();
		return drawable_id;
	}
	
	/* 종료 다이얼로그 */
	public void finishAppDialog(String title, String message) {
		new AlertDialog.Builder(mCon)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						/* 확인버튼 */
						dialog.dismiss();
						finish();
					}
				})
		.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				})
		.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(
							DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}
	
	/* 프리퍼런스 생성/수정 */
	public void setAppPreferences(String key, String id, String info) {
		// Each key names its own preference file. commit writes synchronously before returning.
		SharedPreferences pref = getSharedPreferences(key, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString(id, info);
		prefEditor.commit();
	}
	
	/* 프리퍼런스 값잡기 */
	public String getAppPreferences(String key, String id) {
		SharedPreferences pref = getSharedPreferences(key, MODE_PRIVATE);
		// An id that was never stored reads back as an empty string.
		return pref.getString(id, "");
	}
	
	/* 현재시간 val 자리수 설정 */
	public String getTime() {
    	// Every field is padded to two digits, so the result is always 12 characters in year,
    	// month, day, hour, minute, second order. The month is Calendar's zero-based value, so
    	// January gives "00".
    	DecimalFormat df = new DecimalFormat("00");
        Calendar cal = Calendar.getInstance();
    	int year = cal.get(Calendar.YEAR) % 100;
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // 24시간 타입
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int noon = cal.get(Calendar.AM_PM);
		if (noon != 0){
			// 12시간 타입 설정기능
			hour -= 12;
		}			
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        String newTime = df.format(year) + df.format(month) + df.format(day) + df.format(hour) + df.format(min) + df.format(sec);
        return newTime;
    }
	
	/* 현재날짜 yyyy년 mm월 dd일 */
	public String getDay() {
        Calendar cal = Calendar.getInstance();
    	int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1 for display.
        String newTime = year + "년 " + (month+1) + "월 " + day + "일";
        return newTime;
    }
	
	/* 목표한 시간에서 현재시간의 - 로 남은시간 구하기 */
	public int[] getDtime(int year, int month, int day, int hour, int minute, int second) {
		// 계산하는 타겟날 설정
		Calendar calendar = Calendar.getInstance();
		// Calendar.set leaves the millisecond field at its current value. The month argument counts
		// from 1, hence month-1 for Calendar.
		calendar.set(year, month-1, day, hour, minute, second);
		Date endDay = calendar.getTime();
		long endMillis = endDay.getTime();
		
		// 현재날
		Calendar now = Calendar.getInstance();
		Date today = now.getTime();
		long nowMillis = today.getTime();
		
		// 비교
		long gap = (endMillis - nowMillis);
		// hourMillis is one hour in ms (3,600,000) and minuteMillis is one minute (60,000). A gap of
		// 5,400,000 ms returns {1, 30}. A negative gap gives negative parts, because Java division
		// truncates toward zero.
		long hourMillis = 1 * 60 * 60 * 1000;
		long minuteMillis = 1 * 60 * 1_000;
		
		// 리턴값
		long iHour = gap/hourMillis;
		long iMin = gap%hourMillis/minuteMillis;
		int hour_min[] = {(int) iHour, (int) iMin};		
		return hour_min;
	}
	
	/* 오늘날짜에서 7월 8일 이라면 7월 8일 이 몇일째 인가 구하기 */
	public int getDday(int year, int month, int day) {
		
		Calendar toDayCalendar = Calendar.getInstance(); //오늘날자 가져오기
		Calendar memorialDayCalendar = Calendar.getInstance(); //오늘날자 가져오기

		// month counts from 1.
		memorialDayCalendar.set(year, month-1, day);

		// Dividing by 86,400,000 counts whole days since the epoch. The +1 makes the target day
		// itself count as day 1.
		long toDayValue=toDayCalendar.getTimeInMillis()/(24*60*60*1000); 
		long dDayValue=memorialDayCalendar.getTimeInMillis()/(24*60*60*1000);

		long d_day=toDayValue-dDayValue+1;
		return (int) d_day;
	}
	
	/* 받은 값을 자리수에 따른 이미지 아이디 배열로 반환 */
	public int[] getImgNumbers(int[] mAllnumberImgIds, int num) {

		String nb = num + "";
		String val = "";
		// A single digit is padded to two, so 7 becomes "07". Otherwise the pattern has as many
		// zeros as the number has digits, so nothing is added. Each digit indexes
		// mAllnumberImgIds, which therefore needs entries for 0 through 9 in order.
		if (nb.length() == 1){						// "1" 이면
			val = "00";
		} else {
			for (int i=0; i<nb.length(); i++){ 		// "10" 이면 "00", "100" 이면 "000"
				val += "0";
			}
		}
		DecimalFormat df = new DecimalFormat(val);
		nb = df.format(num);
		
		int[] mImgIds = new int[nb.length()];
		for (int i=0; i<nb.length(); i++){
			String temp = "";
			mImgIds[i] = mAllnumberImgIds[Integer.parseInt(temp+new Character(nb.charAt(i)))];
		}
		return mImgIds;
	}
	
	/* 받은 값을 3자리수에 따른 이미지 아이디 배열로 반환 */
	public int[] getImgNumbers3(int[] mAllnumberImgIds, int num) {

		String nb = num + "";
		// The pattern sets a minimum, not a maximum. So 7 gives "007" and 1234 gives "1234", four
		// entries.
		String val = "000";
		DecimalFormat df = new DecimalFormat(val);
		nb = df.format(num);
		
		int[] mImgIds = new int[nb.length()];
		for (int i=0; i<nb.length(); i++){
			String temp = "";
			mImgIds[i] = mAllnumberImgIds[Integer.parseInt(temp+new Character(nb.charAt(i)))];
		}
		return mImgIds;
	}
	
	/* 목표한 시간에서 현재시간의 차이를 뽑아내는데 이미 지나간시간은 내년으로 넘어가게 */
	public long getAlarmTime(int mYear, int mMonth, int mDay, int hour, int minute, int second){
		
		long now;
		long alarmTime;
		
		Calendar nowTime = Calendar.getInstance(); 	// 오늘날자 가져오기
		int nowYear = nowTime.get(Calendar.YEAR);				// 현재시간
		int nowMonth = nowTime.get(Calendar.MONTH) + 1;
		int nowDay = nowTime.get(Calendar.DAY_OF_MONTH);
		int nowHour = nowTime.get(Calendar.HOUR_OF_DAY);
		int nowMinute = nowTime.get(Calendar.MINUTE);
		int nowSecond = nowTime.get(Calendar.SECOND);
		
		now = nowTime.getTimeInMillis();
		
		Calendar timesetting = Calendar.getInstance(); 	// 오늘날자 가져오기
		// mMonth is one-based here, hence mMonth-1 for Calendar.
		if ( mYear > nowYear ){
			nowYear = mYear;
			timesetting.set(nowYear, mMonth-1, mDay, hour, minute, second);
		} else {
			timesetting.set(nowYear, mMonth-1, mDay, hour, minute, second);
		}
		
		// A target in a later year keeps its date. Otherwise a month and day already past this year
		// move the target forward one year. The same day is kept, so the result can be negative if
		// that time has passed today.
		if ( mYear > nowTime.get(Calendar.YEAR) ){
			// already ahead
		} else if ( nowMonth > mMonth ){
			timesetting.add(Calendar.YEAR, 1);
		} else if ( nowMonth == mMonth ) {
			if ( nowDay > mDay ){
				timesetting.add(Calendar.YEAR, 1);
			}
		}
		
		alarmTime = timesetting.getTimeInMillis();
		long finalTime = alarmTime - now;
		
		return finalTime;
	}
	
	/* 목표한 시간에서 현재시간의 - 로 남은시간 구하기 */
	public int getListDday(int year, int month, int day) {
		
		Calendar toDayCalendar = Calendar.getInstance(); 	// 오늘날짜
		Calendar memorialDayCalendar = Calendar.getInstance(); 	// 받은날짜

		int mYear = toDayCalendar.get(Calendar.YEAR);		// 현재시간
		int mMonth = toDayCalendar.get(Calendar.MONTH) + 1;
		int mDay = toDayCalendar.get(Calendar.DAY_OF_MONTH);

		memorialDayCalendar.set(year, month-1, day);
		
		// A target on today's month and day also moves a year ahead (mDay >= day). The result is
		// therefore never zero for a date this year or earlier.
		if (year > mYear ){				// 받은 연도가 커!
			memorialDayCalendar.set(year, month-1, day);
		} else if (year <= mYear ){		// 받은 연도가 작아?
			memorialDayCalendar.set(mYear, month-1, day);
			if ( mMonth > month ){
				memorialDayCalendar.set(Calendar.YEAR, mYear+1);
			} else if ( mMonth == month ) {
				if ( mDay >= day ){
					memorialDayCalendar.set(Calendar.YEAR, mYear+1);
				}
			}
		}
		
		// Both values are floored to whole days since the epoch before subtracting.
		long toDayValue = toDayCalendar.getTimeInMillis()/(24*60*60*1000); 
		long dDayValue = memorialDayCalendar.getTimeInMillis()/(24*60*60*1000); 
		long d_day = dDayValue - toDayValue;

		return (int) d_day;
	}
	
}
