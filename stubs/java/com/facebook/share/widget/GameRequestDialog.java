// Stand-in for the Facebook SDK (a sign-in service): com.facebook.share.widget.GameRequestDialog. The real one shows
// Facebook's friend picker; the stand-in's user picks every friend it can invite (friends who do not play yet) at
// once, and the callback is answered on the main thread. Nothing is sent anywhere.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    /** The stand-in user's friends who do not use the app yet. */
    private static final List<String> INVITABLE_FRIENDS = List.of("10000000000004", "10000000000005");
    private static int requestCount;

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        final FacebookCallback<Result> target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            if (content.getMessage() == null || content.getMessage().isEmpty()) {
                target.onError(new FacebookException("Message must be specified at GameRequestContent"));
                return;
            }
            if (AccessToken.getCurrentAccessToken() == null) {
                target.onError(new FacebookException("Attempted to send a game request without a logged-in user"));
                return;
            }
            String requestId;
            synchronized (GameRequestDialog.class) {
                requestId = String.valueOf(2000000000000001L + requestCount++);
            }
            target.onSuccess(new Result(requestId, INVITABLE_FRIENDS));
        });
    }
}
