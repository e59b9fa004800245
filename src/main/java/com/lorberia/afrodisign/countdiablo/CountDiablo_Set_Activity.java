/*
 * Lets the user create or edit one entry, either an alarm at a time of day with chosen weekdays or
 * a memorial day at a date and time. The entry is stored through CountDiablo_DBhelper, and a
 * repeating broadcast to CountDiablo_Alarm_Receiver is scheduled for it. An "edit" extra other
 * than 0 names an existing row: onCreate reads it into the loaded fields, and the mode toggles and
 * initDate copy those into the mSave fields that the dialogs also write. Picking a time opens the
 * weekday dialog, and picking a date opens a second time picker, so each mode gathers its values
 * through a chain of managed dialogs. Save checks the unset markers, replaces any edited row and
 * alarm under a fresh id, registers the alarm and closes the screen.
 */
package com.lorberia.afrodisign.countdiablo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * mCon, ADAM_KEY, EVENT_ALARM, EVENT_MEMORIAL_DAY, getXml, getAlarmTime and showToast are not
 * declared here, so they are inherited from CountDiablo_Activity.
 */
public class CountDiablo_Set_Activity extends CountDiablo_Activity {

	private AdView adView;
	/**
	 * The delete button gets its listener and is made visible only when an existing entry is being
	 * edited.
	 */
	private ImageButton mDeleteButton, mAlarmButton, mMemorialDayButton;
	private CountDiablo_DBhelper mDBhelper;
	/**
	 * Holds one player at a time: onResume creates it, playBell releases and replaces it, and
	 * onPause releases it.
	 */
	private MediaPlayer mPlayer;

	private final boolean ON = true;
	private final boolean OFF = false;
	/**
	 * Turning either mode on turns the other off, so at most one is ON; both can be OFF, which
	 * save rejects.
	 */
	private boolean mAlarmButtonStatus = false;
	private boolean mMemorialButtonStatus = false;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog, so each value must be
	 * distinct.
	 */
	private final int TITLE = 0;
	private final int DAY = 1;
	private final int TIME = 2;
	private final int BELL = 3;
	private final int SNOOZE = 4;
	private final int DAY_TIME = 5;
	private final int SNOOZE_COUNT = 6;
	private final int WEEK = 7;
	private final int DELETE = 8;

	/**
	 * Values of the edited row, read once in onCreate; initDate and the snooze dialogs read them
	 * back.
	 */
	private int loadedEvent, loadedYear, loadedMonth, loadedDay;
	private int loadedHour, loadedMinute;
	private int loadedBell, loadedSnooze, loadedSnoozeCount;
	/**
	 * loadedPendingId is the "edit" extra: 0 means a new entry, otherwise it is the row key for
	 * fetchDB and deleteDB and the request code of that row's alarm.
	 */
	private int loadedPendingId, loadedId;
	private String loadedTitle, loadedWeek;
	/**
	 * Set by the two time listeners, or by initDate when editing; it is saved as the event column
	 * and selects the repeat interval in registerAlarm.
	 */
	private int mEvent;

	private String mSaveTitle = "";
	/**
	 * Concatenated names of the ticked weekdays, or the one_time text when none are ticked.
	 */
	private String mSaveDayOfWeek = "";
	/**
	 * A 0 in any of these means no date is set; the month is stored 1-based, so 0 never clashes
	 * with January.
	 */
	private int mSaveYear, mSaveMonth, mSaveDay;
	/**
	 * 25 and 61 lie outside 0..23 and 0..59, so they mark a time that has not been picked yet.
	 */
	private int mSaveHour = 25, mSaveMinute = 61;
	private int mSaveBell;
	/**
	 * The mPrev values are taken as a dialog opens, so its CANCEL can put the earlier choice back.
	 */
	private int mSaveSnooze, mPrevSnooze;
	private int mSaveSnoozeCount, mPrevSnoozeCount;
	/**
	 * Sound resources from bell_list, indexed like bellNames, so both must keep the same order.
	 */
	private int[] mBellList;
	private int pending_id;
	private TextView mTitle;
	private TextView mDay;
	private TextView mTime;
	private TextView mBell;
	private TextView mSnooze;
	/**
	 * Weekday names from resources, in the order that states and dayOfWeek are indexed.
	 */
	private String[] week;
	/**
	 * Entry i holds i when weekday i is selected and 8 when it is not; the array goes to the
	 * receiver as the "week" extra.
	 */
	private int[] dayOfWeek = { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Only ever cloned, so resetting dayOfWeek never changes this template.
	 */
	private final int[] DEFAULT_DAY_OF_WEEK = { 0, 1, 2, 3, 4, 5, 6 };
	private final int[] UNSELECTED_DAY_OF_WEEK = { 8, 8, 8, 8, 8, 8, 8 };
	private int mPrevBell;

	/**
	 * Each name pair below refers to the same view: day_box and time_box are each looked up twice.
	 */
	private LinearLayout mTimeLinear;
	private LinearLayout mDayLinear;
	private LinearLayout mDayButton;
	private LinearLayout mTimeButton;

	// 設定選択用定数
	private final String[] bellNames = new String[] { "Harem", "Protoss Defeat",
			"Tristram", "Wilderness" };

	// 選択状態フラグ
	private boolean[] states = { true, true, true, true, true, true, true };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addalarm);

		// AdMob
		adView = new AdView(this, AdSize.BANNER, ADAM_KEY);
		// Container in the addalarm layout that receives the banner.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adview_addalarm);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// The helper is opened and closed around each use rather than kept open.
		mDBhelper = new CountDiablo_DBhelper(mCon);

		mAlarmButton = (ImageButton) findViewById(R.id.add_alarm_box_btn);
		mMemorialDayButton = (ImageButton) findViewById(R.id.add_memorial_day_btn);

		mDayLinear = (LinearLayout) findViewById(R.id.day_box);
		mTimeLinear = (LinearLayout) findViewById(R.id.time_box);

		mDayButton = (LinearLayout) findViewById(R.id.day_box);
		mTimeButton = (LinearLayout) findViewById(R.id.time_box);

		mAlarmButton.setOnClickListener(click);
		mMemorialDayButton.setOnClickListener(click);
		findViewById(R.id.add_back_btn).setOnClickListener(click);
		findViewById(R.id.add_save_btn).setOnClickListener(click);
		findViewById(R.id.title_box).setOnClickListener(click);
		findViewById(R.id.day_box).setOnClickListener(click);
		findViewById(R.id.time_box).setOnClickListener(click);
		findViewById(R.id.bell_box).setOnClickListener(click);
		findViewById(R.id.snooze_box).setOnClickListener(click);
		mDeleteButton = (ImageButton) findViewById(R.id.add_delete_btn);

		// Must follow the setOnClickListener calls, since setting a listener makes a view
		// clickable; the day and time boxes stay inert until a mode is switched on.
		mDayButton.setClickable(false);
		mTimeButton.setClickable(false);

		mTitle = (TextView) findViewById(R.id.add_title_text);
		mDay = (TextView) findViewById(R.id.add_day_text);
		mTime = (TextView) findViewById(R.id.add_time_text);
		mBellList = getXml(R.array.bell_list);
		mBell = (TextView) findViewById(R.id.add_bell_text);
		mSnooze = (TextView) findViewById(R.id.add_snooze_text);
		week = getResources().getStringArray(R.array.week_list);

		// For a new entry the method returns here, leaving every field at its default and the
		// delete button as the layout sets it.
		loadedPendingId = getIntent().getIntExtra("edit", 0);
		if (loadedPendingId == 0) {
			return;
		} else {
			mDBhelper.open();
			// Columns are read by position 1..12, the same order as the insertDB arguments on
			// save, so both must change together.
			Cursor loadedCursor = mDBhelper.fetchDB(loadedPendingId);
			loadedEvent = loadedCursor.getInt(1);
			loadedTitle = loadedCursor.getString(2);
			loadedYear = loadedCursor.getInt(3);
			loadedMonth = loadedCursor.getInt(4);
			loadedDay = loadedCursor.getInt(5);
			loadedHour = loadedCursor.getInt(6);
			loadedMinute = loadedCursor.getInt(7);
			loadedBell = loadedCursor.getInt(8);
			loadedSnooze = loadedCursor.getInt(9);
			loadedId = loadedCursor.getInt(10);
			loadedWeek = loadedCursor.getString(11);
			loadedSnoozeCount = loadedCursor.getInt(12);
			loadedCursor.close();
			mDBhelper.close();

			// titleのロード
			mSaveTitle = loadedTitle;
			mTitle.setText(mSaveTitle);

			// daylistのロード
			for (int i = 0; i < week.length; i++) {
				// A substring test, so a day counts as selected whenever its name occurs anywhere
				// in the stored weekday text.
				if (loadedWeek.contains(week[i])) {
					states[i] = true;
				} else {
					states[i] = false;
				}
				// A memorial day keeps all seven days, as the date listener sets them.
				dayOfWeek[i] = states[i] || loadedEvent == EVENT_MEMORIAL_DAY ? i : 8;
			}
			// Keeping the stored text lets an edited alarm pass the weekday check on save without
			// reopening the weekday dialog.
			mSaveDayOfWeek = loadedWeek;
			// dayButtonのロード
			if (loadedEvent == EVENT_ALARM) {
				mAlarmButtonStatus = ON;
				mAlarmButton.setBackgroundResource(R.drawable.button_on);
				mTimeLinear.setBackgroundResource(R.drawable.box_time_on);
				mTimeButton.setClickable(true);

				mMemorialButtonStatus = OFF;
				mMemorialDayButton.setBackgroundResource(R.drawable.button_off);
				mDayLinear.setBackgroundResource(R.drawable.box_day_off);
				mDayButton.setClickable(false);

				// Copies the loaded values into the mSave fields; for an alarm it also moves the
				// date to the next time the stored hour and minute occur.
				initDate();

			} else if (loadedEvent == EVENT_MEMORIAL_DAY) {
				mMemorialButtonStatus = ON;
				mMemorialDayButton.setBackgroundResource(R.drawable.button_on);
				mDayLinear.setBackgroundResource(R.drawable.box_day_on);
				mDayButton.setClickable(true);

				mAlarmButtonStatus = OFF;
				mAlarmButton.setBackgroundResource(R.drawable.button_off);
				mTimeLinear.setBackgroundResource(R.drawable.box_time_off);
				mTimeButton.setClickable(false);

				initDate();

			}
			// loadedBell indexes bellNames, so it must be in 0..3.
			mBell.setText(bellNames[loadedBell]);
			// A snooze of 0 means none, so no count is shown.
			if (loadedSnooze == 0) {
				mSnooze.setText(getString(R.string.do_not_set));
			} else {
				mSnooze.setText(loadedSnooze + getString(R.string.snooze_minute)
						+ ", " + loadedSnoozeCount
						+ getString(R.string.snooze_times));
			}
			mDeleteButton.setVisibility(View.VISIBLE);
			mDeleteButton.setOnClickListener(click);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts on the first bell; playBell swaps in whichever bell is chosen in the dialog.
		mPlayer = MediaPlayer.create(mCon, mBellList[0]);
		mPlayer.setLooping(true);
	}

	@Override
	protected void onPause() {
		// onResume creates a new player, so this one is released.
		mPlayer.release();
		super.onPause();
	}

	/**
	 * Schedules the entry's broadcast with the saved bell, snooze, snooze count, weekdays and id
	 * as extras, repeating daily for an alarm and yearly for a memorial day.
	 */
	private void registerAlarm() {
		Intent intent = new Intent(mCon, CountDiablo_Alarm_Receiver.class);
		intent.putExtra("sound", mSaveBell);
		intent.putExtra("snooze", mSaveSnooze);
		intent.putExtra("snooze_count", mSaveSnoozeCount);
		intent.putExtra("week", dayOfWeek);
		intent.putExtra("pending_id", pending_id);
		// pending_id is the request code; unregisterAlarm later finds this PendingIntent by
		// rebuilding an intent for the same receiver with the same code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mCon,
				pending_id, intent, 0);

		AlarmManager am = (AlarmManager) mCon
				.getSystemService(Context.ALARM_SERVICE);
		// The result is used as an offset from now, since it is added to the current time below.
		long date = getAlarmTime(mSaveYear, mSaveMonth, mSaveDay, mSaveHour,
				mSaveMinute, 0);
		// An alarm repeats every day; any weekday filtering is left to the receiver, which gets
		// the dayOfWeek array.
		long interval = AlarmManager.INTERVAL_DAY;
		// The yearly interval is the length of the coming year from now, e.g. 365 days =
		// 31,536,000,000 ms, or 366 days when a Feb 29 falls within it.
		if (mEvent == EVENT_MEMORIAL_DAY) {
			final Calendar calendar = Calendar.getInstance();
			long millis1 = calendar.getTimeInMillis();
			calendar.add(Calendar.YEAR, 1);
			interval = calendar.getTimeInMillis() - millis1;
		}
		// A negative offset means the moment has passed, so the first firing moves one interval
		// ahead.
		if (date < 0) {
			date = interval;
		}

		// RTC_WAKEUP counts wall-clock time and wakes the device when the alarm is due.
		am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
				.getTimeInMillis() + date, interval, pendingIntent);
	}

	/**
	 * A new entry is reset to the unset markers. An entry being edited gets back its loaded event,
	 * date, time, bell and snooze values; an alarm's date is rolled from now as a picked time is.
	 */
	private void initDate() {
		// These are the same unset markers the save button checks, so a mode that has just been
		// turned on must be filled in again.
		if (loadedPendingId == 0) {
			mSaveYear = 0;
			mSaveMonth = 0;
			mSaveDay = 0;
			mSaveHour = 25;
			mSaveMinute = 61;
			mDay.setText("");
			mTime.setText("");
		} else {
			// Restores the loaded event type, since nothing else sets mEvent for an edited entry
			// until a time is picked.
			mEvent = loadedEvent;
			mSaveYear = loadedYear;
			mSaveMonth = loadedMonth;
			mSaveDay = loadedDay;
			mSaveHour = loadedHour;
			mSaveMinute = loadedMinute;
			mSaveBell = loadedBell;
			mSaveSnooze = loadedSnooze;
			mSaveSnoozeCount = loadedSnoozeCount;
			if (loadedEvent == EVENT_MEMORIAL_DAY) {
				mDay.setText(mSaveYear + "." + mSaveMonth + "." + mSaveDay);
				mTime.setText(df.format(mSaveHour) + " : "
						+ df.format(mSaveMinute));
			} else {
				// An alarm shows no date, but its date fields still roll forward from the current
				// time.
				setAlarmDate(mSaveHour, mSaveMinute);
				mDay.setText("");
				mTime.setText(df.format(mSaveHour) + " : "
						+ df.format(mSaveMinute));
			}

		}
	}

	/**
	 * One listener serves every button and box; it dispatches on the view id.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.add_alarm_box_btn:
				// Turning a mode on runs initDate, which drops any date or time picked earlier in
				// this session.
				if (mAlarmButtonStatus == OFF) {
					mAlarmButtonStatus = ON;
					mAlarmButton.setBackgroundResource(R.drawable.button_on);
					mTimeLinear.setBackgroundResource(R.drawable.box_time_on);
					mTimeButton.setClickable(true);

					mMemorialButtonStatus = OFF;
					mMemorialDayButton
							.setBackgroundResource(R.drawable.button_off);
					mDayLinear.setBackgroundResource(R.drawable.box_day_off);
					mDayButton.setClickable(false);

					initDate();

				} else if (mAlarmButtonStatus == ON) {
					// Turning a mode off keeps its values but leaves its box unclickable.
					mAlarmButtonStatus = OFF;
					mAlarmButton.setBackgroundResource(R.drawable.button_off);
					mTimeLinear.setBackgroundResource(R.drawable.box_time_off);
					mTimeButton.setClickable(false);

				}
				break;
			case R.id.add_memorial_day_btn:
				if (mMemorialButtonStatus == OFF) {
					mMemorialButtonStatus = ON;
					mMemorialDayButton
							.setBackgroundResource(R.drawable.button_on);
					mDayLinear.setBackgroundResource(R.drawable.box_day_on);
					mDayButton.setClickable(true);

					mAlarmButtonStatus = OFF;
					mAlarmButton.setBackgroundResource(R.drawable.button_off);
					mTimeLinear.setBackgroundResource(R.drawable.box_time_off);
					mTimeButton.setClickable(false);

					initDate();

				} else if (mMemorialButtonStatus == ON) {
					mMemorialButtonStatus = OFF;
					mMemorialDayButton
							.setBackgroundResource(R.drawable.button_off);
					mDayLinear.setBackgroundResource(R.drawable.box_day_off);
					mDayButton.setClickable(false);

				}
				break;
			case R.id.title_box:
				// showDialog builds each managed dialog once through onCreateDialog and shows the
				// same instance later.
				showDialog(TITLE);
				break;

			case R.id.day_box:
				showDialog(DAY);
				break;

			case R.id.time_box:
				showDialog(TIME);
				break;

			case R.id.bell_box:
				// CANCEL restores the bell chosen before the dialog opened.
				mPrevBell = mSaveBell;
				showDialog(BELL);
				break;

			case R.id.snooze_box:
				mPrevSnooze = mSaveSnooze;
				showDialog(SNOOZE);
				break;

			case R.id.add_back_btn:
				finish();
				break;

			case R.id.add_save_btn:

				// Checks run in order and only the first failure is reported: no mode, then the
				// alarm's time, then its weekdays, then the memorial date.
				if (mAlarmButtonStatus != ON && mMemorialButtonStatus != ON) {
					showToast(getString(R.string.select_please));
				} else if (mAlarmButtonStatus == ON
						&& (mSaveHour == 25 || mSaveMinute == 61)) {
					showToast(getString(R.string.configure_time));
				} else if (mAlarmButtonStatus == ON
						&& mMemorialButtonStatus != ON && mSaveDayOfWeek == "") {
					// The weekday dialog's OK always leaves text here, so this shows while that
					// dialog has not been confirmed for a new alarm.
					showToast(getString(R.string.configure_day_of_week));
				} else if (mMemorialButtonStatus == ON
						&& (mSaveYear == 0 || mSaveMonth == 0 || mSaveDay == 0)) {
					showToast(getString(R.string.set_date));
				} else {

					// タイトルが入力されていなかったらハントテキストの内容を入れる
					if (TextUtils.equals(mSaveTitle, "")) {
						// An empty title is replaced by the hint text, which is both shown and
						// saved.
						mTitle.setText(mTitle.getHint().toString());
						mSaveTitle = mTitle.getText().toString();
					}

					// 一意のIDを付与する
					Calendar calendar = Calendar.getInstance();
					// Builds the id by joining the decimal digits of hour, minute, second and
					// millisecond, all but the hour padded, e.g. 9:05:07.042 gives
					// "9"+"05"+"07"+"042" = 9050742. At most nine digits (23:59:59.999 gives
					// 235959999), so it always fits in an int. The same value becomes the DB row id
					// and the PendingIntent request code.
					pending_id = Integer.parseInt("" + calendar.get(Calendar.HOUR_OF_DAY) + df.format(calendar.get(Calendar.MINUTE)) + df.format(calendar.get(Calendar.SECOND)) + new DecimalFormat("000").format(calendar.get(Calendar.MILLISECOND)));

					// 既存の編集(既存のAlarm削除)とDB登録・編集
					mDBhelper.open();
					// An edit cancels the old alarm and deletes the old row before inserting, so
					// the entry is stored anew under the fresh pending_id.
					if (loadedPendingId != 0) {
						unregisterAlarm(loadedPendingId);
						mDBhelper.deleteDB(loadedPendingId);
					}
					// The pending_id stored here is the same value registerAlarm uses as the
					// request code, which lets the delete path rebuild the alarm from the row key.
					mDBhelper.insertDB(mEvent, mSaveTitle, mSaveYear, mSaveMonth, mSaveDay, mSaveHour, mSaveMinute, mSaveBell, mSaveSnooze, pending_id, mSaveDayOfWeek, mSaveSnoozeCount);
					mDBhelper.close();

					// Alarm登録
					registerAlarm();

					// Closing straight after save means no second save can reuse the same
					// pending_id.
					finish();
				}
				break;

			case R.id.add_delete_btn:
				// Deletion waits for confirmation in the DELETE dialog.
				showDialog(DELETE);

				break;

			}
		}

	};

	/**
	 * Builds the dialog for one id; because managed dialogs are built once, values computed here,
	 * such as the initially checked snooze item, stay fixed for later showings.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		// Pickers start at the current date and time as of the moment each dialog is first built.
		final Calendar calendar = Calendar.getInstance();
		int year, month, day, hour, minute;

		switch (id) {
		case TITLE:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View edit = inflater.inflate(R.layout.title_edit, null);
			dialog = new AlertDialog.Builder(mCon)
					.setTitle("Title")
					.setView(edit)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							EditText et = (EditText) edit
									.findViewById(R.id.edit_edit);
							// Only OK copies the edited text; CANCEL leaves the title unchanged.
							mSaveTitle = et.getText().toString();
							mTitle.setText(mSaveTitle);
						}
					}).setNegativeButton("CANCEL", null).create();
			break;
		case DAY:
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(mCon, mDayListener, year, month, day);
			break;
		case TIME:
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			// The false argument shows the picker in 12-hour style; the listener still receives a
			// 0..23 hour.
			dialog = new TimePickerDialog(mCon, mTimeListener, hour, minute,
					false);
			break;
		case BELL:
			dialog = new AlertDialog.Builder(mCon)
					.setTitle("Bell")
					.setSingleChoiceItems(bellNames, 0,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Each tap plays the tapped bell on a loop and makes it the
									// selection; OK or CANCEL stops the sound.
									playBell(which);
									mSaveBell = which;
								}
							})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (mPlayer.isPlaying()) {
								mPlayer.stop();
							}
							mBell.setText(bellNames[mSaveBell]);
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mPlayer.isPlaying()) {
								mPlayer.stop();
							}
							// Restores the bell saved when the dialog was opened, discarding the
							// bells only previewed.
							mSaveBell = mPrevBell;
						}
					}).create();
			break;

		case SNOOZE:
			// Minutes per snooze; position i here matches item i in the list below, with 0 shown
			// as do_not_set.
			final int[] snooze = { 0, 3, 5, 10, 15, 20, 30 };
			final String m = getString(R.string.snooze_minute);
			final String[] item = new String[] { getString(R.string.do_not_set), snooze[1] + m, snooze[2] + m, snooze[3] + m, snooze[4] + m, snooze[5] + m, snooze[6] + m };
			int checkedItem = 0;
			// Only an edited entry preselects its stored snooze; unknown values and new entries
			// start at the first item.
			if (loadedPendingId != 0) {
				switch (loadedSnooze) {
				case 0:
					checkedItem = 0;
					break;
				case 3:
					checkedItem = 1;
					break;
				case 5:
					checkedItem = 2;
					break;
				case 10:
					checkedItem = 3;
					break;
				case 15:
					checkedItem = 4;
					break;
				case 20:
					checkedItem = 5;
					break;
				case 30:
					checkedItem = 6;
					break;
				default:
					break;
				}
			}

			dialog = new AlertDialog.Builder(mCon)
					.setTitle("Snooze")
					.setSingleChoiceItems(item, checkedItem, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSaveSnooze = snooze[which];
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mSaveSnooze == 0) {
								mSnooze.setText(getString(R.string.do_not_set));
							} else {
								mSnooze.setText(mSaveSnooze + m);
								mPrevSnoozeCount = mSaveSnoozeCount;
								// A non-zero snooze chains straight into the count dialog, so both
								// values are set in one step.
								showDialog(SNOOZE_COUNT);
							}
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSaveSnooze = mPrevSnooze;
						}
					}).create();
			break;

		case DAY_TIME:
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			dialog = new TimePickerDialog(mCon, mDayTimeListener, hour, minute,
					false);
			break;

		case SNOOZE_COUNT:
			// Snooze repeat counts; position i matches item_count[i].
			final int[] snooze_count = { 3, 5, 10, 15, 20, 30 };
			final String c = getString(R.string.snooze_times);
			final String[] item_count = new String[] { snooze_count[0] + c,
					snooze_count[1] + c, snooze_count[2] + c,
					snooze_count[3] + c, snooze_count[4] + c, snooze_count[5] + c };

			int checked_count = 0;
			if (loadedPendingId != 0) {
				switch (loadedSnoozeCount) {
				case 3:
					checked_count = 0;
					break;
				case 5:
					checked_count = 1;
					break;
				case 10:
					checked_count = 2;
					break;
				case 15:
					checked_count = 3;
					break;
				case 20:
					checked_count = 4;
					break;
				case 30:
					checked_count = 5;
					break;
				default:
					break;
				}
			}

			dialog = new AlertDialog.Builder(mCon)
					.setTitle("Snooze")
					.setSingleChoiceItems(item_count, checked_count, new Dialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSaveSnoozeCount = snooze_count[which];
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A count of 0 means no item was tapped yet, so the first option, 3,
							// is taken as the list shows it preselected.
							if (mSaveSnoozeCount == 0) {
								mSaveSnoozeCount = snooze_count[0];
							}
							// Appends to the minute text that the snooze OK just set, e.g. 5
							// minutes and 3 gives "5" + minute label + ", 3" + times label.
							mSnooze.setText(mSnooze.getText().toString() + ", " + mSaveSnoozeCount + c);
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSaveSnoozeCount = mPrevSnoozeCount;
						}
					}).create();
			break;

		case WEEK:
			// states is the checked-items array given to the list, and the OK handler rebuilds the
			// weekday text from it.
			dialog = new AlertDialog.Builder(mCon)
					.setTitle("Day Of Week")
					.setMultiChoiceItems(week, states, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if (isChecked) {
								// Writes i or the unselected marker 8 directly into dayOfWeek, so
								// the array the receiver gets follows every tick.
								dayOfWeek[which] = which;
							} else {
								dayOfWeek[which] = 8;
							}
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilt from scratch so unticked days drop out; names join in
							// weekday order with no separator.
							mSaveDayOfWeek = "";
							for (int i = 0; i < states.length; i++) {
								if (states[i]) {
									mSaveDayOfWeek += week[i];
								}
							}
							// No ticked day stores the one_time text instead of an empty string.
							if (TextUtils.equals(mSaveDayOfWeek, "")) {
								mSaveDayOfWeek = getString(R.string.one_time);
							}
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		case DELETE:
			dialog = new AlertDialog.Builder(mCon)
					.setTitle(getString(R.string.want_to_delete))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancels the alarm first and then removes the row, both keyed by the
							// edit id.
							unregisterAlarm(loadedPendingId);
							mDBhelper.open();
							mDBhelper.deleteDB(loadedPendingId);
							mDBhelper.close();
							finish();
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		}

		return dialog;
	}

	// DatePickerDialog用リスナー
	private DatePickerDialog.OnDateSetListener mDayListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mSaveYear = year;
			// DatePicker months run 0..11, so adding 1 stores 1..12 and keeps 0 free as the unset
			// marker.
			mSaveMonth = monthOfYear + 1;
			mSaveDay = dayOfMonth;
			mDay.setText(mSaveYear + "." + mSaveMonth + "." + mSaveDay);
			// A memorial day selects all seven days; the clone keeps the template array untouched.
			dayOfWeek = DEFAULT_DAY_OF_WEEK.clone();
			// The date is only half of a memorial day, so the time picker follows straight away.
			showDialog(DAY_TIME);
		}
	};

	private DecimalFormat df = new DecimalFormat("00");

	/**
	 * Sets the saved date to today or tomorrow, whichever is the next time the given hour and
	 * minute occur.
	 */
	private void setAlarmDate(int hourOfDay, int minute) {
		final Calendar calendar = Calendar.getInstance();
		// If the alarm's time is already past today, the date rolls to tomorrow. The same
		// minute still counts as today: at 14:30, picking 14:29 gives tomorrow, and picking
		// 14:30 gives today.
		if (calendar.get(Calendar.HOUR_OF_DAY) > hourOfDay
				|| calendar.get(Calendar.HOUR_OF_DAY) == hourOfDay
				&& calendar.get(Calendar.MINUTE) > minute) {
			calendar.add(Calendar.DATE, 1);
		}
		// Calendar months are 0-based, so 1 is added as in the date listener.
		mSaveYear = calendar.get(Calendar.YEAR);
		mSaveMonth = calendar.get(Calendar.MONTH) + 1;
		mSaveDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	private TimePickerDialog.OnTimeSetListener mTimeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// The date is worked out from the picked hour and minute before they are stored.
			setAlarmDate(hourOfDay, minute);
			mSaveHour = hourOfDay;
			mSaveMinute = minute;
			mTime.setText(df.format(mSaveHour) + " : " + df.format(mSaveMinute));
			mEvent = EVENT_ALARM;
			// Weekday choice follows every alarm time pick.
			showDialog(WEEK);
		}
	};

	private TimePickerDialog.OnTimeSetListener mDayTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mSaveHour = hourOfDay;
			mSaveMinute = minute;
			mTime.setText(df.format(mSaveHour) + " : " + df.format(mSaveMinute));
			// Setting the event only here means a memorial day counts as chosen only once its time
			// is picked.
			mEvent = EVENT_MEMORIAL_DAY;
		}
	};

	/**
	 * Cancels the alarm with request code id; the rebuilt intent carries no extras, which
	 * PendingIntent matching ignores.
	 */
	private void unregisterAlarm(int id) {
		Intent intent = new Intent(mCon, CountDiablo_Alarm_Receiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mCon, id,
				intent, 0);
		AlarmManager am = (AlarmManager) mCon
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pendingIntent);
		pendingIntent.cancel();
	}

	/**
	 * Needs a live player from onResume; the old one is stopped and released before the new bell
	 * starts looping.
	 */
	private void playBell(int id) {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.release();
		mPlayer = MediaPlayer.create(mCon, mBellList[id]);
		mPlayer.setLooping(true);
		mPlayer.start();
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed and dropped before the activity is torn down.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

}
