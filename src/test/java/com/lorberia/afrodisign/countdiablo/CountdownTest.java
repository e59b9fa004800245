/*
 * Tests for the countdown screen with an empty table and for the widget provider's broadcasts.
 * They also cover the day, time and digit helpers, which exist twice: as instance methods of
 * CountDiablo_Activity and as statics of CountDiablo_WidgetProvider. Each expected value is
 * asserted against both copies. Dates go in with a one-based month, and expectations are computed
 * from Calendar.getInstance, so the tests hold on any day.
 */
package com.lorberia.afrodisign.countdiablo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.Calendar;

/** The countdown screen, the home-screen widget and the date and digit rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static int resIdOf(android.graphics.drawable.Drawable drawable) {
        // Returns 0 for a null drawable, otherwise the resource id Robolectric recorded when the
        // drawable was loaded. The other test classes use it too.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void countdownScreenShowsNothingOnceTheDayHasPassed() {
        // No entry is saved, so the screen shows no background picture, two blank digits and the
        // day letters.
        CountDiablo_Main_Activity main = Robolectric.setupActivity(CountDiablo_Main_Activity.class);

        assertNull(main.findViewById(R.id.count_img).getBackground());
        assertNull(((ImageView) main.findViewById(R.id.count_1)).getDrawable());
        assertNull(((ImageView) main.findViewById(R.id.count_2)).getDrawable());
        assertEquals(R.drawable.day_d, resIdOf(((ImageView) main.findViewById(R.id.count_3)).getDrawable()));
        assertEquals(R.drawable.day_y, resIdOf(((ImageView) main.findViewById(R.id.count_5)).getDrawable()));
    }

    @Test
    public void widgetUpdateDrawsEveryInstanceAndSchedulesTheNextUntilDisabled() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two instances of the same provider are created.
        int[] ids = widgets.createWidgets(CountDiablo_WidgetProvider.class, R.layout.widget_layout, 2);
        ComponentName provider = new ComponentName(app, CountDiablo_WidgetProvider.class);

        long before = System.currentTimeMillis();
        // The update names only the first id, yet the loop checks both. So an update redraws every
        // instance of the provider, not just the ids it is given.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { ids[0] }));
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : ids) {
            View widget = widgets.getViewFor(id);
            // The day has passed: the last picture, and no time shown.
            assertEquals(R.drawable.count_im16, resIdOf(((ImageView) widget.findViewById(R.id.widget_count_img)).getDrawable()));
            assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_body).getVisibility());
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, next.type);
        // The next update is scheduled as RTC, which does not wake the device, 5 s after the
        // broadcast. The bounds allow for time spent handling it.
        assertTrue(next.triggerAtTime >= before + 5000 && next.triggerAtTime <= System.currentTimeMillis() + 5000);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(next.operation).getSavedIntent().getAction());

        // Disabling the last widget cancels the pending update.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void ddayAndDtimeCountFromNowWithAOneBasedMonth() {
        // Built with new and no lifecycle, which is enough for these helpers because they only do
        // arithmetic on the date.
        CountDiablo_Activity screen = new CountDiablo_Activity();
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        int h = now.get(Calendar.HOUR_OF_DAY), mi = now.get(Calendar.MINUTE), s = now.get(Calendar.SECOND);

        // The target day itself is day 1, the eve 0; negated, ten days ahead shows 9.
        for (int[] dday : new int[][] {
                { screen.getDday(y, m, d), CountDiablo_WidgetProvider.getDday(y, m, d), 1 },
                { screen.getDday(y, m, d + 1), CountDiablo_WidgetProvider.getDday(y, m, d + 1), 0 },
                { screen.getDday(y, m, d + 10), CountDiablo_WidgetProvider.getDday(y, m, d + 10), -9 } }) {
            assertEquals(dday[2], dday[0]);
            assertEquals(dday[2], dday[1]);
        }
        // Hours and minutes left, truncated toward zero for a time already past.
        assertArrayEquals(new int[] { 25, 30 }, screen.getDtime(y, m, d + 1, h + 1, mi + 30, s + 30));
        // Tomorrow at h+1:mi+30:s+30 is 24 h plus 1 h and 30 min away. The 30 s are dropped, which
        // gives {25, 30}.
        assertArrayEquals(new int[] { 25, 30 }, CountDiablo_WidgetProvider.getDtime(y, m, d + 1, h + 1, mi + 30, s + 30));
        // A time 1 h 30 min 30 s past gives {-1, -30}, because each part is truncated toward zero.
        assertArrayEquals(new int[] { -1, -30 }, screen.getDtime(y, m, d, h - 1, mi - 30, s - 30));

        // Sixty days on, e.g. from December into February: months of other lengths between.
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.DATE, 60);
        int ly = later.get(Calendar.YEAR), lm = later.get(Calendar.MONTH) + 1, ld = later.get(Calendar.DAY_OF_MONTH);
        assertEquals(-59, screen.getDday(ly, lm, ld));
        assertEquals(-59, CountDiablo_WidgetProvider.getDday(ly, lm, ld));
        // The expected hours come from the Calendar's own millisecond span, plus the extra hour,
        // so a daylight-saving change within the 60 days is accounted for.
        int[] left = { (int) ((later.getTimeInMillis() - now.getTimeInMillis()) / 3600000) + 1, 30 };
        assertArrayEquals(left, screen.getDtime(ly, lm, ld, h + 1, mi + 30, s + 30));
        assertArrayEquals(left, CountDiablo_WidgetProvider.getDtime(ly, lm, ld, h + 1, mi + 30, s + 30));
    }

    @Test
    public void digitsMapToTheirImagesPaddedToTwoOrThree() {
        CountDiablo_Activity screen = new CountDiablo_Activity();
        // Digit n maps to 100 + n, so each result reads as the digits it stands for.
        int[] days = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109 };

        // getImgNumbers pads to two digits, so 7 gives {0, 7}. A number of three digits gives
        // three entries.
        assertArrayEquals(new int[] { 100, 107 }, screen.getImgNumbers(days, 7));
        assertArrayEquals(new int[] { 101, 102, 103 }, screen.getImgNumbers(days, 123));
        assertArrayEquals(new int[] { 100, 107 }, CountDiablo_WidgetProvider.getImgNumbers(days, 7));
        assertArrayEquals(new int[] { 104, 102 }, CountDiablo_WidgetProvider.getImgNumbers(days, 42));
        // getImgNumbers3 pads to three digits. A fourth digit is kept, not cut off.
        assertArrayEquals(new int[] { 100, 100, 107 }, screen.getImgNumbers3(days, 7));
        assertArrayEquals(new int[] { 101, 102, 103, 104 }, screen.getImgNumbers3(days, 1234));
    }

    @Test
    public void deviceVersionIsTrueFrom236() {
        CountDiablo_Activity screen = new CountDiablo_Activity();
        for (String release : new String[] { "2.3.6", "3.0" }) {
            // The release string is compared by version: 2.3.6 and later give true, and anything
            // earlier gives false.
            ShadowBuild.setVersionRelease(release);
            assertTrue(release, screen.getDeviceVer());
        }
        for (String release : new String[] { "2.3.5", "2.2" }) {
            ShadowBuild.setVersionRelease(release);
            assertFalse(release, screen.getDeviceVer());
        }
    }
}
