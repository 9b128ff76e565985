/*
 * Calls the share plug-in's static entry points with an activity, as its Unity host would, on a
 * Robolectric phone with three apps installed. It then prints the intents and broadcasts the calls
 * leave behind.
 */
package com.kakao.template.loginfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Does Unity's part: calls the plug-in with its activity, on a phone with a few apps installed. */
@RunWith(RobolectricTestRunner.class)
public class SharePluginExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String pkg : new String[] {"jp.naver.line.android", "com.kakao.talk", "com.instagram.android"}) {
            // Registers each package in the shadow package manager, with an activity named after
            // it, so the plug-in finds it installed.
            AndroidPluginTest.install(pm, pkg, pkg + ".MainActivity");
        }

        AndroidPlugin.CallAndroid_U(activity);

        AndroidPlugin.CallAndroid_U(activity, "kakao.talk", "/sdcard/DCIM/song.mp4");
        // getNextStartedActivity removes and returns the oldest started activity, so each read
        // below sees only the intent of the call just before it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("chooser started: " + chooser + "\n  target: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT)
                + " stream=" + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM));

        AndroidPlugin.CallAndroid_U(activity, "facebook.katana", "/sdcard/DCIM/song.mp4");
        // A null here means no activity was started for the missing package.
        System.out.println("share to facebook.katana (not installed) started: " + shadowOf(activity).getNextStartedActivity());

        AndroidPlugin.VideoUpdate(activity, "/sdcard/DCIM/song.mp4");
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast sent: " + broadcast.getAction() + " " + broadcast.getData());
        }
    }
}
