// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (Unity's classes.jar, which no registry serves).
// It keeps only what the app uses: the current activity and UnitySendMessage, which here records each message
// and prints it instead of handing it to the C# side.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The activity the Unity player runs in; set and cleared by UnityPlayerActivity. */
    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<>();

    /** Delivers a message to a method of a GameObject in Unity: recorded and printed as one line. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] { gameObject, method, message });
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    /** The messages sent so far, oldest first, each as {gameObject, method, message}. */
    public static List<String[]> sentMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
