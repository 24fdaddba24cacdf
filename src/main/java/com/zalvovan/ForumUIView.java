package com.zalvovan;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Forum;

/**
 * Opens the forum contents of the web view kit (Forum.Official, Forum.Guild) and reports their
 * states to a UIView.UIViewListener: OPENED, CLOSED, FAILED and REWARDED as onOpened, onClosed,
 * onFailed and onRewarded.
 */
public class ForumUIView {
    private static final String TAG = "ForumUIView";

    private static ForumViewConfiguration viewConfiguration;

    private ForumUIView() {
    }

    public static void showForumWebView(UIView.UIViewListener listener) {
        Log.APICalled("void ForumUIView.showForumWebView()", null);
        show(new Forum.Official(), listener);
    }

    public static void showForumWebView(String guildId, UIView.UIViewListener listener) {
        Log.APICalled("void ForumUIView.showForumWebView()", "Parameters\nguildId : " + guildId);
        show(new Forum.Guild(guildId), listener);
    }

    /**
     * Stored as the kit's config of the forum contents (both forum types), so it applies to every
     * forum view opened afterwards. The forum contents force some fields over it (see Forum).
     */
    public static void setViewConfiguration(ForumViewConfiguration configuration) {
        Log.APICalled("void ForumUIView.setViewConfiguration()",
                "Parameters\nconfiguration : " + (configuration == null ? null : configuration.toJSONObject()));
        if (configuration == null) {
            return;
        }
        viewConfiguration = configuration;
        WebView.setConfig(Forum.class, new WebViewConfig().update(configuration.toJSONObject()));
    }

    /**
     * Without orientation (ForumWebView.setUseOrientation(false) or a configuration without
     * rotation), the activity keeps its orientation while the view is open.
     */
    private static void show(Contents contents, final UIView.UIViewListener listener) {
        final boolean lockOrientation = !ForumWebView.getInstance().isUseOrientation()
                || (viewConfiguration != null && !viewConfiguration.isUseRotation());
        final Activity activity = ActivityManager.getInstance().getActivity();
        final int[] requestedOrientation = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};

        WebView.contents(contents).listener(new OnWebViewEventListener() {
            @Override
            public void onEvent(WebViewState state, WebViewResult result) {
                Log.APICallback("void ForumUIView.showForumWebView()", "state : " + state + ", result : " + result);
                if (lockOrientation && activity != null) {
                    if (state == WebViewState.OPENED) {
                        requestedOrientation[0] = activity.getRequestedOrientation();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else if (state == WebViewState.CLOSED) {
                        activity.setRequestedOrientation(requestedOrientation[0]);
                    }
                }
                if (listener == null) {
                    return;
                }
                switch (state) {
                    case OPENED:
                        listener.onOpened();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                    case FAILED:
                        listener.onFailed();
                        break;
                    case REWARDED:
                        listener.onRewarded();
                        break;
                }
            }
        }).show();
    }
}
