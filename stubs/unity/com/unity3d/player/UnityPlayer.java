// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): the engine itself is not rebuilt.
// UnitySendMessage logs what the Unity side would receive, and keeps the last message for the host.
package com.unity3d.player;

import android.util.Log;

/**
 * Records and logs each message; nothing reaches Unity.
 */
public class UnityPlayer {
    public static String lastMessage;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        lastMessage = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", lastMessage);
        System.out.println("Unity <- " + lastMessage);
    }
}
