/*
 * Turns an alarm broadcast into a launch of CountDiablo_Wake_UP, copying the sound, snooze,
 * snooze_count and pending_id extras across. The screen opens with oneTime 0 when today's slot in
 * the week array is selected, or with oneTime 1 when every entry is the one-time marker 8.
 * Otherwise nothing is shown.
 */
package com.lorberia.afrodisign.countdiablo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class CountDiablo_Alarm_Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent i = new Intent(context, CountDiablo_Wake_UP.class);
		// 서비스가 아닌 곳에서 시작하면 FLAG_ACTIVITY_NEW_TASK 필요
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A missing extra is passed on as 0.
		i.putExtra("sound", intent.getIntExtra("sound", 0));
		i.putExtra("snooze", intent.getIntExtra("snooze", 0));
		i.putExtra("snooze_count", intent.getIntExtra("snooze_count", 0));
		i.putExtra("pending_id", intent.getIntExtra("pending_id", 0));
		
		int[] week = intent.getIntArrayExtra("week");
		
		// 월 화 수 비교해서 현제 요일과 비교하여 참이면 액티비티 보이기
		if(isSelectedDayOfWeek(week))
		{
			i.putExtra("oneTime", 0);
			try {
				// A one-shot PendingIntent sends the launch; if it was cancelled, the error is
				// only printed.
				PendingIntent mIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
				mIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		} else
		{
			// 일회성 알람 제거 기능
			if(isOneTime(week))
			{
				i.putExtra("oneTime", 1);
				try {
					PendingIntent mIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
					mIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
    // 요일값이 모두 일회성값인가?
	public boolean isOneTime(int week[]) {
		for (int i = 0; i < week.length; i++) {
			// An empty array also counts as one-time, since the loop finds no entry other than 8.
			if (week[i] != 8) {
				return false;
			}
		}
		return true;
	}
	
	// 알람모드? == 캘린더에서 가져온 요일과 설정해준요일 비교
	public boolean isSelectedDayOfWeek(int week[]) {
		boolean bSet = false;
		
		// SUNDAY = 1, MONDAY = 2
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so num is 0 to 6 and week needs at least seven
		// entries. On a Wednesday, today is 4 and num is 3, and the day is selected only when
		// week[3] holds 3.
		int today = calendar.get(Calendar.DAY_OF_WEEK);
		int num = today-1;
		if (week[num] == num) {
			bSet = true;
		}
		return bSet;
	}
}
