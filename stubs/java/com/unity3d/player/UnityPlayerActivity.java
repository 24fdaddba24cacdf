// Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity (Unity's classes.jar, which no registry
// serves). It starts no player; it only makes itself UnityPlayer.currentActivity while it exists.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
