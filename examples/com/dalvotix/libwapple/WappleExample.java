/*
 * Drives the wrapper through a whole account session against a local WappleServer, as a Unity
 * caller would, making each call only after the previous one has delivered its message to
 * UnityPlayer. Requests run in the background and answer on the main looper, so step keeps idling
 * that looper until a message appears. The server is started first, its URL is given to create,
 * and the server is stopped at the end.
 */
package com.dalvotix.libwapple;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.dalvotix.libwapple.server.WappleServer;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does Unity's part: one call at a time, waiting for the message Unity gets (UnityPlayer prints it). */
@RunWith(RobolectricTestRunner.class)
public class WappleExample {
    /**
     * Clears the last message before the call so that only a message caused by this call ends the
     * wait. It polls up to 500 times at 10 ms, about 5 s, and returns quietly if nothing arrives.
     */
    static void step(Runnable call) throws Exception {
        UnityPlayer.lastMessage = null;
        call.run();
        for (int i = 0; i < 500 && UnityPlayer.lastMessage == null; i++) {
            Thread.sleep(10);
            // Anything posted to the main looper runs only when the looper is idled here, because
            // Robolectric does not run it by itself.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        WappleServer server = new WappleServer();
        wappleWrapper w = new wappleWrapper();
        w.create(RuntimeEnvironment.getApplication(), server.url());
        w.setLocale("fr-fr");
        step(() -> w.createUser("mina", "secret"));
        step(() -> w.login("mina", "secret"));
        step(w::getUserMeInfo);
        step(w::getUserMeCoin);
        step(() -> w.modifyUserMeCoin(50));
        step(() -> w.modifyUserMeCoin(-8));
        step(() -> w.modifyUserMePoint(30));
        step(() -> w.modifyUserMePoint(-5));
        step(w::getUserMePoint);
        step(() -> w.listGoods("asc", 0, 2, "price", null));
        step(() -> w.getGoodInfoWithID("p3"));
        step(() -> w.buyGoodWithID("p3"));
        step(() -> w.usePromotionCode("WELCOME"));
        step(() -> w.listNotices("desc", 0, 0, "date", null));
        step(() -> w.getNoticeWithID("n1"));
        step(() -> w.getFileInfoWithID("c1"));
        step(() -> w.getFileInfoWithName("cat"));
        step(() -> w.logMessageSend("sms", "c2"));
        step(() -> w.registerDeviceUUID("device-1234"));
        step(() -> w.unregisterDeviceUUID("device-1234"));
        step(() -> w.updateUserInfo("Mina", 1995, 4, 20, false));
        step(() -> w.findPassword("mina"));
        step(() -> w.createPhoneConfirm("01012345678"));
        // The code the phone received by SMS
        step(() -> w.updatePhoneConfirm("01012345678", server.phoneCodes.get("01012345678")));
        step(() -> w.modifyUserMeCoin(-1000)); // refused: not enough coins
        step(w::logout);
        server.stop();
    }
}
