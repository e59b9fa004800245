/*
 * Resolves the launcher activity from the package manager's launch intent, as the home screen
 * would, and starts it with that intent. It checks that the countdown screen opens with an AdView
 * as the first child of its ad container, and that its set button starts the list screen.
 */
package com.lorberia.afrodisign.countdiablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does: the activity comes from the manifest's launch intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensCountdownAndItsSetButtonOpensTheList() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name from the manifest is loaded by reflection. The unchecked cast is why the
        // method suppresses that warning.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(CountDiablo_Main_Activity.class, main.getClass());
        assertTrue(((ViewGroup) main.findViewById(R.id.adview_main)).getChildAt(0) instanceof AdView);
        main.findViewById(R.id.set_btn).performClick();
        assertEquals(CountDiablo_Add_Activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
