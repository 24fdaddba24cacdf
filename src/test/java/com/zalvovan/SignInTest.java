/*
 * Drives Google Sign-In and Sign in with Apple through their Unity bridges, and the GoogleSignIn
 * channel as the session calls it. Then it checks parameter checks, response code mapping, auto
 * sign-in with another stored account, and failing page links. setUp builds MainActivity against a
 * local server and clears Unity messages. It then uses reflection to reset two process singletons:
 * GoogleSignInImpl's lazy clientId and googleSignInAuth get this test's activity values, and
 * SiwaDataManager's static instance and preferences are nulled so they rebuild on this activity.
 * Google flows finish only when HostSupport.finishStartedActivities completes the started sign-in
 * activity. Apple flows load a page in a dialog's web view and finish when HostSupport.navigate
 * feeds in a result link.
 */
package com.zalvovan;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.googlesignin.GoogleSignInAuth;
import com.zalvovan.googlesignin.GoogleSignInImpl;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.signinwithapple.SiwaDataManager;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.NMGGoogleSignInUnity;
import com.zalvovan.unity.NMGSignInWithAppleUnity;
import com.zalvovan.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;
import kotlin.Pair;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in calls through the Unity bridges and the session's channel calls, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The result link the page ends on. appleAuthenticateTakesThePageResult reads back its user,
     * authorizationCode and identityToken from the bridge and from SiwaDataManager.
     */
    private static final String APPLE_LINK = "zalvovan://nmwebview/authenticate?resultCode=0&resultMessage=Success"
            + "&user=000123.standin.apple&authorizationCode=c1a2b3&identityToken=none.eyJzdWIiOiJ4In0.stand-in";

    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private Activity activity;
    private String clientId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        HostSupport.settle();
        UnityPlayer.clearMessages();
        // GoogleSignInImpl and SiwaDataManager are process singletons: give them this test's activity and storage.
        clientId = Utils.getMetaDataString(activity, "google.client.id");
        setLazy("clientId", clientId);
        setLazy("googleSignInAuth", new GoogleSignInAuth(activity, clientId));
        // Nulling both static fields makes SiwaDataManager.Companion.with build a new instance and
        // storage for this activity.
        for (String name : new String[] {"instance", "preferences"}) {
            Field field = SiwaDataManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The cancel flag is static on SignInHubActivity, so it is cleared here or it would cancel
        // sign-ins in later tests.
        SignInHubActivity.setUserCancels(false);
        setLazy("clientId", clientId);
        // Closes a web view an Apple test may have left open.
        com.zalvovan.uiview.WebView.close();
        HostSupport.settle();
        controller.pause().stop().destroy();
        server.stop();
    }

    // ---- calls ----

    @Test
    public void googleAuthenticateSignsInAndLogsTheVersionOnce() throws Exception {
        // Both sign-ins succeed, but only one version log (logId 6, kitName GoogleSignIn) reaches
        // the server.
        assertEquals(0, googleAuthenticate(1).getInt("code"));
        assertEquals(0, googleAuthenticate(2).getInt("code"));
        // authenticate stores no channel data
        assertNull(ChannelDataManager.getConnectedChannelID(activity, "GoogleSignIn"));
        assertEquals(1, logs(6, "GoogleSignIn"));
    }

    @Test
    public void googleAuthenticateUserCancel() throws Exception {
        SignInHubActivity.setUserCancels(true);
        JSONObject result = googleAuthenticate(3);
        // A cancel from the user comes back with its own code pair instead of a success.
        assertEquals(131073, result.getInt("code"));
        assertEquals(-1405104, result.getInt("detailCode"));
    }

    @Test
    public void googleAuthenticateWithoutClientIdFailsWithoutSignIn() throws Exception {
        // With a blank clientId the call fails its checks before anything starts: no sign-in
        // activity is started.
        setLazy("clientId", "");
        JSONObject result = googleAuthenticate(4);
        assertEquals(196610, result.getInt("code"));
        assertEquals(-1405002, result.getInt("detailCode"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void googleAuthenticateHandlerZeroSendsNothing() throws Exception {
        // Handler 0 still signs in, since there is a last signed-in account afterwards, but no
        // Unity message at all is sent.
        NMGGoogleSignInUnity.nmg_googleSignIn_authenticate(0);
        HostSupport.finishStartedActivities(activity);
        HostSupport.settle();
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertTrue(UnityPlayer.sentMessages().isEmpty());
    }

    @Test
    public void appleAuthenticateTakesThePageResult() throws Exception {
        // The user ID stays empty until a page result is taken.
        assertEquals("", NMGSignInWithAppleUnity.nmg_signinwithapple_getUserID());
        NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate(5);
        HostSupport.settle();
        // The page is shown in the newest dialog. Its web view must have loaded the server's
        // /siwa/bbm3 address.
        android.webkit.WebView webView = HostSupport.findWebView(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(server.baseUrl() + "/siwa/bbm3", shadowOf(webView).getLastLoadedUrl());
        HostSupport.navigate(APPLE_LINK);
        assertEquals(0, answer(5).getInt("code"));
        assertEquals("000123.standin.apple", NMGSignInWithAppleUnity.nmg_signinwithapple_getUserID());
        SiwaDataManager data = SiwaDataManager.Companion.with(activity);
        assertEquals("c1a2b3", data.getAuthCode());
        assertEquals("none.eyJzdWIiOiJ4In0.stand-in", data.getChannelToken());
        // The version log for SignInWithApple arrives after the answer, so the test polls until it
        // counts one.
        assertTrue(HostSupport.waitFor(() -> logs(6, "SignInWithApple") == 1));
    }

    @Test
    public void appleAuthenticateCanceledByClosing() throws Exception {
        // Calls the facade directly. The listener forwards code and detail as a Unity message so
        // the test has something to wait for.
        SignInWithApple.authenticate(result -> UnityPlayer.UnitySendMessage("test", "apple", result.getCode()
                + " " + result.getDetailCode()));
        HostSupport.settle();
        // Closing the view before any result link cancels the sign-in and keeps no user ID.
        com.zalvovan.unity.NMGWebViewUnity.nmg_webView_close();
        assertTrue(HostSupport.waitFor(() -> !UnityPlayer.sentMessages().isEmpty()));
        assertEquals("131073 -9001002", UnityPlayer.sentMessages().get(0)[2]);
        assertEquals("", SignInWithApple.getUserID());
    }

    @Test
    public void googleChannelSignInLinkAndSignOutAsTheSessionCallsThem() throws Exception {
        IChannel channel = ChannelManager.getInstance().getChannel("GoogleSignIn");
        String playerID = SessionImpl.getInstance().getPlayerID();
        List<Object> answers = new ArrayList<>();

        // The first signIn finds no players linked to the account, so the answer is "0 []". It
        // also stores the signed-in ID as the connected channel ID.
        channel.signIn((result, players) -> answers.add(result.getCode() + " " + players));
        HostSupport.finishStartedActivities(activity);
        assertTrue(HostSupport.waitFor(() -> answers.size() == 1));
        assertEquals("0 []", answers.get(0));
        assertEquals(SignInHubActivity.STAND_IN_ID, ChannelDataManager.getConnectedChannelID(activity, "GoogleSignIn"));

        // Links the channel to the current player. That is why the next signIn lists the playerID.
        channel.setChannel(playerID, "", SessionImpl.getInstance().getGameToken(),
                (result, players) -> answers.add(result.getCode() + " " + players));
        assertTrue(HostSupport.waitFor(() -> answers.size() == 2));
        assertEquals("0 []", answers.get(1));

        channel.signIn((result, players) -> answers.add(result.getCode() + " " + players));
        HostSupport.finishStartedActivities(activity);
        assertTrue(HostSupport.waitFor(() -> answers.size() == 3));
        assertEquals("0 [" + playerID + "]", answers.get(2));

        // autoSignIn answers with the channel name once the stored account signs in again.
        channel.autoSignIn((result, name) -> answers.add(result.getCode() + " " + name));
        HostSupport.finishStartedActivities(activity);
        assertTrue(HostSupport.waitFor(() -> answers.size() == 4));
        assertEquals("0 GoogleSignIn", answers.get(3));

        channel.signOut(result -> answers.add(result.getCode()));
        assertTrue(HostSupport.waitFor(() -> answers.size() == 5));
        assertEquals(0, answers.get(4));
        // After signOut, autoSignIn fails without any activity to finish, with detail -1401005.
        channel.autoSignIn((result, name) -> answers.add(result.getDetailCode()));
        assertTrue(HostSupport.waitFor(() -> answers.size() == 6));
        assertEquals(-1401005, answers.get(5));
    }

    // ---- rules ----

    @Test
    public void validateParamsReportsTheFirstFailure() throws Exception {
        List<Integer> details = new ArrayList<>();
        // With no activity, both calls fail with the same detail, so the clientId is never
        // checked.
        ActivityManager.getInstance().setActivity(null);
        try {
            setLazy("clientId", "");
            authenticateInto(details);
            setLazy("clientId", clientId);
            authenticateInto(details);
        } finally {
            // Puts the activity back even if a call throws, because later steps and tearDown need
            // it.
            ActivityManager.getInstance().setActivity(activity);
        }
        assertTrue(HostSupport.waitFor(() -> details.size() == 2));
        // Without an activity the clientId is not read, so no blank one is kept for later calls.
        assertEquals(List.of(-1405003, -1405003), details);
    }

    @Test
    public void validateResponseMapsTheAuthCodes() {
        GoogleSignInImpl impl = GoogleSignInImpl.INSTANCE;
        // The detail code is the first argument minus the pair's code: -1401000 - 101 = -1401101,
        // and -1405000 - 103 = -1405103. The second argument picks the domain and code: 0 gives
        // success, -1 gives GOOGLE_DOMAIN 65537, -2 gives NETMARBLES_DOMAIN 131073, and 10 gives
        // GOOGLE_DOMAIN 10.
        assertEquals("NETMARBLES_DOMAIN 0 0", text(impl.validateResponse$bbm3(-1401000, 0, new Pair<>(0, "Success."))));
        assertEquals("GOOGLE_DOMAIN 65537 -1401101", text(impl.validateResponse$bbm3(-1401000, -1, new Pair<>(101, "x"))));
        assertEquals("NETMARBLES_DOMAIN 131073 -1402104", text(impl.validateResponse$bbm3(-1402000, -2, new Pair<>(104, "x"))));
        assertEquals("GOOGLE_DOMAIN 10 -1405103", text(impl.validateResponse$bbm3(-1405000, 10, new Pair<>(103, "x"))));
    }

    @Test
    public void autoSignInWithAnotherConnectedAccountSignsOutAndKeepsTheStoredOne() throws Exception {
        // Signs in one account. The stored connected ID is then replaced with another one, so the
        // account and the stored ID disagree.
        googleAuthenticate(6);
        ChannelDataManager.setConnectedChannelID(activity, "GoogleSignIn", "someone-else");
        List<Result> results = new ArrayList<>();
        ChannelManager.getInstance().getChannel("GoogleSignIn").autoSignIn((result, name) -> results.add(result));
        HostSupport.finishStartedActivities(activity);
        assertTrue(HostSupport.waitFor(() -> !results.isEmpty()));
        // The mismatch fails the auto sign-in. The stored ID is left as it is, and the Google
        // account is signed out.
        assertEquals("NETMARBLES_DOMAIN 131074 -1401106", text(results.get(0)));
        assertEquals("someone-else", ChannelDataManager.getConnectedChannelID(activity, "GoogleSignIn"));
        HostSupport.settle();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void applePageLinksWithoutAUserOrWithAnErrorFail() throws Exception {
        String[][] cases = {
                {"zalvovan://nmwebview/authenticate?resultCode=0", "65537 -9001005"},
                {"zalvovan://nmwebview/authenticate?resultCode=1001&resultMessage=denied", "65537 1001"},
                {"zalvovan://nmwebview/authenticate?resultCode=x", "65537 -9001004"},
        };
        // Pre-incremented, so the cases use handlers 11, 12 and 13, each read only once.
        int handler = 10;
        for (String[] c : cases) {
            NMGSignInWithAppleUnity.nmg_signinwithapple_authenticate(++handler);
            HostSupport.settle();
            HostSupport.navigate(c[0]);
            JSONObject result = answer(handler);
            // The link is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], result.getInt("code") + " " + result.getInt("detailCode"));
        }
        assertEquals("", SignInWithApple.getUserID());
    }

    // ---- helpers ----

    /** Sets the value of one of GoogleSignInImpl's lazy properties. */
    private static void setLazy(String property, Object value) throws Exception {
        // Each lazy property keeps its delegate in a field named property + "$delegate". Writing
        // the delegate's _value makes later reads return the given value without running the
        // initializer.
        Field field = GoogleSignInImpl.class.getDeclaredField(property + "$delegate");
        field.setAccessible(true);
        Object lazy = field.get(null);
        Field lazyValue = lazy.getClass().getDeclaredField("_value");
        lazyValue.setAccessible(true);
        lazyValue.set(lazy, value);
    }

    private static void authenticateInto(List<Integer> details) {
        // Fully qualified because GoogleSignIn is imported from the Play services library.
        com.zalvovan.GoogleSignIn.INSTANCE.authenticate(result -> details.add(result.getDetailCode()));
    }

    private JSONObject googleAuthenticate(int handler) throws Exception {
        NMGGoogleSignInUnity.nmg_googleSignIn_authenticate(handler);
        // Settles first so that the sign-in activity has been started before
        // finishStartedActivities completes it.
        HostSupport.settle();
        HostSupport.finishStartedActivities(activity);
        return answer(handler);
    }

    /** The result Unity got for handler. */
    private static JSONObject answer(int handler) throws Exception {
        // Waits until the handler has a message, then returns only its "result" object.
        assertTrue("answer " + handler, HostSupport.waitFor(() -> find(handler) != null));
        return find(handler).getJSONObject("result");
    }

    private static JSONObject find(int handler) {
        List<JSONObject> found = HostSupport.messages(handler);
        return found.isEmpty() ? null : found.get(0);
    }

    private int logs(int logId, String kitName) {
        int count = 0;
        for (JSONObject log : server.platformLogs()) {
            JSONObject data = log.optJSONObject("data");
            // Counts logs that match both the logId and the kitName in their data. Logs without
            // data are skipped.
            if (log.optInt("logId") == logId && data != null && kitName.equals(data.optString("kitName"))) count++;
        }
        return count;
    }

    private static String text(Result result) {
        return result.getDomain() + " " + result.getCode() + " " + result.getDetailCode();
    }
}
