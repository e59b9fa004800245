/*
 * Tests the alarm receiver's weekday check, and the path from a saved alarm to the wake screen.
 * They also cover the wake screen's ringing or vibrating, its timed rounds and taps, and the
 * snooze alarm that reopens it. Time is advanced with idleFor on the main looper. Four rounds of
 * 181 s run before the screen closes on its own and, with a snooze set, schedules the next alarm.
 * The ring volume is set to 2 before each test, so raising it and restoring it can both be seen.
 */
package com.lorberia.afrodisign.countdiablo;

import static com.lorberia.afrodisign.countdiablo.AlarmsTest.alarms;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.app;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.click;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.press;
import static com.lorberia.afrodisign.countdiablo.AlarmsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

/** The alarm receiver, the wake screen and the snooze that brings it back. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private AudioManager audio;

    @Before
    public void setUp() {
        AlarmsTest.registerBells();
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Two is below the maximum, so the full-volume check and the restore check both observe a
        // change.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
    }

    private static ActivityController<CountDiablo_Wake_UP> wake(int snooze, int count, int oneTime, int pendingId) {
        // The sound extra is always 1. Only the snooze, count, one-time flag and pending id vary
        // by test.
        Intent intent = new Intent(app(), CountDiablo_Wake_UP.class).putExtra("sound", 1).putExtra("snooze", snooze)
                .putExtra("snooze_count", count).putExtra("oneTime", oneTime).putExtra("pending_id", pendingId);
        return Robolectric.buildActivity(CountDiablo_Wake_UP.class, intent).setup();
    }

    private static Intent nextStarted() {
        // Idles first so a start posted by a receiver is recorded. Returns null if nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void savedAlarmOpensTheWakeScreenOnASelectedDay() {
        Activity set = Robolectric.setupActivity(CountDiablo_Set_Activity.class);
        click(set, R.id.add_alarm_box_btn);
        click(set, R.id.time_box);
        AlarmsTest.pickTime(6, 0);
        press(Dialog.BUTTON_POSITIVE);   // every day
        click(set, R.id.add_save_btn);
        // Takes whatever was started while saving, so the next call sees only what the fired alarm
        // starts.
        nextStarted();

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Intent wake = nextStarted();
        assertEquals(CountDiablo_Wake_UP.class.getName(), wake.getComponent().getClassName());
        assertEquals(0, wake.getIntExtra("oneTime", -1));
        assertEquals(rows().get(0)[9], wake.getIntExtra("pending_id", 0));
    }

    @Test
    public void receiverMatchesTodayOrAOneTimeAlarm() {
        CountDiablo_Alarm_Receiver receiver = new CountDiablo_Alarm_Receiver();
        // Calendar's Sunday is 1, so subtracting 1 gives the 0-based index the week array uses.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int[] todayOnly = { 8, 8, 8, 8, 8, 8, 8 };
        todayOnly[today] = today;
        int[] otherDay = { 8, 8, 8, 8, 8, 8, 8 };
        otherDay[(today + 1) % 7] = (today + 1) % 7;

        assertTrue(receiver.isSelectedDayOfWeek(todayOnly));
        assertFalse(receiver.isSelectedDayOfWeek(otherDay));
        // All 8 means no weekday is chosen, which counts as a one-time alarm.
        assertTrue(receiver.isOneTime(new int[] { 8, 8, 8, 8, 8, 8, 8 }));
        assertFalse(receiver.isOneTime(otherDay));

        receiver.onReceive(app(), new Intent().putExtra("week", otherDay));
        // A repeating alarm for another day starts nothing.
        assertNull(nextStarted());
        receiver.onReceive(app(), new Intent().putExtra("week", new int[] { 8, 8, 8, 8, 8, 8, 8 }));
        // A one-time alarm starts the wake screen with oneTime set to 1.
        assertEquals(1, nextStarted().getIntExtra("oneTime", -1));
    }

    @Test
    public void wakeScreenRingsAtFullVolumeForFourRoundsThenSnoozes() {
        ActivityController<CountDiablo_Wake_UP> controller = wake(5, 2, 0, 0);
        CountDiablo_Wake_UP wake = controller.get();
        // Opening the screen raises the ring stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        MediaPlayer player = ReflectionHelpers.getField(wake, "mPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        controller.pause().resume();   // e.g. the screen turned off and on: still one round
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(player, ReflectionHelpers.getField(wake, "mPlayer"));
        assertTrue(player.isPlaying());
        // Back does not close the screen.
        wake.onBackPressed();
        // 722 s is 2 s short of four 181 s rounds, so the screen is still open.
        idleFor(3 * 181 + 179);
        assertFalse(wake.isFinishing());

        long start = System.currentTimeMillis();
        idleFor(2);
        assertTrue(wake.isFinishing());
        ShadowAlarmManager.ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();
        // The snooze is due 5 minutes after the last round ends, within 2 s.
        assertEquals(start + 5 * 60000, snooze.triggerAtTime, 2000);
        // A timed-out round passes the count on unchanged as 2, whereas a tap counts it down.
        assertEquals(2, shadowOf(snooze.operation).getSavedIntent().getIntExtra("snooze_count", 0));
        controller.pause().stop().destroy();
        // Destroying the screen restores the volume it found.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ringerModeChoosesRingVibrateOrQuiet() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode the device vibrates and no player is made.
        CountDiablo_Wake_UP wake = wake(0, 0, 0, 0).get();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(ReflectionHelpers.getField(wake, "mPlayer"));
        idleFor(3 * 181 + 179);
        assertTrue(shadowOf(vibrator).isVibrating());   // the fourth round runs out first
        assertFalse(wake.isFinishing());
        idleFor(2);
        assertTrue(wake.isFinishing());

        // In silent mode there is no sound or vibration, and after four rounds the screen neither
        // closes nor snoozes.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        vibrator.cancel();
        wake = wake(0, 0, 0, 0).get();
        idleFor(4 * 181);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(ReflectionHelpers.getField(wake, "mPlayer"));
        assertFalse(wake.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void destroyedWakeScreenFallsSilentAndRingsNoMore() {
        ActivityController<CountDiablo_Wake_UP> controller = wake(5, 2, 0, 0);
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mPlayer");
        // Destroying mid-ring releases the player, and the rounds left schedule no snooze.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        idleFor(4 * 181);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tapsCloseTheScreenAndCountTheSnoozeDown() {
        CountDiablo_Wake_UP wake = wake(3, 1, 0, 0).get();
        // A tap on the logo closes the screen and drops the player.
        wake.findViewById(R.id.wake_up_logo).performClick();
        assertTrue(wake.isFinishing());
        assertNull(ReflectionHelpers.getField(wake, "mPlayer"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());   // a count of 1 was the last

        // The one-time row with pending id 555 is deleted as soon as the screen opens with oneTime
        // 1.
        AlarmsTest.insert(1, "Once", 2030, 1, 2, 6, 555, "One time");
        wake = wake(3, 2, 1, 555).get();
        assertTrue(rows().isEmpty());
        int[] pictures = wake.getXml(R.array.open_imgs);
        // Each tap on the picture shows the next one from the array, last to first. One more tap
        // after the first picture closes the screen.
        for (int i = pictures.length - 1; i >= 0; i--) {
            wake.findViewById(R.id.wake_up_img).performClick();
            assertEquals(pictures[i], CountdownTest.resIdOf(wake.findViewById(R.id.wake_up_img).getBackground()));
        }
        assertFalse(wake.isFinishing());
        wake.findViewById(R.id.wake_up_img).performClick();
        assertTrue(wake.isFinishing());
        // A one-time alarm schedules no snooze, even with a count of 2 left.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void snoozeFiresTheReceiverAndOpensTheWakeScreenAgain() {
        CountDiablo_Wake_UP wake = wake(10, 3, 0, 0).get();
        wake.findViewById(R.id.wake_up_logo).performClick();
        ShadowAlarmManager.ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();

        // Firing the snooze runs the receiver, which opens the wake screen again with the count
        // one lower, 3 to 2, and the same 10-minute snooze.
        alarms().fireAlarm(snooze);
        Intent again = nextStarted();
        assertEquals(CountDiablo_Wake_UP.class.getName(), again.getComponent().getClassName());
        assertEquals(2, again.getIntExtra("snooze_count", 0));
        assertEquals(10, again.getIntExtra("snooze", 0));
        assertEquals(0, again.getIntExtra("oneTime", -1));
    }
}
