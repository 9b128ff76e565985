/*
 * Tests the edit popup for one video against an in-memory VideoServer. The delete button needs a
 * confirming second tap before it asks the server to delete, the privacy button flips its label at
 * once and sends the latest state, and a touch-down outside the content closes the popup. Server
 * replies arrive only after real time passes and are delivered through the main looper, so each
 * test runs await before reading heard. The server is started before each test and stopped after
 * it, and KC_ServerTask.serverUrl must point at it before show builds the popup.
 */
package com.norratia.android.ui.editvideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.tasks.KC_DeleteTask.KC_DeleteListener;
import com.norratia.android.ui.tasks.KC_ServerTask;
import com.norratia.videoserver.VideoServer;
import java.util.ArrayList;
import java.util.List;
import norratia.sdk.resources.util.KC_Resources;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KC_EditVideoPopupTest {
    /**
     * Listener calls as text, in the order they happened: "privacy <user_private> <ok>", "status
     * <ok>" and "finished".
     */
    private final List<String> heard = new ArrayList<>();
    private VideoServer server;
    private KC_EditVideoPopup popup;
    private Button privacy, delete;

    @Before
    public void setUp() throws Exception {
        server = new VideoServer();
        KC_ServerTask.serverUrl = server.url();
        // KC_Resources resolves the popup's view ids and strings by name, so it needs a context
        // before show.
        KC_Resources.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void show(String id, boolean priv) throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The model is built from JSON holding only an id and user_private, the two fields the
        // server request and the privacy label use.
        popup = new KC_EditVideoPopup(a, new VideoModel(new JSONObject().put("id", id).put("user_private", priv)),
                (v, s) -> heard.add("privacy " + v.user_private + " " + s.ok), new KC_DeleteListener() {
                    public void onEditFinished(VideoModel v) { heard.add("finished"); }
                    public void onEditStatus(VideoModel v, StatusModel s) { heard.add("status " + s.ok); }
                });
        popup.showAtLocation(a.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Idling lets the popup finish showing and laying out before its buttons are looked up and
        // clicked.
        shadowOf(getMainLooper()).idle();
        privacy = popup.getContentView().findViewById(KC_Resources.getIdentifier("id", "privatePublic"));
        delete = popup.getContentView().findViewById(KC_Resources.getIdentifier("id", "delete"));
    }

    /** Runs the main looper until n messages were heard, then a little longer to catch any extra one. */
    private void await(int n) throws Exception {
        for (int i = 0; i < 1000 && heard.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // When n is 0 the loop exits at once and only this fixed wait runs, which is how
        // oneTapNeverDeletes checks that nothing arrives.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void deleteOnSecondTapThenCloses() throws Exception {
        show("v101", false);
        delete.performClick();
        delete.performClick();
        // Both buttons are disabled right after the confirming tap, before any reply, so no second
        // request can start.
        assertFalse(delete.isEnabled() || privacy.isEnabled());
        await(2);
        // The status callback comes before finished, and only a successful delete closes the popup
        // and removes v101 from the server.
        assertEquals("[status true, finished]", heard.toString());
        assertFalse(popup.isShowing());
        assertFalse(server.videos().contains("v101"));
    }

    @Test
    public void oneTapNeverDeletes() throws Exception {
        show("v101", false);
        delete.performClick();
        // The first tap only arms the delete: the label changes and turns red, and both buttons
        // stay enabled.
        assertEquals("Really delete?", delete.getText().toString());
        assertEquals(Color.RED, delete.getCurrentTextColor());
        assertTrue(delete.isEnabled() && privacy.isEnabled());
        await(0);
        assertTrue(heard.isEmpty());
        assertTrue(popup.isShowing());
        assertTrue(server.videos().contains("v101"));
    }

    @Test
    public void refusedDeleteReachesStatusOnly() throws Exception {
        // Snapshot of the server's video list, used to prove that the refused delete of v999
        // changes nothing.
        String before = server.videos();
        show("v999", false);
        delete.performClick();
        delete.performClick();
        await(1);
        // A refused delete reports status false and never calls onEditFinished, so the popup stays
        // open.
        assertEquals("[status false]", heard.toString());
        assertTrue(popup.isShowing());
        assertEquals(before, server.videos());
    }

    @Test
    public void privacyIsSetOnServer() throws Exception {
        show("v102", true);
        // The label names the action, not the state, so a private video offers "Make public".
        assertEquals("Make public", privacy.getText().toString());
        privacy.performClick();
        assertEquals("Make private", privacy.getText().toString());
        await(1);
        // The privacy listener gets the model's new user_private, false, and the server's ok,
        // true.
        assertEquals("[privacy false true]", heard.toString());
        assertTrue(server.videos().contains("{\"id\":\"v102\",\"user_private\":false}"));
    }

    @Test
    public void labelFollowsStateAndLatestTapWins() throws Exception {
        show("v101", false);
        assertEquals("Make private", privacy.getText().toString());
        privacy.performClick();
        assertEquals("Make public", privacy.getText().toString());
        privacy.performClick();
        assertEquals("Make private", privacy.getText().toString());
        await(1);
        // Two quick taps end back at public, and only one privacy callback is heard; it carries
        // false, which is also what the server keeps.
        assertEquals("[privacy false true]", heard.toString());
        assertTrue(server.videos().contains("{\"id\":\"v101\",\"user_private\":false}"));
    }

    @Test
    public void onlyADownOutsideCloses() throws Exception {
        show("v101", false);
        View content = popup.getContentView(), root = content.getRootView();
        Rect r = new Rect();
        content.getGlobalVisibleRect(r);
        assertFalse(r.isEmpty());
        // Points come from the content's on-screen rectangle: its center lies inside, and 50
        // pixels past its bottom-right corner lies outside, so a down inside followed by an up
        // outside must leave the popup open.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.right + 50, r.bottom + 50, 0));
        assertTrue(popup.isShowing());
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.right + 50, r.bottom + 50, 0));
        assertFalse(popup.isShowing());
    }
}
