package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.core.SessionCallback;

/**
 * A plug-in listed in res/xml/nmplugin.xml: the session hands it its own callbacks and the host
 * activity's lifecycle.
 */
public interface IRequest extends SessionCallback {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);
}
