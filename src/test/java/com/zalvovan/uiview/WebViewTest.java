/*
 * Drives the web view through the NMGWebViewUnity bridge against a started MainActivity under
 * Robolectric, then checks config, result-code, deep-link and preference rules directly. Each
 * bridge call carries a handler number, and its answers are read back from HostSupport.messages as
 * JSON carrying webViewState and resultCode. setUp starts a local HTTP server and seeds its notice
 * count and cafe id before the activity is built; tests change those values later to reach failure
 * paths. tearDown closes any open web view before tearing down the activity and stopping the
 * server, so one test's dialog never stays open into the next.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.internal.WebViewDialog;
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil;
import com.zalvovan.uiview.internal.util.WebViewPreference;
import com.zalvovan.unity.NMGWebViewUnity;
import com.zalvovan.webview.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;
import standin.server.StandInServer;
import standin.server.WebViewService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web view calls through NMGWebViewUnity with MainActivity started, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Every expected URL in the assertions is built under this prefix, which points at the server
     * started in setUp on its default port.
     */
    private static final String BASE = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/webview";
    /**
     * The webViewState values the assertions expect in bridge answers; a failed show answers
     * FAILED, with the reason in resultCode.
     */
    private static final int OPENED = 0, CLOSED = 1, FAILED = 2, REWARDED = 3;

    private StandInServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Pre-incremented by show, so the first handler used is 101; checkChinaRNAuth passes 7, 8 and
     * 9 directly, which stay below this range and cannot mix with show's answers.
     */
    private int handler = 100;

    @Before
    public void setUp() throws Exception {
        // The server values are set before the activity is built; failuresCarryTheCodeOfTheirCheck
        // later sets an empty cafe id and a zero notice count to reach the forum and notice
        // failures.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        WebViewService.setNoticeCount(2);
        WebViewService.setCafeId("1001");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HostSupport.settle();
        // Settling first and then clearing drops anything sent during startup, so message counts
        // such as the one in failuresCarryTheCodeOfTheirCheck start from the test's own calls.
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        // Closing before destroying the activity and settling lets the close answer dispatch while
        // the host still exists.
        WebView.close();
        HostSupport.settle();
        controller.pause().stop().destroy();
        server.stop();
    }

    // ---- calls ----

    @Test
    public void everyContentsOpensWithTheUrlItBuilt() throws Exception {
        // Each row holds the contents name, its JSON data and a fragment of the URL it must load;
        // the guest and default ChannelConnect rows expect only a query part, which is why the
        // check accepts a match anywhere in the loaded URL.
        String[][] cases = {
                {"CommonWebView", "{\"param\":\"" + BASE + "/page/common\"}", BASE + "/page/common"},
                {"Coupon", "{}", BASE + "/coupon/coupon/events"},
                {"GameGuide", "{\"param\":\"12\"}", BASE + "/guide/bbm3#cont/12"},
                {"Forum", "{\"type\":\"official\"}", BASE + "/forum/1001"},
                {"Forum", "{\"type\":\"guild\",\"param\":\"77\"}", BASE + "/forum/bbm3_77"},
                {"Notice", "{\"type\":\"ingame\"}", BASE + "/notice/bbm3/list"},
                {"CustomerSupport", "{\"type\":\"home\"}", BASE + "/cs/bbm3/home"},
                {"CustomerSupport", "{\"type\":\"faq\"}", BASE + "/cs/bbm3/faq"},
                {"CustomerSupport", "{\"type\":\"inquiry\"}", BASE + "/cs/bbm3/consult"},
                {"CustomerSupport", "{\"type\":\"inquiryHistory\"}", BASE + "/cs/bbm3/myList"},
                {"CustomerSupport", "{\"type\":\"guide\"}", BASE + "/cs/bbm3/guide"},
                {"ChannelConnect", "{\"type\":\"link\"}", BASE + "/channel/channelreward?gameCode=bbm3"},
                {"ChannelConnect", "{\"type\":\"guest\"}", "location=22002"},
                {"ChannelConnect", "{\"type\":\"default\"}", "location=22001"},
                {"ChinaRNAuth", "{\"param\":\"{\\\"instructions\\\":[{\\\"url\\\":\\\"" + BASE + "/rnauth/page\\\"}]}\"}",
                        BASE + "/rnauth/page"},
        };
        for (String[] c : cases) {
            int h = show(c[0], c[1]);
            assertEquals(c[0] + " " + c[1], OPENED, last(h).getInt("webViewState"));
            String loaded = shadowOf(webView()).getLastLoadedUrl();
            // A prefix match covers URLs that gain extra query or fragment text, such as the link
            // type ending in gameCode=bbm3; contains covers the location=22002 and location=22001
            // rows.
            assertTrue(loaded + " !~ " + c[2], loaded.startsWith(c[2]) || loaded.contains(c[2]));
            // Each case closes and settles before the next show; otherwise the next show would
            // fail as "another is open", code 8, as failuresCarryTheCodeOfTheirCheck proves.
            NMGWebViewUnity.nmg_webView_close();
            HostSupport.settle();
            assertEquals(CLOSED, last(h).getInt("webViewState"));
            assertFalse(dialog().isShowing());
        }
    }

    @Test
    public void selfCertificationPostsAndClosesWithItsOutcome() throws Exception {
        int success = show("SelfCertification", "{}");
        assertEquals(OPENED, last(success).getInt("webViewState"));
        // SelfCertification loads by POST, so its URL and body are read from the Contents through
        // the internal accessors rather than from the last loaded URL.
        Contents contents = ((WebViewDialog) dialog()).getContents();
        assertEquals(BASE + "/selfcert/s3/mobileSelfAuth", call(contents, "getUrl"));
        assertTrue(new String((byte[]) call(contents, "getPostData"), StandardCharsets.UTF_8).startsWith("gameCode=bbm3&gameToken="));
        // Navigating to the complete page closes with resultCode 0; the error page and a close
        // from the bridge both close with the canceled code, -(6 * 100000 + 1000 + canceled).
        HostSupport.navigate(BASE + "/selfcert/catchMobileSelfAuthComplete");
        assertEquals(CLOSED, last(success).getInt("webViewState"));
        assertEquals(0, last(success).getInt("resultCode"));

        int failed = show("SelfCertification", "{}");
        HostSupport.navigate(BASE + "/selfcert/catchMobileSelfAuthError");
        assertEquals(CLOSED, last(failed).getInt("webViewState"));
        assertEquals(-(6 * 100000 + 1000 + WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED), last(failed).getInt("resultCode"));

        int canceled = show("SelfCertification", "{}");
        NMGWebViewUnity.nmg_webView_close();
        HostSupport.settle();
        assertEquals(-(6 * 100000 + 1000 + WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED), last(canceled).getInt("resultCode"));
    }

    @Test
    public void failuresCarryTheCodeOfTheirCheck() throws Exception {
        // The codes follow -(n * 100000 + 1000 + check), with n set by the contents shown: 0 for
        // CommonWebView, 1 for Notice, 3 for GameGuide, 4 for Forum, 6 for SelfCertification and 8
        // for Coupon. An empty param gives -(0 + 1000 + 2) = -1002.
        assertEquals(-(1000 + 2), failedCode(show("CommonWebView", "{}")));            // empty URL
        WebViewPreference notice = WebViewPreference.Companion.with(controller.get(),
                new WebViewPreference.Config("ZalvovanS.Notice", "ZalvovanS.NoticeSkipCount"));
        String playerID = com.zalvovan.core.SessionImpl.getInstance().getPlayerID();
        // With a skip count of 3 the intro notice fails its skip check, code 6; raised to 4 it
        // passes that check, so the empty notice list decides the next result.
        notice.setSkipCount(playerID, 3);
        assertEquals(-(100000 + 1000 + 6), failedCode(show("Notice", "{\"type\":\"intro\"}"))); // skip count
        notice.setSkipCount(playerID, 4);
        WebViewService.setNoticeCount(0);
        // Refreshing the session re-reads the notice count from the server, which now answers 0,
        // so the intro notice fails as empty.
        com.zalvovan.uiview.contents.NoticeGlobal.INSTANCE.onUpdatedSession(1);
        HostSupport.settle();
        assertEquals(-(100000 + 1000 + WebViewResult.RESULT_CODE_NOTICE_EMPTY), failedCode(show("Notice", "{\"type\":\"intro\"}")));

        WebViewService.setCafeId("");
        assertEquals(-(4 * 100000 + 1000 + WebViewResult.RESULT_CODE_FORUM_CAFE_NOT_EXIST), failedCode(show("Forum", "{\"type\":\"official\"}")));

        // Marking the coupon key as not shown today makes the next Coupon show fail with check 5:
        // -(800000 + 1000 + 5) = -801005.
        WebViewPreference.Companion.with(controller.get(), new WebViewPreference.Config("ZalvovanS.Coupon", "ZalvovanS.Coupon.SkipCount"))
                .saveNotShowToday(BASE + "/coupon");
        assertEquals(-(8 * 100000 + 1000 + 5), failedCode(show("Coupon", "{}")));     // do not show today

        // While GameGuide is open every other show fails with check 8 under its own contents
        // number, including a second GameGuide.
        int first = show("GameGuide", "{}");
        assertEquals(OPENED, last(first).getInt("webViewState"));
        assertEquals(-(6 * 100000 + 1000 + 8), failedCode(show("SelfCertification", "{}"))); // another is open
        assertEquals(-(3 * 100000 + 1000 + 8), failedCode(show("GameGuide", "{}")));

        // An unknown contents name and a Notice of type none send no answer at all, so the count
        // of sent messages must stay the same.
        int before = UnityPlayer.sentMessages().size();
        NMGWebViewUnity.nmg_webView_show("Unknown", "{}", "{}", 1);
        NMGWebViewUnity.nmg_webView_show("Notice", "{\"type\":\"none\"}", "{}", 1);
        HostSupport.settle();
        assertEquals(before, UnityPlayer.sentMessages().size());

        // The count request fails: the intro notice answers at once instead of waiting on it.
        WebView.close();
        server.stop();
        com.zalvovan.uiview.contents.NoticeGlobal.INSTANCE.onInitializedSession();    // no count stored
        assertEquals(-(100000 + 1000 + 14), failedCode(show("Notice", "{\"type\":\"intro\"}")));
    }

    @Test
    public void closeButtonBackAndThePagesCloseMessageEndInClosed() throws Exception {
        int button = show("GameGuide", "{}");
        // Three ways to close — the close button, back, and the page's close message — must each
        // end with a CLOSED answer for the handler that opened the view.
        dialog().findViewById(R.id.nm_webview_close).performClick();
        HostSupport.settle();
        assertEquals(CLOSED, last(button).getInt("webViewState"));

        int back = show("GameGuide", "{}");
        dialog().onBackPressed();
        HostSupport.settle();
        assertEquals(CLOSED, last(back).getInt("webViewState"));

        int page = show("GameGuide", "{}");
        // The page side talks to the host through the JavaScript interface registered as native,
        // whose postMessage takes a JSON string naming a method.
        Object js = shadowOf(webView()).getJavascriptInterface("native");
        js.getClass().getMethod("postMessage", String.class).invoke(js, "{\"method\":\"close\"}");
        HostSupport.settle();
        assertEquals(CLOSED, last(page).getInt("webViewState"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rewardLinkReportsRewarded() throws Exception {
        int h = show("ChannelConnect", "{\"type\":\"link\"}");
        // Reaching the reward page, or the reward deep link, answers REWARDED while the dialog
        // stays open; a second reward keeps the same state.
        HostSupport.navigate(BASE + "/channel/receiverewardok");
        assertEquals(REWARDED, last(h).getInt("webViewState"));
        HostSupport.navigate(WebViewDeepLinkUtil.SCHEME + "://nmwebview/reward");
        assertEquals(REWARDED, last(h).getInt("webViewState"));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void setConfigAppliesToTheNextShowUnlessTheContentsDisableIt() throws Exception {
        // setConfig is stored per contents name and applied at the next show; GameGuide shows the
        // controller bar, while CommonWebView keeps it hidden even when asked for it.
        NMGWebViewUnity.nmg_webView_setConfig("GameGuide", "{\"useControllerBar\":true}");
        show("GameGuide", "{}");
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.nm_webview_controller).getVisibility());
        WebView.close();
        HostSupport.settle();

        NMGWebViewUnity.nmg_webView_setConfig("CommonWebView", "{\"useControllerBar\":true}");
        show("CommonWebView", "{\"param\":\"" + BASE + "/page/a\"}");
        assertEquals(View.GONE, dialog().findViewById(R.id.nm_webview_controller).getVisibility());
    }

    @Test
    public void checkChinaRNAuthAnswersFromTheSessionAndTheJudge() throws Exception {
        // The answer comes asynchronously, so the test waits for it; a KR player gets resultCode 2
        // and the string "null" as data.
        NMGWebViewUnity.nmg_webView_checkChinaRNAuth(7);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(7).isEmpty()));
        assertEquals(2, last(7).getInt("resultCode")); // the stand-in signs players in from KR
        assertEquals("null", last(7).getString("data"));

        // A player from CN: the judge gives the instruction to authenticate, then, once passed, none.
        server = HostSupport.restartServer(server, "CN", false);
        com.zalvovan.core.SessionImpl session = com.zalvovan.core.SessionImpl.getInstance();
        NMGWebViewUnity.nmg_webView_checkChinaRNAuth(8);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(8).isEmpty()));
        assertEquals(0, last(8).getInt("resultCode"));
        JSONObject authData = new JSONObject(last(8).getString("data"));
        assertEquals(BASE + "/rnauth/page?playerId=" + session.getPlayerID(),
                authData.getJSONArray("instructions").getJSONObject(0).getString("url"));

        WebViewService.setRnAuthenticated(session.getPlayerID(), true);
        NMGWebViewUnity.nmg_webView_checkChinaRNAuth(9);
        assertTrue(HostSupport.waitFor(() -> !HostSupport.messages(9).isEmpty()));
        assertEquals(1, last(9).getInt("resultCode"));
        WebViewService.setRnAuthenticated(session.getPlayerID(), false);
    }

    @Test
    public void deepLinksShowCallBackAndClose() throws Exception {
        // Deep links arrive as new ACTION_VIEW intents to the activity; location=10002 opens the
        // in-game notice list, and the notice close link hides it again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WebViewDeepLinkUtil.SCHEME + "://notice/show?location=10002")));
        HostSupport.settle();
        assertTrue(dialog().isShowing());
        assertEquals(BASE + "/notice/bbm3/list", shadowOf(webView()).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WebViewDeepLinkUtil.SCHEME + "://notice/close")));
        HostSupport.settle();
        assertFalse(dialog().isShowing());

        // A page opens another contents: this one closes (/close) and the other's close calls it back (/callback).
        int h = show("GameGuide", "{}");
        HostSupport.navigate(WebViewDeepLinkUtil.SCHEME + "://coupon/show?location=21001");
        assertTrue(dialog().isShowing());
        assertEquals(BASE + "/coupon/coupon/events", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(OPENED, last(h).getInt("webViewState"));
        WebView.close();
        HostSupport.settle();
        assertEquals(CLOSED, last(h).getInt("webViewState"));

        // The url parameter is loaded as the link gave it, with its own query still encoded.
        String page = BASE + "/page/a?q=a%2Bb";
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(WebViewDeepLinkUtil.SCHEME + "://commonwebview/show?url=" + Uri.encode(page))));
        HostSupport.settle();
        assertEquals(page, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void noticeRunLinkOpensTheGamesStorePage() {
        show("Notice", "{\"type\":\"ingame\"}");
        HostSupport.navigate("run://bbm2?packageName=com.example.other");
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }

    @Test
    public void fileChooserHandsThePageEveryPickedFile() {
        show("GameGuide", "{}");
        android.webkit.WebView view = webView();
        List<Uri> picked = new ArrayList<>();
        // The callback collects the URIs handed to the page; the chooser's activity result carries
        // two items in ClipData, and both must arrive in order.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> picked.addAll(Arrays.asList(uris)), new Chooser());
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://images/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://images/2")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, result);
        HostSupport.settle();
        assertEquals(Arrays.asList(Uri.parse("content://images/1"), Uri.parse("content://images/2")), picked);
    }

    // ---- rules ----

    @Test
    public void pageMessagesAreAnsweredOnlyToAFunctionName() throws Exception {
        show("GameGuide", "{}");
        android.webkit.WebView view = webView();
        Object js = shadowOf(view).getJavascriptInterface("native");
        Method post = js.getClass().getMethod("postMessage", String.class);
        // A callback that is a dotted function name is answered by loading a javascript: URL that
        // calls it; "onValue()" is not a plain name, so no such call is loaded.
        post.invoke(js, "{\"method\":\"getSDKValue\",\"param\":\"gameCode\",\"callback\":\"page.onValue\"}");
        HostSupport.settle();
        String answered = shadowOf(view).getLastLoadedUrl();
        assertTrue(answered, answered.startsWith("javascript:page.onValue("));
        post.invoke(js, "{\"method\":\"getSDKValue\",\"param\":\"gameCode\",\"callback\":\"onValue()\"}");
        HostSupport.settle();
        assertFalse(shadowOf(view).getLastLoadedUrl().startsWith("javascript:onValue"));
    }

    @Test
    public void onlyTheMainFrameFailingShowsTheErrorView() {
        show("GameGuide", "{}");
        android.webkit.WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An error on a subresource leaves the web view visible after the page finishes; only a
        // main-frame error hides it.
        client.onReceivedError(view, new Request(BASE + "/guide/a.png", false), new Error());
        client.onPageFinished(view, BASE + "/guide/bbm3");
        assertEquals(View.VISIBLE, view.getVisibility());
        client.onReceivedError(view, new Request(BASE + "/guide/bbm3", true), new Error());
        client.onPageFinished(view, BASE + "/guide/bbm3");
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void configPrecedence() {
        // Precedence runs from defaults, to updateViewConfig's preset, to update's forced values.
        // Title bar: false, then forced true. Dim: true, then preset false. Progress bar comes
        // only from the preset, and stroke color, set nowhere, stays at its default.
        WebViewConfig defaults = new WebViewConfig().useTitleBar(false).useDim(true);
        WebViewConfig preset = new WebViewConfig().useDim(false).useProgressBar(false);
        defaults.updateViewConfig(preset);
        defaults.update(new WebViewConfig().useTitleBar(true));  // forced, last
        WebViewConfig.Value value = defaults.build();
        assertTrue(value.getUseTitleBar());
        assertFalse(value.getUseDim());
        assertFalse(value.getUseProgressBar());
        assertEquals(WebViewConfig.DEFAULT_STROKE_COLOR, value.getStrokeColor());
    }

    @Test
    public void resultCodesAndDeepLinkPaths() {
        // Factory(4) with check 2 gives -(4 * 100000 + 1000 + 2) = -401002, and the message begins
        // with the given prefix "x:".
        WebViewResult result = new WebViewResult.Factory(4).create(2, null, true, 500, "down", "x:", null);
        assertEquals(-401002, result.getResultCode());
        assertTrue(result.getMessage().startsWith("x:url is empty (deep link)"));
        // matches ignores a leading slash and never matches a null path; getCloseUri puts the
        // contents name as host and the id in closeId.
        assertTrue(WebViewDeepLinkUtil.INSTANCE.matches("/show", "show"));
        assertFalse(WebViewDeepLinkUtil.INSTANCE.matches(null, "show"));
        assertEquals(WebViewDeepLinkUtil.SCHEME + "://notice/close?closeId=A1",
                WebViewDeepLinkUtil.INSTANCE.getCloseUri("notice", "A1").toString());
    }

    @Test
    public void doNotShowTodayAndSkipCountAreKeptPerKeyAndPlayer() {
        // Not-show-today is stored per key and the skip count per player; an unset key reads false
        // and an unset player reads 0.
        WebViewPreference preference = WebViewPreference.Companion.with(controller.get(), new WebViewPreference.Config("T", "T.SkipCount"));
        assertFalse(preference.isNotShowToday("k"));
        preference.saveNotShowToday("k");
        assertTrue(preference.isNotShowToday("k"));
        assertFalse(preference.isNotShowToday("other"));
        assertEquals(0, preference.getSkipCount("p1"));
        preference.setSkipCount("p1", 4);
        assertEquals(4, preference.getSkipCount("p1"));
        assertEquals(0, preference.getSkipCount("p2"));
    }

    // ---- helpers ----

    /** Shows through the bridge and waits for the first answer; returns the handler number used. */
    private int show(String name, String data) {
        // Waiting for the first answer makes each call synchronous for the test; settling
        // afterwards lets the dialog and page load finish before assertions.
        int h = ++handler;
        NMGWebViewUnity.nmg_webView_show(name, data, "{}", h);
        assertTrue(name + " answered", HostSupport.waitFor(() -> !HostSupport.messages(h).isEmpty()));
        HostSupport.settle();
        return h;
    }

    private int failedCode(int h) throws Exception {
        // Only the newest answer is checked, so a handler that later changed state would not count
        // as failed.
        assertEquals(FAILED, last(h).getInt("webViewState"));
        return last(h).getInt("resultCode");
    }


    private static JSONObject last(int h) {
        List<JSONObject> found = HostSupport.messages(h);
        // Answers accumulate per handler, so the newest entry is the current state; a handler with
        // no answer fails here instead of throwing on an empty list.
        assertFalse("no answer for " + h, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private static Dialog dialog() {
        // Returns the most recently created dialog even after it is dismissed, which lets tests
        // assert it is no longer showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static android.webkit.WebView webView() {
        // The web view is searched for inside the dialog's decor view, so it depends on the dialog
        // having a window.
        return HostSupport.findWebView(dialog().getWindow().getDecorView());
    }

    /** A page's file input in multiple mode. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * Only the mode and accept types carry values; the other members return null or false.
         */
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * Builds a request whose main-frame flag decides whether onReceivedError hides the web view.
     */
    private static final class Request implements WebResourceRequest {
        private final String url;
        private final boolean mainFrame;

        Request(String url, boolean mainFrame) {
            this.url = url;
            this.mainFrame = mainFrame;
        }

        @Override public Uri getUrl() { return Uri.parse(url); }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    private static final class Error extends WebResourceError {
        /**
         * A host lookup failure with a fixed description, enough for the client's error path.
         */
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "not found"; }
    }

    /** An internal Contents accessor (Kotlin names it get...$webview_release). */
    private static Object call(Contents contents, String getter) throws Exception {
        // A Kotlin internal getter named getUrl compiles to getUrl$webview_release, so the suffix
        // is appended before the reflective lookup.
        Method method = Contents.class.getDeclaredMethod(getter + "$webview_release");
        return method.invoke(contents);
    }
}
