// Stand-in for the Facebook SDK (a sign-in service): com.facebook.FacebookCallback, the answer of a login or dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
