/*
 * Robolectric tests that drive the alarm list screen and the set screen through clicks and dialog
 * buttons. They then check the rows written through CountDiablo_DBhelper and the alarms recorded
 * on the shadow AlarmManager. The static helpers here are shared with EditDeleteTest and WakeTest
 * by static import. Each UI helper that taps idles the main looper afterwards, so the next dialog
 * or started activity exists before the following step reads ShadowDialog.getLatestDialog. Rows
 * are inserted before an activity is set up, so the screen sees them when it is created.
 */
package com.lorberia.afrodisign.countdiablo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The list screen, new alarms and memorial days, the set screen's dialogs and save checks. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * One day in milliseconds. It is the expected repeat interval of a daily alarm, and the
     * divisor that turns a millisecond span into a count of days.
     */
    static final long DAY = AlarmManager.INTERVAL_DAY;

    /** The host's media info for the four bells, which MediaPlayer.create needs under Robolectric. */
    @Before
    public void setUp() {
        registerBells();
    }

    static void registerBells() {
        for (int bell : new int[] { R.raw.harem, R.raw.pdefeat, R.raw.tristram, R.raw.wilderness }) {
            // Each bell is registered under the android.resource URI built by bellUri, with a
            // duration of 1,000,000 ms and no preparation delay. The player's data source must
            // match this URI, as dialogsSetTitleBellAndSnooze checks.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bellUri(bell)), new ShadowMediaPlayer.MediaInfo(1_000_000, 0));
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String bellUri(int bell) {
        return "android.resource://" + app().getPackageName() + "/" + bell;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs posted work, so dialogs shown by the click and activities it starts are
        // recorded before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog, such as an open
     * TimePickerDialog.
     */
    static Dialog press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever dialog is latest after idling. This is the dialog the button opened,
        // such as the weekday list after a time, or the pressed dialog itself if nothing new was
        // shown.
        return ShadowDialog.getLatestDialog();
    }

    static void choose(int item) {
        // Clicks one list item by index without idling and without confirming. On the weekday list
        // a click toggles the day, so callers follow with press to confirm or cancel.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each saved row as {event, title, year, month, day, hour, minute, bell, snooze, pending id, week, snooze count}. */
    static List<Object[]> rows() {
        CountDiablo_DBhelper db = new CountDiablo_DBhelper(app()).open();
        List<Object[]> rows = new ArrayList<>();
        Cursor c = db.fetchAllDefaultDB();
        while (c.moveToNext()) {
            // Column 0 is not read. Columns 1 to 12 fill indexes 0 to 11, so row[9] is the pending
            // id, row[10] the week text and row[11] the snooze count.
            rows.add(new Object[] { c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6),
                    c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getString(11), c.getInt(12) });
        }
        // The cursor and helper are closed before returning, so every call opens its own
        // connection and the list is a snapshot.
        c.close();
        db.close();
        return rows;
    }

    static long insert(int event, String title, int year, int month, int day, int hour, int pendingId, String week) {
        CountDiablo_DBhelper db = new CountDiablo_DBhelper(app()).open();
        // The minute is fixed at 5, the bell at 2, the snooze at 5 and the snooze count at 3. The
        // returned row id is what updateDB takes, while fetchDB and deleteDB take pendingId.
        long id = db.insertDB(event, title, year, month, day, hour, 5, 2, 5, pendingId, week, 3);
        db.close();
        return id;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Picks a time in the open time picker and confirms it. */
    static Dialog pickTime(int hour, int minute) {
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        // Returns the dialog that confirming opens. For an alarm this is the weekday list, and for
        // a memorial day nothing further.
        return press(Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void listShowsSavedRowsAndOpensTheSetScreen() {
        Calendar later = Calendar.getInstance();
        // Forty-five days ahead, so the memorial-day digits read 0, 4, 5.
        later.add(Calendar.DATE, 45);
        // The hour-13 row is inserted first and read back as position 0. Hour 7 is position 1.
        insert(1, "Wake", 2030, 1, 2, 13, 111, "MonWed");
        insert(1, "Early", 2030, 1, 2, 7, 112, "Sun");
        insert(2, "Birthday", later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH), 9, 222, "");
        Activity list = Robolectric.setupActivity(CountDiablo_Add_Activity.class);

        ListView alarmList = list.findViewById(R.id.alarm_list);
        android.view.View alarm = alarmList.getAdapter().getView(0, null, alarmList);
        // Hour 13 shows as 13:05 with a PM label. The minute 5 from insert is padded to two
        // digits.
        assertEquals("13:05", ((TextView) alarm.findViewById(R.id.row_alarm_time)).getText().toString());
        assertEquals("PM", ((TextView) alarm.findViewById(R.id.row_alarm_noon)).getText().toString());
        assertEquals("MonWed", ((TextView) alarm.findViewById(R.id.row_alarm_week)).getText().toString());
        assertEquals("Wake", ((TextView) alarm.findViewById(R.id.row_alarm_title)).getText().toString());
        android.view.View early = alarmList.getAdapter().getView(1, alarm, alarmList);   // a recycled PM row
        // Hour 7 is drawn into the view that showed PM. The label must come back empty, so the
        // adapter has to clear it instead of leaving PM behind.
        assertEquals("", ((TextView) early.findViewById(R.id.row_alarm_noon)).getText().toString());

        ListView ddayList = list.findViewById(R.id.dday_list);
        android.view.View dday = ddayList.getAdapter().getView(0, null, ddayList);
        assertEquals(R.drawable.number_0, CountdownTest.resIdOf(((ImageView) dday.findViewById(R.id.row_memorial_day_img1)).getDrawable()));
        assertEquals(R.drawable.number_4, CountdownTest.resIdOf(((ImageView) dday.findViewById(R.id.row_memorial_day_img2)).getDrawable()));
        assertEquals(R.drawable.number_5, CountdownTest.resIdOf(((ImageView) dday.findViewById(R.id.row_memorial_day_img3)).getDrawable()));
        // Year, then month and day padded to two digits: 2030, month 1, day 2 shows as 2030.01.02.
        assertEquals(String.format("%d.%02d.%02d", later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH)),
                ((TextView) dday.findViewById(R.id.row_memorial_day_time)).getText().toString());
        assertEquals("Birthday", ((TextView) dday.findViewById(R.id.row_memorial_day_title)).getText().toString());

        // The item click starts the set screen with "edit" holding the row's pending id, 111, not
        // its row id.
        alarmList.performItemClick(alarm, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(CountDiablo_Set_Activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(111, edit.getIntExtra("edit", 0));
        click(list, R.id.add_btn);
        assertEquals(CountDiablo_Set_Activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        click(list, R.id.back_btn);
        assertTrue(list.isFinishing());
    }

    @Test
    public void newAlarmIsSavedAndRepeatsDaily() {
        Activity set = Robolectric.setupActivity(CountDiablo_Set_Activity.class);
        click(set, R.id.add_alarm_box_btn);
        click(set, R.id.time_box);
        assertTrue(pickTime(7, 30) instanceof AlertDialog);   // the weekday dialog follows
        choose(0);                                              // Sunday off
        press(Dialog.BUTTON_POSITIVE);
        // Nothing but the event kind, time and weekdays is set. The title, bell and snooze stay at
        // their defaults: "My alarm", 0 and 0.
        click(set, R.id.add_save_btn);

        Object[] row = rows().get(0);
        assertArrayEquals(new Object[] { 1, "My alarm", 7, 30, 0, 0, "MonTueWedThuFriSat", 0 },
                new Object[] { row[0], row[1], row[5], row[6], row[7], row[8], row[10], row[11] });
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(DAY, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CountDiablo_Alarm_Receiver.class.getName(), fired.getComponent().getClassName());
        // Index 0 is Sunday. A chosen day holds its own index and an unchosen one holds 8, so
        // Sunday off gives {8, 1, 2, 3, 4, 5, 6}.
        assertArrayEquals(new int[] { 8, 1, 2, 3, 4, 5, 6 }, fired.getIntArrayExtra("week"));
        // The pending id in the fired intent equals the saved row's, which ties the alarm to its
        // row for later edits and deletes.
        assertEquals(row[9], fired.getIntExtra("pending_id", -1));
        assertEquals(0, fired.getIntExtra("sound", -1) + fired.getIntExtra("snooze", -1) + fired.getIntExtra("snooze_count", -1));
        // A successful save finishes the set screen.
        assertTrue(set.isFinishing());
    }

    @Test
    public void newMemorialDayIsSavedAndRepeatsYearly() {
        Activity set = Robolectric.setupActivity(CountDiablo_Set_Activity.class);
        click(set, R.id.add_memorial_day_btn);
        click(set, R.id.day_box);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 0, 20);
        // DatePicker months are zero-based, so 0 is January. The row stores it one-based as 1.
        press(Dialog.BUTTON_POSITIVE);
        // Confirming the date opens the time picker next.
        pickTime(9, 15);
        click(set, R.id.add_save_btn);

        Object[] row = rows().get(0);
        assertArrayEquals(new Object[] { 2, 2031, 1, 20, 9, 15 }, new Object[] { row[0], row[2], row[3], row[4], row[5], row[6] });
        long interval = alarms().peekNextScheduledAlarm().interval;
        // A yearly repeat spans 365 or 366 days, depending on whether a 29 February falls in the
        // coming year.
        assertTrue(interval == 365 * DAY || interval == 366 * DAY);
    }

    @Test
    public void dialogsSetTitleBellAndSnooze() {
        // The controller is kept so the test can pause the activity at the end.
        ActivityController<CountDiablo_Set_Activity> controller = Robolectric.buildActivity(CountDiablo_Set_Activity.class).setup();
        Activity set = controller.get();
        click(set, R.id.title_box);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_edit)).setText("Gym");
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Gym", text(set, R.id.add_title_text));

        click(set, R.id.bell_box);
        // Choosing a bell plays it at once, before any confirm. The player is read by reflection
        // from mPlayer.
        choose(2);
        MediaPlayer player = ReflectionHelpers.getField(set, "mPlayer");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(bellUri(R.raw.tristram)), shadowOf(player).getDataSource());
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Tristram", text(set, R.id.add_bell_text));
        click(set, R.id.bell_box);
        choose(3);
        MediaPlayer tapped = ReflectionHelpers.getField(set, "mPlayer");
        // A second tap releases the player from the first, so each preview leaves at most one
        // player alive.
        choose(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tapped).getState());
        press(Dialog.BUTTON_NEGATIVE);   // back to the bell from before both taps
        click(set, R.id.bell_box);
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Tristram", text(set, R.id.add_bell_text));

        // Choice 2 is 5 minutes. Any choice but "Not set" opens a count dialog, where choice 2 is
        // 10 times.
        click(set, R.id.snooze_box);
        choose(2);
        press(Dialog.BUTTON_POSITIVE);   // the count dialog follows
        choose(2);
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("5min, 10times", text(set, R.id.add_snooze_text));
        click(set, R.id.snooze_box);
        // Choice 0 is "Not set". It closes after one confirm, with no count dialog.
        choose(0);
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Not set", text(set, R.id.add_snooze_text));
        click(set, R.id.snooze_box);
        choose(1);
        choose(3);
        press(Dialog.BUTTON_NEGATIVE);
        // Cancelling the count dialog keeps the snooze saved earlier, which is 0 from the "Not
        // set" step.
        assertEquals(0, (int) ReflectionHelpers.getField(set, "mSaveSnooze"));

        MediaPlayer last = ReflectionHelpers.getField(set, "mPlayer");
        controller.pause();
        // Pausing releases the preview player still held.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    /**
     * A failed check only shows a toast: the first missing item, in the order kind, time,
     * weekdays, date.
     */
    @Test
    public void saveChecksRunInOrderAndSaveNothing() {
        Activity set = Robolectric.setupActivity(CountDiablo_Set_Activity.class);
        click(set, R.id.add_save_btn);
        assertEquals("Choose alarm or memorial day.", ShadowToast.getTextOfLatestToast());
        click(set, R.id.add_alarm_box_btn);
        click(set, R.id.add_save_btn);
        assertEquals("Set the time.", ShadowToast.getTextOfLatestToast());
        click(set, R.id.time_box);
        pickTime(6, 0);
        press(Dialog.BUTTON_NEGATIVE);   // no weekdays chosen
        click(set, R.id.add_save_btn);
        assertEquals("Set the weekdays.", ShadowToast.getTextOfLatestToast());
        // Switching to memorial day needs a date, so the alarm's time and weekdays no longer
        // count.
        click(set, R.id.add_memorial_day_btn);
        click(set, R.id.add_save_btn);
        assertEquals("Set the date.", ShadowToast.getTextOfLatestToast());
        // No failed save writes a row or schedules an alarm.
        assertTrue(rows().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void listDdayAndAlarmTimeMovePassedDatesToNextYear() {
        CountDiablo_Activity screen = new CountDiablo_Activity();
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        int h = now.get(Calendar.HOUR_OF_DAY), mi = now.get(Calendar.MINUTE), s = now.get(Calendar.SECOND);
        Calendar nextYear = (Calendar) now.clone();
        nextYear.set(Calendar.YEAR, y + 1);
        Calendar yesterdayNextYear = (Calendar) nextYear.clone();
        yesterdayNextYear.add(Calendar.DATE, -1);

        // A date tomorrow is 1 day away.
        assertEquals(1, screen.getListDday(y, m, d + 1));
        // Today's date counts as already reached and moves to the same date next year, 365 or 366
        // days on. So does the same day and month three years back.
        assertEquals((nextYear.getTimeInMillis() - now.getTimeInMillis()) / DAY, screen.getListDday(y, m, d));
        assertEquals((nextYear.getTimeInMillis() - now.getTimeInMillis()) / DAY, screen.getListDday(y - 3, m, d));

        // getAlarmTime returns milliseconds until the given moment. The 2000 ms tolerance covers
        // the clock moving between the Calendar above and the call.
        assertEquals(DAY, screen.getAlarmTime(y, m, d + 1, h, mi, s), 2000);
        // Yesterday's date moves to the same date next year, one day less than a year away.
        assertEquals(yesterdayNextYear.getTimeInMillis() - now.getTimeInMillis(), screen.getAlarmTime(y, m, d - 1, h, mi, s), 2000);
        Calendar januaryNextYear = (Calendar) now.clone();
        januaryNextYear.set(y + 1, Calendar.JANUARY, 1);
        // A date that is still ahead is used as given, with no shift.
        assertEquals(januaryNextYear.getTimeInMillis() - now.getTimeInMillis(), screen.getAlarmTime(y + 1, 1, 1, h, mi, s), 2000);
    }

    @Test
    public void dbInsertsFetchesByPendingIdUpdatesByIdAndDeletesByPendingId() {
        long id = insert(1, "Wake", 2030, 1, 2, 6, 333, "Mon");
        CountDiablo_DBhelper db = new CountDiablo_DBhelper(app()).open();
        // fetchDB looks up by pending id and returns a cursor already on its row, so getString
        // works without moveToFirst.
        Cursor c = db.fetchDB(333);
        assertEquals("Wake", c.getString(2));
        c.close();
        // updateDB finds the row by its row id and rewrites every field, pending id included.
        // After it, 333 finds nothing and 444 finds the row.
        assertTrue(db.updateDB(id, 2, "Trip", 2031, 3, 4, 7, 8, 1, 10, 444, "", 5));
        c = db.fetchDB(333);
        assertEquals(0, c.getCount());
        c.close();
        c = db.fetchDB(444);
        assertEquals("Trip", c.getString(2));
        assertEquals(2031, c.getInt(3));
        c.close();
        // deleteDB takes the pending id, not the row id.
        assertTrue(db.deleteDB(444));
        db.close();
        assertTrue(rows().isEmpty());
    }
}
