// Stand-in for the Facebook SDK (a sign-in service): com.facebook.login.LoginManager. The real one opens Facebook's
// login screen; the stand-in signs in its one stand-in user at once (no activity, nothing fetched), grants the
// permissions it knows and declines the others, and answers the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    /** The stand-in user (the stand-in GraphRequest knows its profile and friends). */
    private static final String USER_ID = "10000000000001";
    /** The permissions the stand-in app may be granted. */
    private static final Set<String> KNOWN_PERMISSIONS = Set.of("public_profile", "email", "user_friends", "publish_actions");
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** One callback at a time, as the real one keeps one per CallbackManager. */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Set<String> granted = new HashSet<>();
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null && !current.isExpired()) {
                granted.addAll(current.getPermissions());
            }
            granted.add("public_profile");
            Set<String> recentlyGranted = new HashSet<>();
            Set<String> recentlyDenied = new HashSet<>();
            for (String permission : permissions) {
                if (!KNOWN_PERMISSIONS.contains(permission)) {
                    recentlyDenied.add(permission);
                } else if (granted.add(permission)) {
                    recentlyGranted.add(permission);
                }
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), USER_ID, granted,
                    new Date(System.currentTimeMillis() + LIFETIME_MS));
            AccessToken.setCurrentAccessToken(token);
            FacebookCallback<LoginResult> target;
            synchronized (this) {
                target = callback;
            }
            if (target != null) {
                target.onSuccess(new LoginResult(token, recentlyGranted, recentlyDenied));
            }
        });
    }
}
