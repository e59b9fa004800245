/*
 * Saves an alarm through the set screen as a user would, then reopens it through the list screen's
 * item-click intent. It checks that the set screen reloads every saved value, and that saving
 * again replaces both the row and the alarm while deleting removes both. The UI and database
 * helpers come from AlarmsTest.
 */
package com.lorberia.afrodisign.countdiablo;

import static com.lorberia.afrodisign.countdiablo.AlarmsTest.alarms;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.choose;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.click;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.press;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.rows;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Opening a saved entry from the list screen, then saving it again or deleting it. */
@RunWith(RobolectricTestRunner.class)
public class EditDeleteTest {
    @Before
    public void setUp() {
        // The set screen creates a MediaPlayer for its bells, which needs the media info
        // AlarmsTest registers.
        AlarmsTest.registerBells();
    }

    /** Saves a new alarm for Monday and Wednesday with a 5-minute snooze, as a user would. */
    private static void saveMondayWednesdayAlarm() {
        Activity set = Robolectric.setupActivity(CountDiablo_Set_Activity.class);
        click(set, R.id.add_alarm_box_btn);
        click(set, R.id.time_box);
        AlarmsTest.pickTime(6, 45);
        // The weekday list starts with all days checked. Toggling Sunday, Tuesday, Thursday,
        // Friday and Saturday leaves Monday and Wednesday.
        for (int day : new int[] { 0, 2, 4, 5, 6 }) {
            choose(day);
        }
        press(Dialog.BUTTON_POSITIVE);
        click(set, R.id.snooze_box);
        // Choice 2 is 5 minutes and the next choice 2 is 10 times, shown as "5min, 10times".
        choose(2);
        press(Dialog.BUTTON_POSITIVE);
        choose(2);
        press(Dialog.BUTTON_POSITIVE);
        click(set, R.id.add_save_btn);
    }

    /** Taps the first alarm row of the list screen and opens the set screen that it asks for. */
    private static Activity openSavedAlarm() {
        Activity list = Robolectric.setupActivity(CountDiablo_Add_Activity.class);
        ListView alarms = list.findViewById(R.id.alarm_list);
        alarms.performItemClick(alarms.getAdapter().getView(0, null, alarms), 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The "edit" extra carries the pending id. Building the set screen with this intent loads
        // the saved row into it.
        return Robolectric.buildActivity(CountDiablo_Set_Activity.class, edit).setup().get();
    }

    @Test
    public void editedAlarmKeepsItsKindAndWeekdaysUnderANewId() {
        saveMondayWednesdayAlarm();
        Object[] before = rows().get(0);
        Activity edit = openSavedAlarm();

        assertEquals("My alarm", text(edit, R.id.add_title_text));
        assertEquals("Harem", text(edit, R.id.add_bell_text));
        assertEquals("5min, 10times", text(edit, R.id.add_snooze_text));
        // The time shows zero-padded, with spaces around the colon.
        assertEquals("06 : 45", text(edit, R.id.add_time_text));
        assertEquals(R.drawable.button_on, CountdownTest.resIdOf(edit.findViewById(R.id.add_alarm_box_btn).getBackground()));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.add_delete_btn).getVisibility());
        // Saved again with no change.
        click(edit, R.id.add_save_btn);

        Object[] after = rows().get(0);
        assertEquals(1, rows().size());
        assertEquals(1, after[0]);
        assertEquals("MonWed", after[10]);
        // The resave gives a new pending id, yet only one row and one alarm remain, so the old
        // ones are replaced rather than duplicated.
        assertNotEquals(before[9], after[9]);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(1, alarms().getScheduledAlarms().size());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(after[9], fired.getIntExtra("pending_id", 0));
        // Monday and Wednesday hold 1 and 3. Every other day holds 8.
        assertArrayEquals(new int[] { 8, 1, 8, 3, 8, 8, 8 }, fired.getIntArrayExtra("week"));
        assertEquals(10, fired.getIntExtra("snooze_count", 0));
    }

    @Test
    public void alarmEditedWithoutPickingItsTimeRingsWithinADayAtThatTime() {
        Calendar now = Calendar.getInstance();
        // An hour 12 hours away from now, so the alarm can only be due later today or tomorrow.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 12) % 24;
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DATE, -7);
        // The saved date is a week back. On resave the alarm must move forward to the next
        // hour:05, less than a day ahead, and not fire for the old date.
        AlarmsTest.insert(1, "Old", earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH) + 1,
                earlier.get(Calendar.DAY_OF_MONTH), hour, 333, "MonWed");
        click(openSavedAlarm(), R.id.add_save_btn);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(alarm.triggerAtTime - now.getTimeInMillis() < AlarmsTest.DAY);
        assertEquals(hour, fires.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, fires.get(Calendar.MINUTE));
        assertEquals(AlarmsTest.DAY, alarm.interval);
    }

    @Test
    public void deleteAsksThenCancelsTheAlarmAndRemovesTheRow() {
        saveMondayWednesdayAlarm();
        Activity edit = openSavedAlarm();
        click(edit, R.id.add_delete_btn);
        // Delete first asks for confirmation. The row and alarm go only after the positive button.
        assertEquals("Delete this entry?", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        press(Dialog.BUTTON_POSITIVE);

        assertTrue(rows().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(edit.isFinishing());
    }
}
