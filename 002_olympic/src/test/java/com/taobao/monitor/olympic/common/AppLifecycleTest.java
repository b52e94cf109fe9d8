/*
 * Tests BFSubject's foreground and background notifications. The first test drives two activities
 * through Robolectric after initAppLifecycle has hooked the lifecycle. It expects foreground when
 * the first activity starts and background only when the last one stops, and it checks the current
 * page name. The second test checks that an observer may remove itself while notifyBackground is
 * delivering.
 */
package com.taobao.monitor.olympic.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.taobao.monitor.olympic.ViolationRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    public static class SecondActivity extends Activity {
    }

    @Test
    public void firstStartedActivityIsForegroundAndLastStoppedIsBackground() {
        ViolationRecorder.reset();
        final List<String> changes = new ArrayList<>();
        // Must run before any activity is built, or no lifecycle callbacks would feed BFSubject.
        Global.instance().initAppLifecycle();
        BFSubject.instance().addObserver(new BFSubject.Observer() {
            @Override
            public void onBackground() {
                changes.add("background");
            }

            @Override
            public void onForeground() {
                changes.add("foreground");
            }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        // The page name follows the most recently resumed activity, here the second one.
        assertEquals(SecondActivity.class.getName(), Global.instance().getCurrentPageName());
        first.pause().stop();
        // Stopping the first activity while the second is still started adds no background event.
        // The one entry is the earlier foreground.
        assertEquals(1, changes.size());
        second.pause().stop();

        List<String> expected = new ArrayList<>();
        expected.add("foreground");
        expected.add("background");
        assertEquals(expected, changes);
    }

    @Test
    public void observerMayRemoveItselfWhileBeingNotified() {
        ViolationRecorder.reset();
        final List<String> changes = new ArrayList<>();
        BFSubject.instance().addObserver(new BFSubject.Observer() {
            @Override
            public void onBackground() {
                changes.add("background");
            }

            @Override
            public void onForeground() {
            }
        });
        BFSubject.instance().addObserver(new BFSubject.Observer() {
            @Override
            public void onBackground() {
                changes.add("removed");
                BFSubject.instance().removeObserver(this);
            }

            @Override
            public void onForeground() {
            }
        });

        // First call: both observers run, and the second removes itself. Second call: only the
        // first is left, giving background, removed, background.
        BFSubject.instance().notifyBackground();
        BFSubject.instance().notifyBackground();

        assertEquals(Arrays.asList("background", "removed", "background"), changes);
    }
}
