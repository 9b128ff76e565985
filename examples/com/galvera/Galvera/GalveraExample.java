/*
 * Plays one video in a player with an end screen against a local ApiServer and prints what the
 * user would see after each step. The end of a video is simulated by calling the VideoView
 * shadow's completion listener. The end screen then fills its suggestion row, whose thumbnails
 * load in the background. Taps on a suggestion, on replay and on install follow, and the install
 * tap is checked on both sides: the event the server records and the activity the app starts. init
 * runs before any view is built so that requests have the server URL.
 */
package com.galvera.Galvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvera.Galvera.data.VideoData;
import com.galvera.Galvera.server.ApiServer;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;
import com.galvera.Galvera.view.videoplayer.endscreen.EndscreenView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.function.BooleanSupplier;

/** The app's part: a player with an end screen, one video played to its end, then each tap. */
@RunWith(RobolectricTestRunner.class)
public class GalveraExample {
    @Test
    public void endscreen() throws Exception {
        ApiServer server = new ApiServer();
        Galvera.init(RuntimeEnvironment.getApplication(), server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerView player = new VideoPlayerView(activity);
        EndscreenView endscreen = new EndscreenView(activity);
        player.addPanel(endscreen);
        activity.setContentView(player);
        // The player's first child is taken to be its VideoView, whose shadow exposes the URI, the
        // playback state and the completion listener.
        ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        View end = endscreen.getRootView();
        ViewGroup row = end.findViewById(R.id.endscreenVideoContainer);

        player.setVideo(new VideoData(new JSONObject(server.video("1"))));
        System.out.println("playing " + video.getVideoURIString());
        video.getOnCompletionListener().onCompletion(null);
        // Waits for two suggestions and for both thumbnails to hold a bitmap, because a child can
        // be present before its image has loaded.
        await(() -> row.getChildCount() == 2 && thumb(row, 0) && thumb(row, 1));
        System.out.println("end screen visible " + (end.getVisibility() == View.VISIBLE) + ", " + row.getChildCount()
                + " suggestions with thumbnails loaded, button \""
                + ((TextView) end.findViewById(R.id.endscreenInstallButtonText)).getText() + "\"");

        row.getChildAt(0).performClick();
        System.out.println("tapped suggestion 1: playing " + video.getVideoURIString()
                + ", end screen visible " + (end.getVisibility() == View.VISIBLE));
        video.getOnCompletionListener().onCompletion(null);
        // Only the child count is awaited here, and this second end screen is not printed.
        await(() -> row.getChildCount() == 2);

        end.findViewById(R.id.galveraControlReplayButton).performClick();
        System.out.println("tapped replay: playing " + video.getVideoURIString() + " from the start, state "
                + (video.getCurrentVideoState() == ShadowVideoView.START ? "START" : video.getCurrentVideoState()));
        video.getOnCompletionListener().onCompletion(null);

        end.findViewById(R.id.endscreenInstallButton).performClick();
        // The install tap is reported to the server in the background. The idle that follows runs
        // whatever the main looper still holds before the started activity is read.
        await(() -> server.events.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("tapped install: started " + store.getAction() + " " + store.getData());
        System.out.println("server got events " + server.events);
        server.stop();
    }

    private static boolean thumb(ViewGroup row, int i) {
        // A thumbnail counts as loaded when its ImageView's drawable is a BitmapDrawable with a
        // non-null bitmap.
        BitmapDrawable image = (BitmapDrawable) ((ImageView) row.getChildAt(i).findViewById(R.id.endscreenThumb)).getDrawable();
        return image != null && image.getBitmap() != null;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper between checks so that
     * background results can land. It returns without failing if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
