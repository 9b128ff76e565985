/*
 * Shows the video edit popup for the first video a local VideoServer lists. It taps the privacy
 * button twice and the delete button twice, printing each label and what the two listeners report.
 * The listeners add lines to heard as the answers come back on the main looper. await runs that
 * looper until a given total has been heard, then prints only the lines not printed yet. The
 * server URL and the resources context are static settings and are set before the popup looks up
 * its views.
 */
package com.norratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.editvideo.KC_EditVideoPopup;
import com.norratia.android.ui.tasks.KC_DeleteTask.KC_DeleteListener;
import com.norratia.android.ui.tasks.KC_ServerTask;
import com.norratia.videoserver.VideoServer;
import java.util.ArrayList;
import java.util.List;
import norratia.sdk.resources.util.KC_Resources;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's part: starts the video server, shows the edit popup for one of its videos and taps it. */
@RunWith(RobolectricTestRunner.class)
public class NorratiaExample {
    /**
     * Messages from both listeners in arrival order; its size is the running total that await
     * compares against.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Index of the first entry of heard that has not been printed yet.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        VideoServer server = new VideoServer();
        KC_ServerTask.serverUrl = server.url();
        KC_Resources.setContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("server videos: " + server.videos());

        VideoModel video = new VideoModel(new JSONArray(server.videos()).getJSONObject(0));
        KC_EditVideoPopup popup = new KC_EditVideoPopup(activity, video,
                (v, s) -> heard.add("privacy listener: " + v.id + " user_private=" + v.user_private + " (" + s.ok + ", " + s.message + ")"),
                new KC_DeleteListener() {
                    public void onEditFinished(VideoModel v) { heard.add("delete listener: finished " + v.id); }
                    public void onEditStatus(VideoModel v, StatusModel s) { heard.add("delete listener: status (" + s.ok + ", " + s.message + ")"); }
                });
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        Button privacy = popup.getContentView().findViewById(KC_Resources.getIdentifier("id", "privatePublic"));
        Button delete = popup.getContentView().findViewById(KC_Resources.getIdentifier("id", "delete"));
        System.out.println("popup for " + video.id + ": [" + privacy.getText() + "] [" + delete.getText() + "]");

        for (int i = 0; i < 2; i++) {
            privacy.performClick();
            System.out.println("tap privacy -> label [" + privacy.getText() + "]");
            // The count is cumulative, so after the first tap it waits for 1 entry and after the
            // second for 2.
            await(i + 1);
        }
        delete.performClick();
        System.out.println("tap delete -> label [" + delete.getText() + "]");
        delete.performClick();
        System.out.println("tap delete -> enabled " + delete.isEnabled() + "/" + privacy.isEnabled());
        await(4); // status, then finish
        System.out.println("popup showing: " + popup.isShowing());
        System.out.println("server videos after: " + server.videos());
        server.stop();
    }

    /** Lets the main looper run until the listeners have heard n messages in all. */
    private void await(int n) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s; if fewer messages arrive it prints what it
        // has and returns.
        for (int i = 0; i < 1000 && heard.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (printed < heard.size()) System.out.println("  " + heard.get(printed++));
    }
}
