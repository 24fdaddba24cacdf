/*
 * Drives the terms-of-service and COPPA flows through the static calls of NMGTermsOfServiceUnity
 * while MainActivity is running. Each answer is read as a JSON message that HostSupport collects
 * under handler number 9, and TosUser acts on the dialogs. setUp starts the server, resets
 * TermsService, starts the activity, settles, registers the listener and then clears the messages,
 * so each test sees only its own answers. The later tests call TermsCommand, TosUtil, the adapter
 * and TermsOfServiceManager directly. The execute helper returns the synchronous return value, and
 * last returns the newest answer.
 */
package com.zalvovan.uiview;

import android.app.AlertDialog;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.TosUtil;
import com.zalvovan.uiview.tos.coppa.AgeDialog;
import com.zalvovan.uiview.tos.terms.MultipleTermsAdapter;
import com.zalvovan.uiview.tos.terms.TermsCommand;
import com.zalvovan.uiview.tos.terms.TermsData;
import com.zalvovan.uiview.tos.terms.TermsOfServiceManager;
import com.zalvovan.unity.NMGTermsOfServiceUnity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;
import hk.com.pridera.bbm3.TosUser;
import standin.server.StandInServer;
import standin.server.TermsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms of service and COPPA calls through NMGTermsOfServiceUnity with MainActivity started, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    /**
     * These are the responseType values found in answers.
     */
    private static final int OPENED = 0, CLOSED = 1, FAILED = 2;
    /**
     * The listener number registered in setUp; answers are looked up under it.
     */
    private static final int HANDLER_NUM = 9;

    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // TermsService is reset before the activity starts, so the sign-in and the calls that
        // follow begin from its reset state.
        TermsService.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HostSupport.settle();
        // The listener is registered after settling, and the messages are cleared afterwards, so
        // nothing sent during start-up is counted.
        NMGTermsOfServiceUnity.nmg_terms_of_service_setTermsOfServiceListener(HANDLER_NUM);
        UnityPlayer.clearMessages();
    }

    @After
    public void tearDown() {
        // The age dialog is reached through AgeDialog.Companion, so it is dismissed explicitly
        // before the activity is destroyed.
        AgeDialog.Companion.dismiss();
        HostSupport.settle();
        controller.pause().stop().destroy();
        // The server is null when a test has stopped it itself.
        if (server != null) server.stop();
    }

    // ---- calls ----

    @Test
    public void typeGettersAreDistinct() {
        // The four type getters return 0, 1, 2 and 3, in this order.
        List<Integer> types = Arrays.asList(
                NMGTermsOfServiceUnity.nmg_terms_of_service_get_terms_of_service(),
                NMGTermsOfServiceUnity.nmg_terms_of_service_get_location_info(),
                NMGTermsOfServiceUnity.nmg_terms_of_service_get_coppa(),
                NMGTermsOfServiceUnity.nmg_terms_of_service_get_buy_limit());
        assertEquals(Arrays.asList(0, 1, 2, 3), types);
    }

    @Test
    public void handlerZeroKeepsTheListenerAndRemoveReportsWhetherOneWasSet() {
        // Handler 0 does not replace the listener: the BUY_LIMIT execute still answers under
        // HANDLER_NUM.
        NMGTermsOfServiceUnity.nmg_terms_of_service_setTermsOfServiceListener(0);
        NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.BUY_LIMIT, "{}");
        assertEquals(1, HostSupport.messages(HANDLER_NUM).size());
        // The first remove reports true and the second false. After removal an execute adds no
        // message, so the count stays at 1.
        assertTrue(NMGTermsOfServiceUnity.nmg_terms_of_service_removeTermsOfServiceListener());
        assertFalse(NMGTermsOfServiceUnity.nmg_terms_of_service_removeTermsOfServiceListener());
        NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.BUY_LIMIT, "{}");
        assertEquals(1, HostSupport.messages(HANDLER_NUM).size());
    }

    @Test
    public void termsScreenAgreesAndASecondExecuteIsAlreadyAgreed() throws Exception {
        // The execute returns 0, and the first answer is OPENED.
        assertEquals(0, execute(TermsOfService.TERMS_OF_SERVICE));
        assertEquals(OPENED, last().getInt("responseType"));
        // TosUser ticks 3 terms and then presses agree.
        assertEquals(3, TosUser.checkAllTerms());
        assertTrue(TosUser.agree());
        HostSupport.settle();

        // After agreeing, the CLOSED answer carries result code 0 and an agreements object with 3
        // entries.
        JSONObject closed = last();
        assertEquals(CLOSED, closed.getInt("responseType"));
        JSONObject dictionary = closed.getJSONObject("responseDictionary");
        assertEquals(0, dictionary.getJSONObject("result").getInt("code"));
        JSONObject agreements = dictionary.getJSONObject("agreements");
        assertEquals(3, agreements.length());
        assertTrue(agreements.getBoolean("service") && agreements.getBoolean("marketing"));
        // The server also holds the player's privacy agreement.
        assertTrue(TermsService.agreements(playerID()).getBoolean("privacy"));

        // Executing again answers CLOSED with result code 2 and opens no screen.
        execute(TermsOfService.TERMS_OF_SERVICE);
        assertEquals(2, resultCode(last()));
        assertEquals(CLOSED, last().getInt("responseType"));
    }

    @Test
    public void coppaAdultDateCloses() throws Exception {
        execute(TermsOfService.COPPA);
        assertEquals(OPENED, last().getInt("responseType"));
        // An adult date closes the age view. A second COPPA execute then closes at once, with no
        // age dialog showing.
        assertEquals("age view closed", TosUser.enterBirthDate("1990-05-01"));
        assertEquals(CLOSED, last().getInt("responseType"));
        execute(TermsOfService.COPPA);
        assertEquals(CLOSED, last().getInt("responseType"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AgeDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void coppaChildGoesToTheEmailPageThenAParentCancelShowsTheCanceledDialog() throws Exception {
        execute(TermsOfService.COPPA);
        // A 2018 birth date opens a WebView in the latest dialog, and only the OPENED answer has
        // been sent so far.
        TosUser.enterBirthDate("2018-05-01");
        assertNotNull("e-mail page open", HostSupport.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertEquals(1, HostSupport.messages(HANDLER_NUM).size());
        // Loading the server's /tos/coppa/agreed page in that WebView makes the flow answer
        // CLOSED.
        HostSupport.navigate(server.baseUrl() + "/tos/coppa/agreed");
        assertEquals(CLOSED, last().getInt("responseType"));

        // After the parent cancels, the next execute opens an AlertDialog, and confirming it
        // answers CLOSED.
        TosUser.parentCancels();
        execute(TermsOfService.COPPA);
        assertEquals(OPENED, last().getInt("responseType"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(TosUser.confirmDialog());
        assertEquals(CLOSED, last().getInt("responseType"));
    }

    @Test
    public void ageGateChildRegistersTheAgreementAndCloses() throws Exception {
        // With the server restarted with "CN" and true, a child date registers at once: the age
        // view closes and the server records COPPA_STATE_CHILD_AND_AGREED.
        server = HostSupport.restartServer(server, "CN", true);
        execute(TermsOfService.COPPA);
        assertEquals(OPENED, last().getInt("responseType"));
        assertEquals("age view closed", TosUser.enterBirthDate("2018-05-01"));
        assertEquals(CLOSED, last().getInt("responseType"));
        assertEquals(TermsService.COPPA_STATE_CHILD_AND_AGREED, TermsService.coppaState(playerID()));
    }

    @Test
    public void ageGateRegistrationFailureShowsItsMessageAndTheAgeViewStays() throws Exception {
        server = HostSupport.restartServer(server, "CN", true);
        execute(TermsOfService.COPPA);
        // The server is stopped once the age view is open, so registering the child fails.
        server.stop();
        server = null;
        assertEquals("age view open", TosUser.enterBirthDate("2018-05-01"));
        // The error dialog shows the unexpected-error text followed by a newline and "(-5103113,
        // ", the age dialog stays open, and the last answer is still OPENED.
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(failed).getMessage());
        assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication()
                .getString(com.zalvovan.termsofservice.R.string.nm_tos_coppa_unexpected_error) + "\n(-5103113, "));
        assertTrue(AgeDialog.Companion.isShowing());
        assertEquals(OPENED, last().getInt("responseType"));
    }

    @Test
    public void outsideTheCoppaCountriesWithTheAgeGateOffClosesAtOnceAsAnAdult() throws Exception {
        // With "CN" and false, a single CLOSED answer arrives with no OPENED before it, and the
        // stored COPPA status becomes 2.
        server = HostSupport.restartServer(server, "CN", false);
        execute(TermsOfService.COPPA);
        assertEquals(1, HostSupport.messages(HANDLER_NUM).size());
        assertEquals(CLOSED, last().getInt("responseType"));
        assertEquals(2, coppaPrefs(RuntimeEnvironment.getApplication()).getInt("coppaStatus_" + playerID(), 0));
    }

    @Test
    public void locationInfoAndBuyLimitSayTheyAreNotSupported() throws Exception {
        // Both types return -1 at once and answer FAILED with code -1; the type is echoed in
        // responseDictionary.
        for (int type : new int[]{TermsOfService.LOCATION_INFO, TermsOfService.BUY_LIMIT}) {
            assertEquals(-1, execute(type));
            assertEquals(FAILED, last().getInt("responseType"));
            assertEquals(-1, resultCode(last()));
            assertEquals(type, last().getJSONObject("responseDictionary").getInt("type"));
        }
    }

    @Test
    public void badParamsJsonStillExecutes() throws Exception {
        // A malformed params string still returns 0 and opens. The helper is not used here, so the
        // test settles itself.
        assertEquals(0, NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.COPPA, "{not json"));
        HostSupport.settle();
        assertEquals(OPENED, last().getInt("responseType"));
    }

    // ---- rules ----

    @Test
    public void legacyAgreementIsMigratedPostedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the old agreed_ flag is in place before execute reads
        // it.
        context.getSharedPreferences("ZalvovanS.Terms", Context.MODE_PRIVATE).edit()
                .putBoolean("agreed_" + playerID(), true).commit();
        execute(TermsOfService.TERMS_OF_SERVICE);
        // The flag counts as agreed (code 2). After settling, the server holds 3 agreements and
        // the local key is gone.
        assertEquals(2, resultCode(last()));
        HostSupport.settle();
        assertEquals(3, TermsService.agreements(playerID()).length());
        assertFalse(context.getSharedPreferences("ZalvovanS.Terms", Context.MODE_PRIVATE).contains("agreed_" + playerID()));
    }

    @Test
    public void serverAgreementCountsWhenNothingIsAgreedLocally() throws Exception {
        for (String code : new String[]{"service", "privacy", "marketing"}) {
            // The server holds service and privacy as agreed and marketing as refused. Although
            // nothing is stored locally, the terms still count as agreed and close with code 2.
            TermsService.setAgreement(playerID(), code, !code.equals("marketing"));
        }
        execute(TermsOfService.TERMS_OF_SERVICE);
        assertEquals(CLOSED, last().getInt("responseType"));
        assertEquals(2, resultCode(last()));
    }

    @Test
    public void aReboundRowLeavesTheTermItShowedBefore() throws Exception {
        execute(TermsOfService.TERMS_OF_SERVICE);
        // The first RecyclerView in the dialog holds the terms rows.
        RecyclerView list = (RecyclerView) TosUser.views(ShadowDialog.getLatestDialog(), RecyclerView.class).get(0);
        MultipleTermsAdapter adapter = (MultipleTermsAdapter) list.getAdapter();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // Ticking the row at adapter position 1 checks item 0.
        row.itemView.findViewById(R.id.nm_tos_item_checkbox).performClick();
        assertTrue(adapter.getItems().get(0).getChecked());
        // Rebinding the same holder to position 2 must leave item 0 ticked.
        adapter.onBindViewHolder((MultipleTermsAdapter.AbstractViewHolder) row, 2);   // now shows the unticked second term
        assertTrue(adapter.getItems().get(0).getChecked());
    }

    @Test
    public void onlyMissingOrRefusedRequiredTermsAreUndecided() {
        // The third argument is true only for service and privacy, which the results below treat
        // as the required terms.
        TermsData service = new TermsData("service", "Service", true, "", false, false, false);
        TermsData privacy = new TermsData("privacy", "Privacy", true, "", false, false, false);
        TermsData marketing = new TermsData("marketing", "Marketing", false, "", false, false, false);
        TermsData news = new TermsData("news", "News", false, "", false, false, false);
        Map<String, Boolean> map = new HashMap<>();
        map.put("service", true);
        map.put("privacy", false);
        map.put("marketing", false);
        TermsCommand command = new TermsCommand();
        List<TermsData> list = Arrays.asList(service, privacy, marketing, news);
        // Tracing the map: service is true, so it is decided; privacy is required and false, so it
        // is undecided; marketing is optional and false, so it is decided; news is missing, so it
        // is undecided. The result is [privacy, news].
        assertEquals(Arrays.asList(privacy, news), command.getUndecidedTermsDataList(list, map));
        assertFalse(command.isAlreadyAgreed(list, map));
        // Once privacy is true, refusing the optional news term still counts as agreed.
        map.put("privacy", true);
        map.put("news", false);
        assertTrue(command.isAlreadyAgreed(list, map));
    }

    @Test
    public void coppaStatusBranches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = "coppaStatus_" + playerID();
        // 7 (child age selected) closes once the server confirms the child as agreed.
        coppaPrefs(context).edit().putInt(key, 7).commit();
        TermsService.setCoppaState(playerID(), TermsService.COPPA_STATE_CHILD_AND_AGREED);
        execute(TermsOfService.COPPA);
        assertEquals(CLOSED, last().getInt("responseType"));
        // The flow closes and the stored status becomes 4.
        assertEquals(4, coppaPrefs(context).getInt(key, 0));
        // An unknown status fails and starts over.
        coppaPrefs(context).edit().putInt(key, 42).commit();
        execute(TermsOfService.COPPA);
        assertEquals(FAILED, last().getInt("responseType"));
        assertEquals(1, coppaPrefs(context).getInt(key, 0));
        // A canceled parent is shown without asking the server.
        coppaPrefs(context).edit().putInt(key, 5).commit();
        execute(TermsOfService.COPPA);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().cancel();
        HostSupport.settle();
        assertEquals(FAILED, last().getInt("responseType"));
    }

    @Test
    public void ageCountsFullYears() {
        // A birthday exactly 14 years back gives 14. Moving it one day later gives 13, because
        // that birthday has not yet come.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -14);
        assertEquals(14, TosUtil.INSTANCE.parseAge(birthday));
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(13, TosUtil.INSTANCE.parseAge(birthday));
        // "yyyy-MM-dd" strings round-trip through parseCalendar and formatDateString, and
        // "10/05/2010" parses to null.
        assertEquals("2010-05-10", TosUtil.INSTANCE.formatDateString(TosUtil.INSTANCE.parseCalendar("2010-05-10")));
        assertEquals(null, TosUtil.INSTANCE.parseCalendar("10/05/2010"));
    }

    @Test
    public void pushAllowChangesOnlyTheGivenFlags() {
        // Called with false, null and true; the flag is written after settling and read with -1 as
        // the default when it is absent.
        TermsOfServiceManager.Companion.setInitialPushAllow(false, null, true);
        HostSupport.settle();
        int flag = RuntimeEnvironment.getApplication().getSharedPreferences("marblePush.ko_Kr.real", Context.MODE_PRIVATE)
                .getInt("pushAllowFlag", -1);
        assertEquals(1000011, flag);
    }

    // ---- helpers ----

    private static android.content.SharedPreferences coppaPrefs(Context context) {
        // COPPA statuses are stored here under "coppaStatus_" plus the player ID.
        return context.getSharedPreferences("ZalvovanS.TermsOfService", Context.MODE_PRIVATE);
    }

    private static String playerID() {
        // The player ID keys both the local preferences and the server's records.
        return SessionImpl.getInstance().getPlayerID();
    }

    /** Executes through the bridge and waits for an answer. */
    private static int execute(int type) {
        // The count is taken first, so the wait looks for a new answer and not an earlier one.
        int before = HostSupport.messages(HANDLER_NUM).size();
        int ret = NMGTermsOfServiceUnity.nmg_terms_of_service_execute(type, "{}");
        assertTrue("answered", HostSupport.waitFor(() -> HostSupport.messages(HANDLER_NUM).size() > before));
        // Settling after the first answer lets any follow-up work run before the test checks the
        // state.
        HostSupport.settle();
        return ret;
    }

    private static int resultCode(JSONObject message) throws Exception {
        // The code is nested under responseDictionary.result.
        return message.getJSONObject("responseDictionary").getJSONObject("result").getInt("code");
    }

    private static JSONObject last() {
        // The newest answer is the last in the list; the test fails with "no answer" when the list
        // is empty.
        List<JSONObject> found = HostSupport.messages(HANDLER_NUM);
        assertFalse("no answer", found.isEmpty());
        return found.get(found.size() - 1);
    }
}
