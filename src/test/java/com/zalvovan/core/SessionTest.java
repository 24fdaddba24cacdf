/*
 * Checks how the session comes up when MainActivity is started under Robolectric. It covers the
 * configuration values, the gateway URL, when queued work runs, the order of session statuses, the
 * served constants, delivery of platform logs and the success rule of Result. Each test starts a
 * server on StandInServer.DEFAULT_PORT first and stops it afterwards. The gateway URLs and log URL
 * are compared with that server's baseUrl(). The SessionImpl, ConfigurationImpl and LogImpl
 * instances are reached through getInstance().
 */
package com.zalvovan.core;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import hk.com.pridera.bbm3.HostSupport;
import hk.com.pridera.bbm3.MainActivity;
import standin.server.StandInServer;

import static org.junit.Assert.*;

/** The rules the session rests on: configuration, gateway, status order and queue, constants, results. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Set again before each test; a test may stop it itself and leave it null.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The gateway and log URLs are expected to equal this server's baseUrl(), so the server
        // listens on the default port.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // The null check skips servers that the no-server test has already stopped.
        if (server != null) server.stop();
    }

    @Test
    public void configurationIsReadFromNmconfigurationAndItsGatewayWins() {
        // setup() takes the activity through its start-up before the configuration instance is
        // read.
        Robolectric.buildActivity(MainActivity.class).setup();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        assertEquals("bbm3", configuration.getGameCode());
        assertEquals("real", configuration.getZone());
        assertEquals(Configuration.SDKType.Default, configuration.getSdkType());
        assertEquals("google", Configuration.getMarket());
        // ConfigurationImpl and PlatformDetails must both report the running server's URL as the
        // gateway.
        assertEquals(server.baseUrl(), configuration.getGateWayUrl());
        assertEquals(server.baseUrl(), PlatformDetails.INSTANCE.getGateWayUrl());
    }

    @Test
    public void queuedWorkRunsOnceWhenInitializedThenTheGuestSignsIn() {
        List<SessionStatus> seen = new ArrayList<>();
        SessionImpl session = SessionImpl.getInstance();
        // The work is queued before the activity starts. Because it records the status at the
        // moment it runs, the list shows when it ran.
        session.getQueue().add(() -> seen.add(session.getStatus()));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A non-null game token marks the end of the guest sign-in.
        assertTrue(HostSupport.waitFor(() -> session.getGameToken() != null));
        // Settling lets any leftover work run, so a second run of the queued item would show up in
        // seen.
        HostSupport.settle();
        // A single INITIALIZED entry means the item ran exactly once, and not before
        // initialization.
        assertEquals(List.of(SessionStatus.INITIALIZED), seen);
        // compare orders the statuses NONE < INITIALIZING < INITIALIZED, and the current status
        // compares equal to INITIALIZED.
        assertTrue(session.getStatus().compare(SessionStatus.INITIALIZED) == 0
                && SessionStatus.INITIALIZING.compare(SessionStatus.INITIALIZED) < 0
                && SessionStatus.NONE.compare(SessionStatus.INITIALIZING) < 0);
        assertEquals("KR", session.getRegion());
        assertFalse(session.getPlayerID().isEmpty());
    }

    @Test
    public void withoutTheServerTheQueueStillRunsAndTheStatusFallsBack() {
        // Nulling the field keeps stopServer from stopping it a second time.
        server.stop();
        server = null;
        List<SessionStatus> seen = new ArrayList<>();
        SessionImpl.getInstance().getQueue().add(() -> seen.add(SessionImpl.getInstance().getStatus()));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The wait is on the queue rather than on a token, because no sign-in can finish without
        // the server.
        assertTrue(HostSupport.waitFor(() -> !seen.isEmpty()));
        // The queued work still ran, and the status it saw had fallen back to NONE.
        assertEquals(SessionStatus.NONE, seen.get(0));
        assertNull(SessionImpl.getInstance().getGameToken());
    }

    @Test
    public void getUrlReadsTheServedConstantsAndMissingKeysAreEmpty() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(HostSupport.waitFor(() -> SessionImpl.getInstance().getGameToken() != null));
        // The logUrl constant is served under the server's base URL with the /log/v1/platform
        // path.
        assertEquals(server.baseUrl() + "/log/v1/platform", SessionImpl.getInstance().getUrl("logUrl"));
        // A key missing from the constants gives an empty string, not null.
        assertEquals("", SessionImpl.getInstance().getUrl("noSuchKey"));
    }

    @Test
    public void platformLogsReachTheLogUrlOfTheConstants() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(HostSupport.waitFor(() -> SessionImpl.getInstance().getGameToken() != null));
        // Sends log id 6 with a data map. Other platform logs may reach the server too, so the
        // wait matches on data.kitName being "Test".
        LogImpl.getInstance().sendPlatformLog(6, 1, java.util.Map.of("kitName", "Test", "version", "1"));
        assertTrue(HostSupport.waitFor(() -> server.platformLogs().stream()
                .anyMatch(log -> "Test".equals(log.optJSONObject("data").optString("kitName")))));
        // The first matching log is the one checked for its id and player.
        org.json.JSONObject log = server.platformLogs().stream()
                .filter(each -> "Test".equals(each.optJSONObject("data").optString("kitName"))).findFirst().get();
        assertEquals(6, log.getInt("logId"));
        assertEquals(SessionImpl.getInstance().getPlayerID(), log.getString("playerID"));
    }

    @Test
    public void resultSucceedsOnlyWithCodeZeroAndKeepsANonNullMessage() {
        assertTrue(new Result(0, "Success").isSuccess());
        assertFalse(new Result(1002, "already").isSuccess());
        // With the three-argument constructor the detail code 404 is kept apart from the code, and
        // a null message is read back as "".
        Result failure = new Result(65538, 404, null);
        assertFalse(failure.isSuccess());
        assertEquals("", failure.getMessage());
        assertEquals(404, failure.getDetailCode());
    }
}
