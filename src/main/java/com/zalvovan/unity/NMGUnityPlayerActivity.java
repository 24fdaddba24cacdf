package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

/**
 * Joins the SDK to the Unity activity: registers the activity, creates the session (which reads
 * the configuration, creates the plug-ins and signs in as a guest) and hands the lifecycle and
 * deep-link intents to the session.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
        SessionImpl.getInstance().create(this);
        // A re-created activity has already handed its launch intent on.
        if (savedInstanceState == null) {
            SessionImpl.getInstance().onNewIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SessionImpl.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionImpl.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionImpl.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionImpl.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        SessionImpl.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SessionImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SessionImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SessionImpl.getInstance().onConfigurationChanged(newConfig);
    }
}
