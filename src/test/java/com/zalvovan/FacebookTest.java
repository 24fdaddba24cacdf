/*
 * Runs the Facebook bridge methods the way Unity calls them, through HostSupport.call with a
 * method name and word arguments, against a StandInServer on the default port, and checks the JSON
 * answers that UnityPlayer records. Each test gets a cleared access token, a fresh activity set up
 * by Robolectric, a settled session and an empty message list, in that order, and tearDown takes
 * the activity down before stopping the server. The answer helper ties a call to its reply by
 * handler number, the way Unity dispatches on handlerNum.
 */
package com.zalvovan;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The NMGFacebookUnity methods as Unity calls them, then the kit's rules. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The player id the server links to Facebook id 10000000000002. The friends, inviters and
     * profiles tests all expect this mapping.
     */
    private static final String FRIEND_PLAYER = "FB0000000000000000000002";

    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The current token is process-wide SDK state, so it is cleared before the activity is
        // built; otherwise one test's login would carry into the next.
        AccessToken.setCurrentAccessToken(null);
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HostSupport.settle();
        // Messages sent while the session started are dropped, so answer() and the handler-zero
        // test see only replies to the test's own calls.
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        // The controller is null when setUp failed before the activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs one calls-file line and returns the answer to its handler number (the line's last word). */
    private static JSONObject answer(String line) throws Exception {
        // split keeps a quoted phrase as one word, so "inviteFriends \"Come and play\" Security 3"
        // gives head inviteFriends, words [Come and play, Security, 3] and handler "3".
        List<String> words = HostSupport.split(line);
        String head = words.remove(0);
        String handler = words.get(words.size() - 1);
        // The handler number stays in words because the bridge methods take it as their last
        // argument.
        HostSupport.call(head, words);
        JSONObject[] found = new JSONObject[1];
        // Fails with the calls-file line as the message when waitFor gives up before a matching
        // reply arrives.
        assertTrue(line, HostSupport.waitFor(() -> {
            for (String[] message : UnityPlayer.sentMessages()) {
                JSONObject json = parse(message[2]);
                // The third field of a recorded message is the JSON text. handlerNum is compared
                // as text because the handler comes from a word of the line.
                if (String.valueOf(json.optInt("handlerNum")).equals(handler)) {
                    found[0] = json;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Text that does not parse becomes an empty object, so optInt reads 0 and it matches
            // no nonzero handler.
            return new JSONObject();
        }
    }

    private static int code(JSONObject answer) {
        // -1 when the result has no code, so a missing code never passes as success (0).
        return answer.optJSONObject("result").optInt("code", -1);
    }

    @Test
    public void requestMyProfile() throws Exception {
        JSONObject answer = answer("NMGFacebookUnity.nmg_facebook_requestMyProfile 1");
        assertEquals(0, code(answer));
        JSONObject profile = answer.getJSONObject("facebookProfile");
        assertEquals("10000000000001", profile.getString("facebookId"));
        assertEquals("Stand-in User", profile.getString("name"));
        // Both asserts are needed: the equality alone would pass if the session's player id and
        // the profile's were both empty.
        assertEquals(SessionImpl.getInstance().getPlayerID(), profile.getString("playerId"));
        assertFalse(profile.getString("playerId").isEmpty());
    }

    @Test
    public void requestFriendsMapsFacebookIDsToPlayers() throws Exception {
        JSONArray friends = answer("NMGFacebookUnity.nmg_facebook_requestFriends 2").getJSONArray("facebookProfileList");
        assertEquals(2, friends.length());
        assertEquals("10000000000002", friends.getJSONObject(0).getString("facebookId"));
        assertEquals(FRIEND_PLAYER, friends.getJSONObject(0).getString("playerId"));
        assertEquals("Joon Stand-in", friends.getJSONObject(1).getString("name"));
    }

    @Test
    public void inviteFriends() throws Exception {
        JSONObject answer = answer("NMGFacebookUnity.nmg_facebook_inviteFriends \"Come and play\" Security 3");
        assertEquals(0, code(answer));
        assertEquals(2, answer.getJSONArray("facebookIdList").length());
    }

    @Test
    public void inviteFriendsWithoutMessageFailsWithNoList() throws Exception {
        JSONObject answer = answer("NMGFacebookUnity.nmg_facebook_inviteFriends \"\" Security 4");
        assertEquals(65537, code(answer));
        assertEquals("FACEBOOK_DOMAIN", answer.getJSONObject("result").getString("domain"));
        // isNull holds for a key set to JSON null, which is how NMGMessage writes a null list, so
        // this checks null rather than an empty array.
        assertTrue(answer.isNull("facebookIdList"));
    }

    @Test
    public void requestInviters() throws Exception {
        JSONArray inviters = answer("NMGFacebookUnity.nmg_facebook_requestInviters 5").getJSONArray("facebookProfileList");
        assertEquals(2, inviters.length());
        assertEquals(FRIEND_PLAYER, inviters.getJSONObject(0).getString("playerId"));
        assertEquals("Mina Stand-in", inviters.getJSONObject(0).getString("name"));
    }

    @Test
    public void deleteInviters() throws Exception {
        // The inviter list is passed as JSON array text. Deleting FRIEND_PLAYER takes the inviters
        // from two to one, leaving 10000000000003.
        assertEquals(0, code(answer("NMGFacebookUnity.nmg_facebook_deleteInviters [\"" + FRIEND_PLAYER + "\"] 6")));
        JSONArray left = answer("NMGFacebookUnity.nmg_facebook_requestInviters 7").getJSONArray("facebookProfileList");
        assertEquals(1, left.length());
        assertEquals("10000000000003", left.getJSONObject(0).getString("facebookId"));
    }

    @Test
    public void deleteInvitersWithoutListIsInvalid() throws Exception {
        assertEquals(196610, code(answer("NMGFacebookUnity.nmg_facebook_deleteInviters \"\" 8")));
    }

    @Test
    public void postPhoto() throws Exception {
        File file = File.createTempFile("facebook", ".png");
        file.deleteOnExit();
        // A real 8×8 PNG gives the bridge a readable image file.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0, code(answer("NMGFacebookUnity.nmg_facebook_postPhoto Record " + file.getPath() + " 9")));
        // The token must hold publish_actions after the post, so posting a photo asks for that
        // permission.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
    }

    @Test
    public void postPhotoOfMissingFileIsInvalid() throws Exception {
        assertEquals(196610, code(answer("NMGFacebookUnity.nmg_facebook_postPhoto Record /no/such/photo.png 10")));
    }

    @Test
    public void postStatusUpdateWithMessage() throws Exception {
        assertEquals(0, code(answer("NMGFacebookUnity.nmg_facebook_postStatusUpdateWithMessage Cleared Security"
                + " http://127.0.0.1/icon.png http://127.0.0.1/game Caption Description 11")));
    }

    @Test
    public void postStatusUpdateWithExtraJson() throws Exception {
        // The extra JSON is the last argument before the handler number.
        assertEquals(0, code(answer("NMGFacebookUnity.nmg_facebook_postStatusUpdate Security \"\" \"\" Caption"
                + " Description {\"message\":\"Cleared\",\"tags\":[\"bbm3\"]} 12")));
    }

    @Test
    public void postStatusUpdateWithoutExtraJson() throws Exception {
        assertEquals(0, code(answer("NMGFacebookUnity.nmg_facebook_postStatusUpdate Security \"\""
                + " http://127.0.0.1/game \"\" \"\" \"\" 13")));
    }

    @Test
    public void emptyPostIsAGraphError() throws Exception {
        // Six empty arguments. The expected answer is code 65537 with detailCode 100.
        JSONObject result = answer("NMGFacebookUnity.nmg_facebook_postStatusUpdate \"\" \"\" \"\" \"\" \"\" \"\" 14")
                .getJSONObject("result");
        assertEquals(65537, result.getInt("code"));
        assertEquals(100, result.getInt("detailCode"));
        // The platform log arrives after the answer, so it is polled for an entry whose
        // data.errorCode names the graph response error.
        assertTrue(HostSupport.waitFor(() -> server.platformLogs().stream().anyMatch(log ->
                "FACEBOOK_GRAPH_RESPONSE_ERROR".equals(log.optJSONObject("data").optString("errorCode")))));
    }

    @Test
    public void addPermissions() throws Exception {
        // addPermissions has no handler number, so settle is used in place of answer(). Afterwards
        // email is expected to be granted and user_birthday not.
        HostSupport.call("NMGFacebookUnity.nmg_facebook_addPermissions",
                List.of("[\"email\",\"user_birthday\"]"));
        HostSupport.settle();
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("email"));
        assertFalse(AccessToken.getCurrentAccessToken().getPermissions().contains("user_birthday"));
    }

    @Test
    public void requestProfilesLeavesUnknownIDsOut() throws Exception {
        JSONObject profiles = answer("NMGFacebookUnity.nmg_facebook_requestProfiles"
                + " [\"10000000000002\",\"10000000000009\"] 15").getJSONObject("profiles");
        // The unknown id 10000000000009 is left out, so the object has one key, and it maps to
        // FRIEND_PLAYER.
        assertEquals(1, profiles.length());
        assertEquals(FRIEND_PLAYER, profiles.getString("10000000000002"));
    }

    @Test
    public void sdkSwitches() throws Exception {
        // Both switches are set before initialize; afterwards auto-init is expected to be on and
        // the SDK fully initialized.
        HostSupport.call("NMGFacebookUnity.nmg_facebook_setAutoLogAppEventsEnabled", List.of("false"));
        HostSupport.call("NMGFacebookUnity.nmg_facebook_setAdvertiserIDCollectionEnabled", List.of("false"));
        HostSupport.call("NMGFacebookUnity.nmg_facebook_initialize", List.of());
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
        assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
        assertTrue(FacebookSdk.getAutoInitEnabled());
        assertTrue(FacebookSdk.isFullyInitialized());
    }

    @Test
    public void handlerZeroRunsTheCallButSendsNothing() throws Exception {
        // Handler 0 still runs the call, which the token set afterwards shows, but no reply is
        // sent, so answer() would wait in vain.
        HostSupport.call("NMGFacebookUnity.nmg_facebook_requestMyProfile", List.of("0"));
        HostSupport.settle();
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertTrue(UnityPlayer.sentMessages().isEmpty());
    }

    @Test
    public void serverFailureAnswersNullListsAndEmptyProfiles() throws Exception {
        server.stop();
        JSONObject inviters = answer("NMGFacebookUnity.nmg_facebook_requestInviters 16");
        assertTrue(code(inviters) != 0);
        // On failure the list stays JSON null, while the profiles answer is an empty object.
        assertTrue(inviters.isNull("facebookProfileList"));
        JSONObject profiles = answer("NMGFacebookUnity.nmg_facebook_requestProfiles [\"10000000000002\"] 17");
        assertTrue(code(profiles) != 0);
        assertEquals(0, profiles.getJSONObject("profiles").length());
        // Restarted so tearDown's stop finds a running server.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }
}
