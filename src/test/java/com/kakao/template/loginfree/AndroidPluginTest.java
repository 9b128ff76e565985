/*
 * Tests the Unity-facing plugin against Robolectric's package manager. CallAndroid_U(activity)
 * reports which of eight share targets are installed, as a "PluginManager.SetShare(...)" message
 * read back from UnityPlayer.lastMessage. The three-argument CallAndroid_U shares a file path to
 * an installed app through a chooser, and VideoUpdate broadcasts a media scan. Each test starts
 * from a fresh activity with no apps installed and adds apps with install before asking the plugin
 * again, so each report reflects the package manager at the moment of the call.
 */
package com.kakao.template.loginfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private Activity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        // A fully created activity, so its package manager and its shadow's queue of started
        // activities are usable by the plugin.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Shadow of the same package manager the plugin queries, so activities added here are seen
        // by its lookups.
        pm = shadowOf(activity.getPackageManager());
    }

    // An app as a phone has it: a launcher activity and an activity that takes a sent video.
    static void install(ShadowPackageManager pm, String pkg, String activityName) throws Exception {
        ComponentName launcher = new ComponentName(pkg, activityName);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        // The share target is a second activity in the same package, named pkg plus
        // ".SendActivity", whose filter takes ACTION_SEND with any video type.
        ComponentName send = new ComponentName(pkg, pkg + ".SendActivity");
        pm.addActivityIfNotPresent(send);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addDataType("video/*");
        pm.addIntentFilterForActivity(send, share);
    }

    /**
     * Runs the one-argument report and returns what it sent to UnityPlayer; only the latest
     * message is kept, so each call must be read before the next.
     */
    private String setShare() {
        AndroidPlugin.CallAndroid_U(activity);
        return UnityPlayer.lastMessage;
    }

    @Test
    public void reportsInstalledAppsInTheirSlots() throws Exception {
        assertEquals("PluginManager.SetShare(0&0&0&0&0&0&0&0&)", setShare());
        install(pm, "jp.naver.line.android", "jp.naver.line.android.Main");
        install(pm, "com.tencent.mm", "com.tencent.mm.ui.Launcher");
        install(pm, "com.bbm", "com.bbm.Main");
        // Slots are in a fixed order and each ends with '&': jp.naver.line.android fills slot 0,
        // com.tencent.mm slot 4 and com.bbm slot 7, as the 1s at positions 1, 5 and 8 show.
        assertEquals("PluginManager.SetShare(1&0&0&0&1&0&0&1&)", setShare());
    }

    @Test
    public void eachActivityCountsOnceAndQqNamesMatchExactly() throws Exception {
        // The package names LINE, the activity names KakaoTalk: only the first check counts.
        install(pm, "jp.naver.line.android", "com.kakao.talk.Main");
        // Neither QQ slot takes a name that only starts with QQ's.
        install(pm, "com.tencent.mobileqq.lite", "com.tencent.mobileqq.lite.Main");
        assertEquals("PluginManager.SetShare(1&0&0&0&0&0&0&0&)", setShare());
        // com.tencent.mobileqqi fills slot 6 and, below, com.tencent.mobileqq fills slot 5; each
        // needs its exact package name.
        install(pm, "com.tencent.mobileqqi", "com.tencent.mobileqqi.Main");
        assertEquals("PluginManager.SetShare(1&0&0&0&0&0&1&0&)", setShare());
        install(pm, "com.tencent.mobileqq", "com.tencent.mobileqq.Main");
        assertEquals("PluginManager.SetShare(1&0&0&0&0&1&1&0&)", setShare());
    }

    @Test
    public void sharesTheFileToTheFirstMatchingAppOnly() throws Exception {
        install(pm, "com.kakao.talk", "com.kakao.talk.Main");
        AndroidPlugin.CallAndroid_U(activity, "instagram.android", "/sdcard/v.mp4");
        // No package named instagram.android is installed, so no activity is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // "kakao.talk" matches the installed com.kakao.talk package, and the plugin wraps a send
        // intent aimed at that package in a chooser.
        AndroidPlugin.CallAndroid_U(activity, "kakao.talk", "/sdcard/v.mp4");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.talk", target.getPackage());
        assertEquals(Uri.parse("file:///sdcard/v.mp4"), target.getParcelableExtra(Intent.EXTRA_STREAM));
        // No targets are offered besides the one matched app.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void asksTheMediaScannerToScanTheFile() {
        AndroidPlugin.VideoUpdate(activity, "/sdcard/v.mp4");
        // The scan request is a broadcast, so it is read from the application's shadow, not the
        // activity's.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/v.mp4"), scan.getData());
    }
}
