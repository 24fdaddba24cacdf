/*
 * Drives the forum bridge NMGForumUnity against a local server while MainActivity runs, checking
 * the JSON answer Unity gets for each handler number, and then checks the rules underneath:
 * parameter JSON round trips, the session cookie and transport failures. setUp starts the server,
 * sets the cafe id, turns orientation use back on in the ForumWebView singleton, builds the
 * activity and clears Unity messages. Each test calls the bridge with a fresh handler number and
 * reads that handler's first message through answer. Calls with handler 0 still do their work but
 * send nothing, which is why most tests end by checking that messages(0) is empty. tearDown closes
 * any open view before it destroys the activity and stops the server.
 */
package com.zalvovan;

import android.content.pm.ActivityInfo;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.uiview.WebView;
import com.zalvovan.unity.NMGForumUnity;
import com.zalvovan.unity.NMGWebViewUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;
import standin.server.StandInServer;
import standin.server.WebViewService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The forum calls through NMGForumUnity with MainActivity started, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * INVALID and HTTP are result codes the bridge answers with. INVALID is what the assertions
     * expect for unreadable or empty parameters. HTTP comes with the server's status in
     * detailCode, which detail reads. OPENED, CLOSED and FAILED are uiviewState values sent by the
     * forum view.
     */
    private static final int INVALID = 196610, HTTP = 65538, OPENED = 0, CLOSED = 1, FAILED = 2;

    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity is built, so it is already listening when
        // MainActivity's setup runs.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // officialCafeIdComesFromTheForumServer expects this id back. Tests set it to "" to make
        // the cafe call and the view open fail.
        WebViewService.setCafeId("1001");
        // withoutOrientationTheForumViewKeepsTheScreenOrientation turns orientation use off in the
        // shared ForumWebView instance, so each test starts with it on again.
        ForumWebView.getInstance().setUseOrientation(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the work posted during startup finish. Clearing afterwards keeps startup messages
        // out of the per-handler lookups.
        HostSupport.settle();
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        // Closes any forum view a test left open. A view that stays open makes the next show fail,
        // as forumViewsOpenCloseAndFail shows for a second show.
        WebView.close();
        HostSupport.settle();
        controller.pause().stop().destroy();
        server.stop();
    }

    // ---- calls ----

    @Test
    public void gamePlayerIsCreatedUpdatedAndRequested() throws Exception {
        // No player exists yet, so the request comes back as HTTP with status 404.
        assertEquals(404, detail(answer(1, () -> NMGForumUnity.nmg_forum_requestGamePlayer(1))));
        assertEquals(0, code(answer(2, () -> NMGForumUnity.nmg_forum_createGamePlayer("{\"nickname\":\"Hero\"}", 2))));
        // A second create of the same player is refused with 409.
        assertEquals(409, detail(answer(3, () -> NMGForumUnity.nmg_forum_createGamePlayer("{\"nickname\":\"Hero\"}", 3))));
        // Unreadable JSON is answered with INVALID.
        assertEquals(INVALID, code(answer(4, () -> NMGForumUnity.nmg_forum_createGamePlayer("not json", 4))));
        assertEquals(0, code(answer(5, () -> NMGForumUnity.nmg_forum_updateGamePlayer("{\"nickname\":\"Hero2\"}", 5))));
        // Handler 0 sends no answer, but the update still runs: the request on handler 7 reads
        // back Hero3 and p.png.
        NMGForumUnity.nmg_forum_updateGamePlayer("{\"nickname\":\"Hero3\",\"profileImageUrl\":\"p.png\"}", 0);
        // There is no message to wait for, so settle lets the call finish before the next step.
        HostSupport.settle();
        // An empty object has no field to update and gets INVALID.
        assertEquals(INVALID, code(answer(6, () -> NMGForumUnity.nmg_forum_updateGamePlayer("{}", 6))));
        JSONObject player = answer(7, () -> NMGForumUnity.nmg_forum_requestGamePlayer(7));
        assertEquals("Hero3", player.getJSONObject("player").getString("nickname"));
        assertEquals("p.png", player.getJSONObject("player").getString("profileImageUrl"));
        // Handler 0 on a request also sends nothing, which the check on messages(0) confirms.
        NMGForumUnity.nmg_forum_requestGamePlayer(0);
        HostSupport.settle();
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void gameCharacterIsCreatedUpdatedRequestedAndDeleted() throws Exception {
        // The character does not exist yet, so the request gives 404.
        assertEquals(404, detail(answer(1, () -> NMGForumUnity.nmg_forum_requestGameCharacter("c1", 1))));
        assertEquals(0, code(answer(2, () -> NMGForumUnity.nmg_forum_createGameCharacter(character("c1", "", 10), 2))));
        // c2 is made at level 3 through handler 0. The update at level 4 further down is then
        // checked through handler 7.
        NMGForumUnity.nmg_forum_createGameCharacter(character("c2", "", 3), 0);
        HostSupport.settle();
        assertEquals(INVALID, code(answer(3, () -> NMGForumUnity.nmg_forum_createGameCharacter("{", 3))));
        assertEquals(0, code(answer(4, () -> NMGForumUnity.nmg_forum_updateGameCharacter(character("c1", "", 11), 4))));
        NMGForumUnity.nmg_forum_updateGameCharacter(character("c2", "", 4), 0);
        HostSupport.settle();
        // Updating a character that was never created (c9) gives 404 rather than creating it.
        assertEquals(404, detail(answer(5, () -> NMGForumUnity.nmg_forum_updateGameCharacter(character("c9", "", 1), 5))));
        JSONObject c1 = answer(6, () -> NMGForumUnity.nmg_forum_requestGameCharacter("c1", 6)).getJSONObject("character");
        assertEquals(11, c1.getInt("level"));
        assertEquals(4, answer(7, () -> NMGForumUnity.nmg_forum_requestGameCharacter("c2", 7)).getJSONObject("character").getInt("level"));
        NMGForumUnity.nmg_forum_requestGameCharacter("c1", 0);
        HostSupport.settle();
        assertEquals(0, code(answer(8, () -> NMGForumUnity.nmg_forum_deleteGameCharacter("c1", 8))));
        // c2 is deleted with no answer. Deleting it again on handler 9 then gives 404, which
        // proves the silent delete ran.
        NMGForumUnity.nmg_forum_deleteGameCharacter("c2", 0);
        HostSupport.settle();
        assertEquals(404, detail(answer(9, () -> NMGForumUnity.nmg_forum_deleteGameCharacter("c2", 9))));
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void guildIsCreatedCheckedUpdatedAndClosed() throws Exception {
        // Creates m1 and m2 first, because a guild needs an existing master character: the guild
        // with master "nobody" gets 404.
        NMGForumUnity.nmg_forum_createGameCharacter(character("m1", "", 1), 0);
        HostSupport.settle();
        NMGForumUnity.nmg_forum_createGameCharacter(character("m2", "", 1), 0);
        HostSupport.settle();
        assertEquals(0, code(answer(1, () -> NMGForumUnity.nmg_forum_createGuild(guild("g1", "m1"), 1))));
        NMGForumUnity.nmg_forum_createGuild(guild("g2", "m2"), 0);
        HostSupport.settle();
        // The guild id g1 is taken, so this create gets 409.
        assertEquals(409, detail(answer(2, () -> NMGForumUnity.nmg_forum_createGuild(guild("g1", "m1"), 2))));
        assertEquals(404, detail(answer(3, () -> NMGForumUnity.nmg_forum_createGuild(guild("g3", "nobody"), 3))));
        assertTrue(answer(4, () -> NMGForumUnity.nmg_forum_checkGuildExistence("g2", 4)).getBoolean("isGuild"));
        // An unknown guild is not an error. The answer has code 0 and isGuild false.
        JSONObject unknown = answer(5, () -> NMGForumUnity.nmg_forum_checkGuildExistence("g9", 5));
        assertEquals(0, code(unknown));
        assertFalse(unknown.getBoolean("isGuild"));
        NMGForumUnity.nmg_forum_checkGuildExistence("g1", 0);
        HostSupport.settle();
        // An empty guild id is refused with INVALID.
        assertEquals(INVALID, code(answer(6, () -> NMGForumUnity.nmg_forum_checkGuildExistence("", 6))));
        assertEquals(0, code(answer(7, () -> NMGForumUnity.nmg_forum_updateGuild("{\"guildId\":\"g1\",\"guildName\":\"Lions\"}", 7))));
        NMGForumUnity.nmg_forum_updateGuild("{\"guildId\":\"g2\",\"guildName\":\"Tigers\"}", 0);
        HostSupport.settle();
        assertEquals(404, detail(answer(8, () -> NMGForumUnity.nmg_forum_updateGuild("{\"guildId\":\"g9\"}", 8))));
        // Only the guild's master may close it: m2 closing g1, whose master is m1, gets 403.
        assertEquals(403, detail(answer(9, () -> NMGForumUnity.nmg_forum_closeGuild("g1", "m2", 9))));
        assertEquals(0, code(answer(10, () -> NMGForumUnity.nmg_forum_closeGuild("g1", "m1", 10))));
        NMGForumUnity.nmg_forum_closeGuild("g2", "m2", 0);
        HostSupport.settle();
        // g2 was closed through handler 0, and the existence check confirms it is gone.
        assertFalse(answer(11, () -> NMGForumUnity.nmg_forum_checkGuildExistence("g2", 11)).getBoolean("isGuild"));
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void membersJoinWriteArticlesSeeNewsAndWithdraw() throws Exception {
        NMGForumUnity.nmg_forum_createGameCharacter(character("m1", "", 1), 0);
        HostSupport.settle();
        NMGForumUnity.nmg_forum_createGuild(guild("g1", "m1"), 0);
        HostSupport.settle();
        // m2 joins g1 on handler 1. m3 then joins through handler 0, and m4 fails with 404 because
        // guild g9 does not exist.
        assertEquals(0, code(answer(1, () -> NMGForumUnity.nmg_forum_createGuildMember(character("m2", "g1", 5), 2, 1))));
        NMGForumUnity.nmg_forum_createGuildMember(character("m3", "g1", 5), 3, 0);
        HostSupport.settle();
        assertEquals(404, detail(answer(2, () -> NMGForumUnity.nmg_forum_createGuildMember(character("m4", "g9", 5), 1, 2))));
        // The first article in g1 comes back with articleId 1 and bbsId 100 from this server.
        JSONObject article = answer(3, () -> NMGForumUnity.nmg_forum_createGuildArticle("g1", article("m1"), 3));
        assertEquals(0, code(article));
        assertEquals(1L, article.getLong("articleId"));
        assertEquals(100L, article.getLong("bbsId"));
        // This second article, written through handler 0, is why the news count for m2 is 2.
        NMGForumUnity.nmg_forum_createGuildArticle("g1", article("m1"), 0);
        HostSupport.settle();
        assertEquals(INVALID, code(answer(4, () -> NMGForumUnity.nmg_forum_createGuildArticle("g1", "bad", 4))));
        // Character x is not a member of g1, so writing there gives 403.
        assertEquals(403, detail(answer(5, () -> NMGForumUnity.nmg_forum_createGuildArticle("g1", article("x"), 5))));
        // m2 sees both articles as news. m1 wrote them and gets isNews false. With 0 as the first
        // argument the count is 0.
        JSONObject news = answer(6, () -> NMGForumUnity.nmg_forum_isNews(1, "m2", 6));
        assertEquals(2, news.getInt("count"));
        assertTrue(news.getBoolean("isNews"));
        assertFalse(answer(7, () -> NMGForumUnity.nmg_forum_isNews(1, "m1", 7)).getBoolean("isNews"));
        assertEquals(0, answer(8, () -> NMGForumUnity.nmg_forum_isNews(0, "m2", 8)).getInt("count"));
        NMGForumUnity.nmg_forum_isNews(1, "m2", 0);
        HostSupport.settle();
        // News for a character with no record answers 404.
        assertEquals(404, detail(answer(9, () -> NMGForumUnity.nmg_forum_isNews(1, "nobody", 9))));
        assertEquals(0, code(answer(10, () -> NMGForumUnity.nmg_forum_withdrawGuildMember("g1", "m2", 2, 10))));
        NMGForumUnity.nmg_forum_withdrawGuildMember("g1", "m3", 1, 0);
        HostSupport.settle();
        // m2 already withdrew on handler 10, so withdrawing again gives 404.
        assertEquals(404, detail(answer(11, () -> NMGForumUnity.nmg_forum_withdrawGuildMember("g1", "m2", 1, 11))));
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void officialCafeIdComesFromTheForumServer() throws Exception {
        JSONObject cafe = answer(1, () -> NMGForumUnity.nmg_forum_officialCafeId(1));
        assertEquals(0, code(cafe));
        assertEquals("1001", cafe.getString("cafeId"));
        NMGForumUnity.nmg_forum_officialCafeId(0);
        // With no cafe id the call still answers, but with code HTTP and an empty cafeId.
        WebViewService.setCafeId("");
        JSONObject none = answer(2, () -> NMGForumUnity.nmg_forum_officialCafeId(2));
        assertEquals(HTTP, code(none));
        assertEquals("", none.getString("cafeId"));
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void forumViewsOpenCloseAndFail() throws Exception {
        // Opening the view sends OPENED as the handler's first message. Closing it sends CLOSED as
        // the second message on the same handler.
        NMGForumUnity.nmg_forum_showForumWebView(1);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(1).isEmpty()));
        assertEquals(OPENED, HostSupport.messages(1).get(0).getInt("uiviewState"));
        NMGWebViewUnity.nmg_webView_close();
        HostSupport.settle();
        assertEquals(CLOSED, HostSupport.messages(1).get(1).getInt("uiviewState"));
        // The close log reaches the server apart from the Unity message, so the test waits for it.
        // Its remainTime must be above zero.
        assertTrue(HostSupport.waitFor(() -> closeLog() != null));
        JSONObject log = closeLog();
        assertTrue(log.toString(), log.getJSONObject("data").getLong("remainTime") > 0); // how long it was open

        NMGForumUnity.nmg_forum_showForumWebViewWithGuildId("g1", 2);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(2).isEmpty()));
        assertEquals(OPENED, HostSupport.messages(2).get(0).getInt("uiviewState"));
        // A second show while the guild view is open gets FAILED on its own handler. Handler 2's
        // view stays open: the close below sends CLOSED to handler 2.
        NMGForumUnity.nmg_forum_showForumWebView(3);      // another forum view is open
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(3).isEmpty()));
        assertEquals(FAILED, HostSupport.messages(3).get(0).getInt("uiviewState"));
        NMGWebViewUnity.nmg_webView_close();
        HostSupport.settle();
        assertEquals(CLOSED, HostSupport.messages(2).get(1).getInt("uiviewState"));

        // Without a cafe id a new view fails to open. A failing show with handler 0 still sends
        // nothing.
        WebViewService.setCafeId("");
        NMGForumUnity.nmg_forum_showForumWebView(4);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(4).isEmpty()));
        assertEquals(FAILED, HostSupport.messages(4).get(0).getInt("uiviewState"));
        NMGForumUnity.nmg_forum_showForumWebViewWithGuildId("g1", 0);
        HostSupport.settle();
        assertTrue(HostSupport.messages(0).isEmpty());
    }

    @Test
    public void setViewConfigurationAppliesToTheNextForumView() throws Exception {
        // The defaults rotate, with useRotation true. Turning rotation off makes the next view
        // lock the activity's orientation.
        JSONObject defaults = new JSONObject(NMGForumUnity.nmg_forum_getDefaultValue());
        assertTrue(defaults.getBoolean("useRotation"));
        assertEquals(0, defaults.getInt("useImmersiveSticky"));
        NMGForumUnity.nmg_forum_setViewConfiguration(defaults.put("useRotation", false).toString());
        MainActivity activity = controller.get();
        NMGForumUnity.nmg_forum_showForumWebView(1);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(1).isEmpty()));
        assertEquals(OPENED, HostSupport.messages(1).get(0).getInt("uiviewState"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        NMGWebViewUnity.nmg_webView_close();
        HostSupport.settle();
        // Unreadable JSON installs the bridge's fallbacks, which rotate.
        NMGForumUnity.nmg_forum_setViewConfiguration("not json");
        NMGForumUnity.nmg_forum_showForumWebView(2);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(2).isEmpty()));
        // The fallback configuration rotates, so the orientation stays unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void withoutOrientationTheForumViewKeepsTheScreenOrientation() throws Exception {
        // Even with orientation use off, the open view locks the orientation, and closing the view
        // returns it to unspecified.
        NMGForumUnity.nmg_forum_setUseOrientation(false);
        MainActivity activity = controller.get();
        NMGForumUnity.nmg_forum_showForumWebView(1);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(1).isEmpty()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        NMGWebViewUnity.nmg_webView_close();
        HostSupport.settle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Puts the singleton back to on and checks that the getter reflects the setter.
        NMGForumUnity.nmg_forum_setUseOrientation(true);
        assertTrue(ForumWebView.getInstance().isUseOrientation());
    }

    // ---- rules ----

    @Test
    public void parametersRoundTripThroughJSON() throws Exception {
        // Each parameter class, built from its JSON, writes the same string back. Because the
        // strings are compared, the key order must match too.
        JSONObject c = new JSONObject(character("c1", "g1", 7));
        assertEquals(c.toString(), new ForumCharacterParameter(c).toJSONObject().toString());
        JSONObject g = new JSONObject(guild("g1", "m1"));
        assertEquals(g.toString(), new ForumGuildParameter(g).toJSONObject().toString());
        JSONObject a = new JSONObject(article("m1"));
        assertEquals(a.toString(), new ForumArticleParameter(a).toJSONObject().toString());
        JSONObject p = new JSONObject("{\"nickname\":\"n\",\"profileImageUrl\":\"u\"}");
        assertEquals(p.toString(), new ForumPlayerParameter(p).toJSONObject().toString());
        // A null source gives an empty characterId instead of throwing.
        assertEquals("", new ForumCharacterParameter(null).toJSONObject().getString("characterId"));
        // The builder's defaults are useImmersiveSticky 0 and sharing on in the controller bar.
        JSONObject d = new ForumViewConfiguration.Builder().build().toJSONObject();
        assertEquals(0, d.getInt("useImmersiveSticky"));
        assertTrue(d.getJSONObject("controllerBarConfiguration").getBoolean("useShare"));
    }

    @Test
    public void requestsCarryTheSessionCookie() {
        String cookie = ForumGuild.cookie();
        // The cookie is a fixed sequence of name=value pairs, each ending in "; ", in exactly this
        // order.
        assertTrue(cookie, cookie.matches("NMGameCode=bbm3; NMLanguage=\\S+; NMPlayerID=\\w+; NMGameToken=\\w+; callType=0; "));
        // require takes name/value pairs and returns a message for the first empty value. Null
        // counts as empty. When every value is present it returns null.
        assertEquals("guildId is empty", ForumGuild.require("guildId", "", "characterId", "c"));
        assertEquals("characterId is empty", ForumGuild.require("guildId", "g", "characterId", null));
        assertEquals(null, ForumGuild.require("guildId", "g"));
    }

    @Test
    public void transportFailuresKeepTheirCodeAndGiveEmptyValues() throws Exception {
        // With the server stopped the request fails in transport. The listener still gets a code
        // (65537) and a non-null player, not null.
        server.stop();
        List<Object[]> got = new ArrayList<>();
        ForumGuild.requestGamePlayer((result, player) -> got.add(new Object[] {result, player}));
        assertTrue(HostSupport.waitFor(() -> !got.isEmpty()));
        assertEquals(65537, ((Result) got.get(0)[0]).getCode());
        assertNotNull(got.get(0)[1]);
        ForumGuild.createGamePlayer(null, null);     // a null listener and parameter are allowed
        // Starts the server again so that it is running for tearDown.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    // ---- helpers ----

    /** The forum view's close log (600/7), or null. */
    private JSONObject closeLog() {
        // Returns the first platform log with logId 600 and detailId 7, or null. Callers poll it
        // with waitFor because the log arrives later.
        for (JSONObject log : server.platformLogs()) {
            if (log.optInt("logId") == 600 && log.optInt("detailId") == 7) return log;
        }
        return null;
    }

    /**
     * Builds JSON by concatenation with no escaping, so ids must not contain quotes. An empty
     * guildId gives a character with no guild.
     */
    private static String character(String id, String guildId, int level) {
        return "{\"characterId\":\"" + id + "\",\"nickname\":\"N" + id + "\",\"guildId\":\"" + guildId + "\",\"level\":" + level + "}";
    }

    /**
     * Every guild is built with introduction "hi" and a member count of 1. Its master must be a
     * created character, or the create gets 404.
     */
    private static String guild(String id, String master) {
        return "{\"guildId\":\"" + id + "\",\"guildName\":\"G" + id + "\",\"introduction\":\"hi\",\"masterCharacterId\":\""
                + master + "\",\"guildMemberCount\":1}";
    }

    /**
     * The characterId must belong to a guild member, or createGuildArticle answers 403.
     */
    private static String article(String characterId) {
        return "{\"characterId\":\"" + characterId + "\",\"title\":\"Hello\",\"content\":\"Welcome\"}";
    }

    /** Runs the call, then waits for the first answer of handlerNum h. */
    private static JSONObject answer(int h, Runnable call) throws Exception {
        // The call runs first and the wait comes after. Only the handler's first message is
        // returned, so each answer call in a test uses a new handler number.
        call.run();
        assertTrue("no answer for " + h, HostSupport.waitFor(() -> !HostSupport.messages(h).isEmpty()));
        return HostSupport.messages(h).get(0);
    }

    /**
     * The result code sits under "result" in every bridge message.
     */
    private static int code(JSONObject message) throws Exception {
        return message.getJSONObject("result").getInt("code");
    }

    private static int detail(JSONObject message) throws Exception {
        // Status details only exist on HTTP answers, so detail fails the test if the code is
        // anything else.
        assertEquals(HTTP, code(message));
        return message.getJSONObject("result").getInt("detailCode");
    }

}
