package com.zalvovan.unity;

import android.app.Activity;

import com.zalvovan.Log;
import com.unity3d.player.UnityPlayer;

/**
 * Carries the bridges' answers to Unity. Every NMGMessage goes to the GameObject "NMGPlayer", method
 * "OnReceiveMessage", as the message's JSON text; Unity dispatches it by its "handlerNum".
 */
public class NMGUnityPlayer {
    private static final String TAG = NMGUnityPlayer.class.getSimpleName();

    public static final String GAME_OBJECT = "NMGPlayer";
    public static final String METHOD = "OnReceiveMessage";

    public static void sendMessage(NMGMessage message) {
        String text = message.toString();
        Log.d(TAG, "sendMessage : " + text);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, text);
    }

    /** The activity Unity runs in (UnityPlayer.currentActivity); null before it is created. */
    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
