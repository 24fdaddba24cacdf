package hk.com.pridera.bbm3;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.CommonLog;
import com.zalvovan.unity.NMGPromotionUnity;
import com.zalvovan.unity.log.NMGLogUnity;
import com.zalvovan.uiview.v2.Promotion;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

import nmss.app.NmssSa;
import standin.server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The calls of MainActivity and of the log and promotion bridges, with the session against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Clearing the list means lastMessage only sees messages from this test.
        UnityPlayer.clearMessages();
    }

    @After
    public void stopServer() {
        // The common-log listener is static, so a delegate set by one test would otherwise keep
        // sending messages in the next.
        CommonLog.setCommonLogEventListener(null);
        // Stopping here frees the default port for the next test's start.
        server.stop();
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // waitFor gives false after 10 s, so a sign-in that never completes fails here instead of
        // in later assertions.
        assertTrue(HostSupport.waitFor(() -> SessionImpl.getInstance().getGameToken() != null));
        return controller;
    }

    private static String lastMessage(String gameObject) {
        List<String[]> messages = UnityPlayer.sentMessages();
        // Index 0 is the game object and index 2 the body; the result is null when that object got
        // no message.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i)[0].equals(gameObject)) return messages.get(i)[2];
        }
        return null;
    }

    @Test
    public void startsNmssSaAndSignsInThenFollowsTheLifecycle() {
        ActivityController<MainActivity> controller = launch();
        assertTrue(NmssSa.getInstObj().isInitialized());
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
        assertFalse(SessionImpl.getInstance().getPlayerID().isEmpty());
        controller.pause();
        // Pausing and resuming the activity must reach NmssSa's paused state both ways.
        assertTrue(NmssSa.getInstObj().isPaused());
        controller.resume();
        assertFalse(NmssSa.getInstObj().isPaused());
    }

    @Test
    public void getRingerModeTellsUnitysGameManager() {
        MainActivity activity = launch().get();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainActivity.GetRingerMode();
        assertEquals("VIBRATE", lastMessage("GameManager"));
    }

    @Test
    public void vibrateRunsTheVibrator() {
        MainActivity activity = launch().get();
        MainActivity.Vibrate(200);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void antiCheatCallsReachNmssSa() {
        launch();
        // Counters are read after launch, so any checks launch itself made are not counted; the
        // assertions compare against these baselines.
        int checks = NmssSa.getInstObj().getIntegrityCheckCount();
        int touches = NmssSa.getInstObj().getTouchCount();
        MainActivity.DetectAppFalsification();
        MainActivity.NmssSaRun("0123456789abcdef");
        MainActivity.touchesBegan(1f, 2f);
        assertEquals(checks + 1, NmssSa.getInstObj().getIntegrityCheckCount());
        assertEquals("0123456789abcdef", NmssSa.getInstObj().getLastMd5());
        assertEquals(touches + 1, NmssSa.getInstObj().getTouchCount());
    }

    @Test
    public void getCertValueReturnsTheLibrarysValueForTheId() {
        launch();
        String value = MainActivity.GetCertValue("sig1");
        assertFalse(value.isEmpty());
        assertEquals(NmssSa.getInstObj().getCertValue("sig1"), value);
        // Different IDs must give different values.
        assertNotEquals(value, MainActivity.GetCertValue("sig2"));
    }

    @Test
    public void showToastShowsTheMessage() {
        launch();
        MainActivity.ShowToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeDiskSpaceIsAvailableBlocksTimesBlockSizeOrZeroWhenUnmounted() {
        launch();
        // The stats are 100 blocks in all, 20 free and 10 available; FreeDiskSpace must use the
        // available count, giving 10 × BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, MainActivity.FreeDiskSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Once storage is unmounted the result is 0, even though stats are still registered.
        assertEquals(0, MainActivity.FreeDiskSpace());
    }

    @Test
    public void commonLogDelegateIsToldWhenSignInChangesTheFields() throws Exception {
        // The delegate is set before launch, so the field changes made by sign-in produce the
        // message; its handlerNum echoes the 5 given here.
        NMGLogUnity.nmg_commonLog_setCommonLogUpdateEventDelegate(5);
        launch();
        assertTrue(HostSupport.waitFor(() -> lastMessage("NMGPlayer") != null));
        assertEquals(5, new JSONObject(lastMessage("NMGPlayer")).getInt("handlerNum"));
    }

    @Test
    public void commonLogDelegateZeroClearsTheListener() {
        NMGLogUnity.nmg_commonLog_setCommonLogUpdateEventDelegate(5);
        // A second call with 0 replaces the earlier delegate, so sign-in sends nothing to
        // NMGPlayer.
        NMGLogUnity.nmg_commonLog_setCommonLogUpdateEventDelegate(0);
        launch();
        HostSupport.settle();
        assertNull(lastMessage("NMGPlayer"));
    }

    @Test
    public void getElementsSendsTheSignedInPlayer() throws Exception {
        launch();
        HostSupport.settle();
        // Handler 0 gets no answer; handler 6 does, and its elements field is itself a JSON
        // string, so it is parsed a second time.
        NMGLogUnity.nmg_commonLog_getElements(0);
        HostSupport.settle();
        assertNull(lastMessage("NMGPlayer"));
        NMGLogUnity.nmg_commonLog_getElements(6);
        assertTrue(HostSupport.waitFor(() -> lastMessage("NMGPlayer") != null));
        JSONObject message = new JSONObject(lastMessage("NMGPlayer"));
        assertEquals(6, message.getInt("handlerNum"));
        JSONObject elements = new JSONObject(message.getString("elements"));
        assertEquals(SessionImpl.getInstance().getPlayerID(), elements.getString("I_PID"));
        assertEquals("bbm3", elements.getString("I_GameCode"));
    }

    @Test
    public void promotionConstantsAreThePromotionLocations() {
        // Each promotion getter must return the matching Promotion constant, in the order listed.
        assertArrayEquals(new int[]{Promotion.PROMOTION_BASE, Promotion.MAIN, Promotion.EVENT, Promotion.ETC,
                        Promotion.PROMOTION_UPPER, Promotion.MONITORING},
                new int[]{NMGPromotionUnity.nmg_promotion_get_base(), NMGPromotionUnity.nmg_promotion_get_main(),
                        NMGPromotionUnity.nmg_promotion_get_event(), NMGPromotionUnity.nmg_promotion_get_etc(),
                        NMGPromotionUnity.nmg_promotion_get_upper(), NMGPromotionUnity.nmg_promotion_get_monitoring()});
    }

    @Test
    public void promotionViewConfigurationIsAppliedAndDefaultsStay() throws Exception {
        NMGPromotionUnity.nmg_promotion_setViewConfiguration("{\"useDim\":false}");
        assertFalse(Promotion.getViewConfiguration().toJSONObject().getBoolean("useDim"));
        // Setting useDim to false must not change the default configuration, which still has it
        // true.
        assertTrue(new JSONObject(NMGPromotionUnity.nmg_promotion_getDefaultValue()).getBoolean("useDim"));
        // Input that is not JSON puts the configuration back to the defaults, so its JSON text
        // equals the default value.
        NMGPromotionUnity.nmg_promotion_setViewConfiguration("not json");
        assertEquals(NMGPromotionUnity.nmg_promotion_getDefaultValue(), Promotion.getViewConfiguration().toJSONObject().toString());
        NMGPromotionUnity.nmg_promotion_setUseOrientation(true);
    }

    @Test
    public void gmc2RotationComesFromTheServedConstants() throws Exception {
        launch();
        assertTrue(NMGPromotionUnity.nmg_promotion_getGmc2Rotation());
        PlatformDetails.INSTANCE.set("promotionRotation", "false");
        assertFalse(NMGPromotionUnity.nmg_promotion_getGmc2Rotation());
        // PlatformDetails.INSTANCE outlives the test, so the served value is put back for later
        // tests.
        PlatformDetails.INSTANCE.set("promotionRotation", "true");
    }
}
