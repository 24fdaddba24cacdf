// Stand-in for Google Play services (a sign-in service): the activity the sign-in intent starts. It stands for the
// account picker: it signs in as the device's one Google account (STAND_IN_ID) and finishes with RESULT_OK and the
// account, or, after setUserCancels(true), as if the user backed out (RESULT_CANCELED, status 12501). Without a
// requested client ID it answers status 10 (DEVELOPER_ERROR).
// The ID token is JWT-shaped: base64url({"alg":"none"}) . base64url({"iss","aud":clientId,"sub":id}) . "stand-in";
// the server stand-in reads "sub" and "aud" from it.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.nio.charset.StandardCharsets;

public class SignInHubActivity extends Activity {
    public static final String STAND_IN_ID = "110000000000000000001";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private static volatile boolean userCancels;

    /** Whether the next sign-ins are cancelled by the user (false at first). */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Intent result = new Intent();
        if (userCancels) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_STATUS, 12501));
        } else if (clientId == null || clientId.isEmpty()) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_STATUS, 10));
        } else {
            String idToken = encode("{\"alg\":\"none\"}") + "."
                    + encode("{\"iss\":\"accounts.google.com\",\"aud\":\"" + clientId + "\",\"sub\":\"" + STAND_IN_ID + "\"}")
                    + ".stand-in";
            getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                    .putString("id", STAND_IN_ID).putString("idToken", idToken).apply();
            setResult(RESULT_OK, result.putExtra(EXTRA_STATUS, 0).putExtra(EXTRA_ID, STAND_IN_ID)
                    .putExtra(EXTRA_ID_TOKEN, idToken));
        }
        finish();
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
