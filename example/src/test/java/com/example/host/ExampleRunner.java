/*
 * Nothing is asserted: the run passes unless something throws, and its result is the printed log
 * and preferences, which show what the library did in response to the lifecycle changes and the
 * pushed switch.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.taobao.orange.OrangeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * Boots ExampleApplication under Robolectric, takes one Activity to the foreground and back, pushes
 * one remote switch, then prints the log and the stored switches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, sdk = 35)
public class ExampleRunner {

    @Test
    public void run() {
        // setup() takes the Activity through create, start and resume into the foreground; pause
        // and stop then take it to the background.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        // The stub's push stores the switch under "Olympic" and calls that namespace's listeners
        // directly on this thread.
        OrangeConfig.getInstance().push("Olympic", Collections.singletonMap("OlympicSample", "1"));
        // Runs every task posted to the main looper, so that work started by the lifecycle changes
        // or the pushed switch finishes before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("---- log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.println("---- \"olympic\" preferences ----");
        System.out.println(RuntimeEnvironment.getApplication()
                .getSharedPreferences("olympic", Context.MODE_PRIVATE).getAll());
    }
}
