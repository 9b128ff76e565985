/*
 * Drives a wappleWrapper against a local WappleServer under Robolectric and checks the text each
 * call sends to Unity. Every test gets a fresh server and a wrapper set up with its URL, so server
 * state does not leak between tests. Calls answer asynchronously, so call clears
 * UnityPlayer.lastMessage, runs the action, polls until a message arrives while idling the main
 * looper, and returns it without its target prefix. Replies read onResponse(method|json) or
 * onError(method|status|message).
 */
package com.dalvotix.libwapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dalvotix.libwapple.server.WappleServer;
import com.unity3d.player.UnityPlayer;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class wappleWrapperTest {
    WappleServer server;
    wappleWrapper w = new wappleWrapper();

    @Before public void setUp() throws Exception {
        server = new WappleServer();
        w.create(RuntimeEnvironment.getApplication(), server.url());
    }

    @After public void tearDown() { server.stop(); }

    static void await(BooleanSupplier done) throws Exception {
        // Polls at most 500 times, 10 ms apart, for about five seconds, running queued main-thread
        // tasks between tries; it returns quietly on timeout and leaves the check to the caller.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
    }

    /** What Unity receives for one call, after the "HappyAPI." target. */
    static String call(Runnable r) throws Exception {
        UnityPlayer.lastMessage = null;
        r.run();
        await(() -> UnityPlayer.lastMessage != null);
        assertTrue(UnityPlayer.lastMessage.startsWith("HappyAPI."));
        // The prefix is nine characters long, so substring(9) leaves just the method call text.
        return UnityPlayer.lastMessage.substring(9);
    }

    /**
     * Both replies are dropped; later calls in the test rely only on the session this leaves.
     */
    void login() throws Exception {
        call(() -> w.createUser("mina", "pw"));
        call(() -> w.login("mina", "pw"));
    }

    @Test public void createAndSetLocale() throws Exception {
        assertEquals("onResponse(getNoticeWithID|{\"id\":\"n1\",\"date\":\"2024-01-10\",\"title\":\"Welcome\"})", call(() -> w.getNoticeWithID("n1")));
        // Switching locale changes the language of the same notice on the next fetch.
        w.setLocale("fr-fr");
        assertTrue(call(() -> w.getNoticeWithID("n1")).contains("\"title\":\"Bienvenue\""));
    }

    @Test public void createUserLoginUpdateLogout() throws Exception {
        assertEquals("onResponse(createUser|{\"id\":\"mina\",\"email\":\"\",\"coins\":0,\"points\":0})", call(() -> w.createUser("mina", "pw")));
        assertEquals("onError(getUserMeInfo|401|not logged in)", call(w::getUserMeInfo));
        assertEquals("onError(login|401|wrong id or password)", call(() -> w.login("mina", "x")));
        assertTrue(call(() -> w.login("mina", "pw")).startsWith("onResponse(login|{\"id\":\"mina\""));
        // Month 0 shows as 01, so months count from zero, and true is sent as gender M.
        assertTrue(call(() -> w.updateUserInfo("Mi", 1990, 0, 15, true)).endsWith("\"nickname\":\"Mi\",\"birthday\":\"1990-01-15\",\"gender\":\"M\"})"));
        assertTrue(call(w::getUserMeInfo).contains("\"nickname\":\"Mi\""));
        assertEquals("onResponse(logout|{\"id\":\"mina\"})", call(w::logout));
        // After logout the session is gone, so the same query fails with 401 again.
        assertEquals("onError(getUserMeInfo|401|not logged in)", call(w::getUserMeInfo));
    }

    @Test public void coinsAndPointsAddOrUseBySign() throws Exception {
        login();
        // The sign picks add or use: 0 + 10 = 10, then 10 - 4 = 6.
        assertEquals("onResponse(modifyUserMeCoin|{\"coins\":10})", call(() -> w.modifyUserMeCoin(10)));
        assertEquals("onResponse(modifyUserMeCoin|{\"coins\":6})", call(() -> w.modifyUserMeCoin(-4)));
        // Using 7 of 6 coins would go below zero, so the server refuses and the balance stays 6,
        // as the next query shows.
        assertEquals("onError(modifyUserMeCoin|400|not enough coins)", call(() -> w.modifyUserMeCoin(-7)));
        assertEquals("onResponse(getUserMeCoin|{\"coins\":6})", call(w::getUserMeCoin));
        assertEquals("onResponse(modifyUserMePoint|{\"points\":3})", call(() -> w.modifyUserMePoint(3)));
        assertEquals("onError(modifyUserMePoint|400|not enough points)", call(() -> w.modifyUserMePoint(-4)));
        // Using exactly all 3 points is allowed and leaves 0.
        assertEquals("onResponse(modifyUserMePoint|{\"points\":0})", call(() -> w.modifyUserMePoint(-3)));
        assertEquals("onResponse(getUserMePoint|{\"points\":0})", call(w::getUserMePoint));
    }

    @Test public void findPasswordAndPhoneConfirm() throws Exception {
        call(() -> w.createUser("mina", "pw"));
        assertEquals("onResponse(findPassword|{\"id\":\"mina\",\"sent\":true})", call(() -> w.findPassword("mina")));
        assertEquals("onError(findPassword|404|no such user: bob)", call(() -> w.findPassword("bob")));
        assertEquals("onResponse(createPhoneConfirm|{\"phone\":\"0101\",\"sent\":true})", call(() -> w.createPhoneConfirm("0101")));
        assertEquals("onError(updatePhoneConfirm|400|wrong code)", call(() -> w.updatePhoneConfirm("0101", "x")));
        // The test reads the issued code from the server's map instead of from a message.
        String code = server.phoneCodes.get("0101");
        assertEquals("onResponse(updatePhoneConfirm|{\"phone\":\"0101\",\"confirmed\":true})", call(() -> w.updatePhoneConfirm("0101", code)));
    }

    @Test public void filesAndMessageSendLog() throws Exception {
        assertEquals("onResponse(getFileInfoWithID|{\"id\":\"c2\",\"name\":\"cat\",\"file\":\"cat_hi.ogg\"})", call(() -> w.getFileInfoWithID("c2")));
        assertEquals("onError(getFileInfoWithID|404|not found: c9)", call(() -> w.getFileInfoWithID("c9")));
        assertTrue(call(() -> w.getFileInfoWithName("cat")).startsWith("onResponse(getFileInfoWithName|{\"id\":\"c2\""));
        // Only the channel and a count of 1 are pinned down; the entry's other fields may be
        // anything.
        assertTrue(call(() -> w.logMessageSend("sms", "c1")).matches("onResponse\\(logMessageSend\\|\\{.*\"via\":\"sms\".*,\"count\":1}\\)"));
    }

    @Test public void listQueriesLeaveOutUnsetValues() throws Exception {
        // Skip 1 and limit 1 over three packages sorted by price descending leave one result,
        // while count still reports all 3.
        assertEquals("onResponse(listGoods|{\"count\":3,\"results\":[{\"id\":\"p3\",\"name\":\"Winter\",\"type\":\"season\",\"price\":12}]})",
                call(() -> w.listGoods("desc", 1, 1, "price", null)));
        // Only set parameters appear, each followed by &, in the order skip, limit, order, sortby,
        // op.
        assertEquals("/packages?skip=1&limit=1&order=desc&sortby=price&", server.lastUri);
        assertTrue(call(() -> w.listGoods(null, 0, -1, null, "type:basic")).contains("{\"count\":2,"));
        // Null order and sortby, skip 0 and limit -1 are all left out, leaving only the filter.
        assertEquals("/packages?op=type:basic&", server.lastUri);
        assertTrue(call(() -> w.listNotices("desc", 0, 0, "date", null)).startsWith("onResponse(listNotices|{\"count\":2,\"results\":[{\"id\":\"n2\""));
        // Limit 0 counts as unset too.
        assertEquals("/notices?order=desc&sortby=date&", server.lastUri);
    }

    @Test public void buyGoodAndPromotionCode() throws Exception {
        login();
        // The new user starts with 0 coins and cannot afford p2 at 20.
        assertEquals("onError(buyGoodWithID|400|not enough coins)", call(() -> w.buyGoodWithID("p2")));
        assertEquals("onResponse(usePromotionCode|{\"code\":\"WELCOME\",\"coins\":30})", call(() -> w.usePromotionCode("WELCOME")));
        // The same code cannot be used twice; the second use is a conflict.
        assertEquals("onError(usePromotionCode|409|code already used)", call(() -> w.usePromotionCode("WELCOME")));
        // 30 - 20 leaves 10 coins.
        assertEquals("onResponse(buyGoodWithID|{\"package\":\"p2\",\"coins\":10})", call(() -> w.buyGoodWithID("p2")));
        assertTrue(call(() -> w.getGoodInfoWithID("p2")).contains("\"price\":20"));
    }

    @Test public void registerAndUnregisterDevice() throws Exception {
        login();
        assertEquals("onResponse(registerDeviceUUID|{\"platform\":\"ANDROID\",\"token\":\"u1\",\"registered\":true})", call(() -> w.registerDeviceUUID("u1")));
        assertEquals("onResponse(unregisterDeviceUUID|{\"platform\":\"ANDROID\",\"token\":\"u1\",\"registered\":false})", call(() -> w.unregisterDeviceUUID("u1")));
        // Once unregistered the token is unknown, so a second unregister gives 404.
        assertEquals("onError(unregisterDeviceUUID|404|no such token)", call(() -> w.unregisterDeviceUUID("u1")));
    }

    @Test public void testModeTracksLoginAndSendsNothing() throws Exception {
        login();
        // In normal mode isLoggedIn stays false even after a successful login; only test mode
        // tracks it, as the steps below show.
        assertFalse(w.isLoggedIn());
        w.setTEST(true);
        UnityPlayer.lastMessage = null;
        w.login("mina", "pw");
        await(w::isLoggedIn);
        assertTrue(w.isLoggedIn());
        w.logout();
        await(() -> !w.isLoggedIn());
        assertFalse(w.isLoggedIn());
        // Test mode sends nothing to Unity, so lastMessage stays null through both calls.
        assertNull(UnityPlayer.lastMessage);
    }

    @Test public void noUrlThrowsAndDeadServerGivesError() throws Exception {
        APIWrapper.setServerUrl(null);
        // Without a server URL, getInstance_2 fails with an AssertionError.
        assertThrows(AssertionError.class, () -> APIWrapper.getInstance_2(RuntimeEnvironment.getApplication()));
        APIWrapper.setServerUrl(server.url());
        server.stop();
        // With the server stopped, the connection failure is reported to Unity with status -1.
        assertTrue(call(w::getUserMeCoin).startsWith("onError(getUserMeCoin|-1|"));
    }
}
