/*
 * Exercises the end-screen panel inside a real VideoPlayerView under Robolectric, with a local
 * ApiServer serving videos, suggestions, images and event logging. Each test builds a fresh
 * server, initialises the shared context with its URL, and adds the end screen to a player shown
 * in an activity. Playback is observed through the VideoView shadow, completion is fired by hand
 * through its listener, and results that come over the network are waited for with await, which
 * idles the main looper so posted callbacks run.
 */
package com.galvera.Galvera.view.videoplayer.endscreen;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.data.VideoData;
import com.galvera.Galvera.server.ApiServer;
import com.galvera.Galvera.view.videoplayer.VideoPlayerPanel;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EndscreenViewTest {
    ApiServer server;
    Activity activity;
    VideoPlayerView player;
    EndscreenView end;
    ShadowVideoView video;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        Galvera.init(RuntimeEnvironment.getApplication(), server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VideoPlayerView(activity);
        end = new EndscreenView(activity);
        player.addPanel(end);
        activity.setContentView(player);
        // The VideoView is child 0 because the player adds it in its constructor, before any
        // panel.
        video = shadowOf((VideoView) player.getChildAt(0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    VideoData video(String json) throws Exception {
        // A one-character argument is taken as a seeded video id and fetched from the server as
        // JSON; anything else is parsed as literal JSON, which org.json reads leniently, with
        // unquoted keys and single quotes.
        return new VideoData(new JSONObject(json.length() == 1 ? server.video(json) : json));
    }

    static boolean loaded(View view, int id) {
        // Assumes the drawable is a BitmapDrawable or absent; a drawable without a bitmap counts
        // as not loaded.
        BitmapDrawable image = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
        return image != null && image.getBitmap() != null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unlike a plain poll, this fails the test if the condition is still false after about
        // five seconds.
        assertTrue(done.getAsBoolean());
    }

    Intent started() {
        // Idling first lets any start posted to the main thread reach the shadow application
        // before the next started intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    String installText() {
        return ((TextView) end.rootView.findViewById(R.id.endscreenInstallButtonText)).getText().toString();
    }

    @Test
    public void bindShowsSuggestionThumbnailsAndGameIcon() throws Exception {
        player.setVideo(video("1"));
        // Binding video 1 fetches two suggestions; the test waits until loading is done, both
        // tiles exist, and both thumbnails and the game icon have bitmaps.
        await(() -> !end.loadingSuggestions && end.videoContainer.getChildCount() == 2
                && loaded(end.videoContainer.getChildAt(0), R.id.endscreenThumb)
                && loaded(end.videoContainer.getChildAt(1), R.id.endscreenThumb)
                && loaded(end.rootView, R.id.endscreenInstallButtonImage));
    }

    @Test
    public void tapSuggestionPlaysItAndBindsIt() throws Exception {
        player.setVideo(video("1"));
        await(() -> end.videoContainer.getChildCount() == 2);
        // Firing completion by hand puts the player in COMPLETED, where the end screen is shown
        // and its tiles can be tapped.
        video.getOnCompletionListener().onCompletion(null);
        end.videoContainer.getChildAt(1).performClick();
        // The URL is the server base plus video/3.mp4, so the server URL ends in a slash.
        assertEquals(server.url() + "video/3.mp4", video.getVideoURIString());
        assertEquals(3, end.videoData.id);
        // Playing the tapped video returns the state to PLAYING, which hides the end screen, and
        // rebinding loads a fresh set of two suggestions.
        assertEquals(GONE, end.rootView.getVisibility());
        await(() -> !end.loadingSuggestions && end.videoContainer.getChildCount() == 2);
    }

    @Test
    public void replayPlaysTheVideoAgain() throws Exception {
        player.setVideo(video("1"));
        video.getOnCompletionListener().onCompletion(null);
        // Replay restarts the video the end screen was bound to, with the same URL and the started
        // state.
        end.rootView.findViewById(R.id.galveraControlReplayButton).performClick();
        assertEquals(server.url() + "video/1.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(GONE, end.rootView.getVisibility());
    }

    @Test
    public void installLaunchesInstalledGameElseOpensStoreAndReports() throws Exception {
        PackageInfo racer = new PackageInfo();
        racer.packageName = "com.galvera.demo.racer";
        // Only video 1's game is installed here and video 2's is not, so one tap launches a game
        // and the other goes to the store.
        shadowOf(activity.getPackageManager()).installPackage(racer);
        View install = end.rootView.findViewById(R.id.endscreenInstallButton);
        player.setVideo(video("1"));
        install.performClick();
        Intent launch = started();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(racer.packageName, launch.getPackage());
        // Launching an installed game leaves playback running.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        await(() -> server.events.size() == 1);
        // The tap is reported to the server as an event naming the button and the video id.
        assertEquals("{\"element\":\"playgameButton\",\"extra\":\"\",\"video\":1}", server.events.get(0));

        player.setVideo(video("2"));
        install.performClick();
        // For a game that is not installed, the video pauses before the store page opens.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("market://details?id=com.galvera.demo.puzzle", started().getDataString());
        await(() -> server.events.size() == 2);
        assertTrue(server.events.get(1).contains("\"appstoreButton\""));
    }

    @Test
    public void installButtonShowsInstallOrLaunchTextAndHidesWithoutGame() throws Exception {
        View install = end.rootView.findViewById(R.id.endscreenInstallButton);
        end.bindVideo(video("2"));
        assertEquals(VISIBLE, install.getVisibility());
        // With the game absent the button reads Install game; installing it flips the text to Play
        // game on the next bind.
        assertEquals("Install game", installText());
        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.galvera.demo.puzzle";
        shadowOf(activity.getPackageManager()).installPackage(puzzle);
        end.bindVideo(video("2"));
        assertEquals("Play game", installText());
        end.bindVideo(video("{id:4,url:'v',game:{packageName:'',icon:{url:'i'}}}"));
        // An empty package name hides the button.
        assertEquals(GONE, install.getVisibility());
        // Rebinding video 2 shows the button again, so the GONE after a video with no game at all
        // comes from that case and not from the one before.
        end.bindVideo(video("2"));
        end.bindVideo(video("{id:4,url:'v'}"));
        assertEquals(GONE, install.getVisibility());
    }

    VideoPlayerPanel panel(String name, int id) {
        // A bare view with a fixed id serves as root, so layout rules can refer to it by that id;
        // the panel keeps the default PLAYING and PAUSED states.
        View root = new View(activity);
        root.setId(id);
        return new VideoPlayerPanel(activity) {
            public View getRootView() {
                return root;
            }

            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void panelsShowOnlyInTheirStates() throws Exception {
        VideoPlayerPanel controls = panel("controls", 5);
        player.addPanel(controls);
        // The player is still IDLE, and the end screen shows only in COMPLETED, so it stays
        // hidden.
        assertEquals(GONE, end.rootView.getVisibility());
        player.setVideo(video("1"));
        assertEquals(GONE, end.rootView.getVisibility());
        assertEquals(VISIBLE, controls.getRootView().getVisibility());
        // Pausing keeps the end screen hidden; only completion shows it, and that same change
        // hides the controls.
        player.pause();
        assertEquals(GONE, end.rootView.getVisibility());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(VISIBLE, end.rootView.getVisibility());
        assertEquals(GONE, controls.getRootView().getVisibility());
    }

    @Test
    public void layoutFillsThePlayerBetweenBottombarAndTimeline() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) end.rootView.getLayoutParams();
        // -1 is MATCH_PARENT, so the end screen fills the player, and a rule sum of zero means
        // neither ABOVE nor BELOW is set yet.
        assertEquals(-1, params.width);
        assertEquals(-1, params.height);
        assertEquals(0, params.getRules()[RelativeLayout.ABOVE] + params.getRules()[RelativeLayout.BELOW]);
        player.addPanel(panel("timeline", 7));
        player.addPanel(panel("bottombar", 8));
        // The end screen was added before these panels, so it must be laid out again to anchor
        // above the timeline (id 7) and below the bottombar (id 8).
        end.layoutWithinPlayer(player);
        params = (RelativeLayout.LayoutParams) end.rootView.getLayoutParams();
        assertEquals(7, params.getRules()[RelativeLayout.ABOVE]);
        assertEquals(8, params.getRules()[RelativeLayout.BELOW]);
    }
}
