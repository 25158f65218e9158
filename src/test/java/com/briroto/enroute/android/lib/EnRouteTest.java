package com.briroto.enroute.android.lib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.GVector;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.EnRouteFactory;
import com.briroto.enroute.android.api.GActiveAgent;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GStageManager;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;
import com.briroto.enroute.android.api.ObjectEncoder;
import com.briroto.stub.server.EnRouteEndpoints;
import com.briroto.stub.server.Json;
import com.briroto.stub.server.TicketEndpoints;
import com.briroto.stub.server.UserEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EnRoute's jobs as an app runs them: a manager made by EnRouteFactory on the stub server, an
 * agent of the data file's organisations (a fresh copy per test, see agents()), the core SDK it
 * starts on the agent's core account.
 */
@RunWith(RobolectricTestRunner.class)
public class EnRouteTest
{
    private static final long DAY = 86400000L;

    @Before
    public void grantLocation()
    {
        shadowOf((Application)TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopWhatAFailureLeftRunning()
    {
        if ((null != _manager) && _manager.isStarted())
        {
            _manager.stop();
        }
        if (null != BrirotoService._briroto)
        {
            BrirotoService._briroto.stop();
        }
    }

    /**
     * Job 1: a manager starts only with an authentication mode, asks for a login, counts its
     * active calls, and is used up once stopped.
     */
    @Test
    public void theManagerStartsWithAModeAndIsUsedUpWhenStopped()
    {
        TestSupport.installApp();
        GEnRouteManager manager = EnRouteFactory.createEnRouteManager(TestSupport.context());
        manager.addListener(_events);
        manager.setBaseUrl(TestSupport.server().host());
        assertFalse(manager.start());
        manager.setAuthenticationMode(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        assertTrue(manager.start());
        assertEquals("1/4 1/64", _events.toString());
        assertTrue(manager.isLoginNeeded());

        manager.setActive(true);
        manager.setActive(true);
        manager.setActive(false);
        assertTrue(manager.isActive());
        manager.setActive(false);
        assertFalse(manager.isActive());

        manager.stop();
        assertEquals("1/4 1/64 1/8", _events.toString());
        assertFalse(manager.start());
    }

    /**
     * Jobs 2, 5: an agent logs in with its credentials; the organisation and agent load, the core
     * SDK starts logged in to the agent's core account and the first sync ends in SYNCED; a stop
     * right after a call leaves nothing to run.
     */
    @Test
    public void anAgentLogsInAndSyncs()
    {
        GEnRouteManager manager = loggedIn("driver" + agents("t2"), "driver-pass");
        assertEquals("Harbour Deliveries", manager.getOrganization().getName());
        GAgent agent = manager.getLoggedInAgent();
        assertEquals("Sam Driver", agent.getName());
        assertTrue(manager.getBriroto().isStarted());
        assertEquals(agent.getBrirotoUsername(), manager.getBriroto().getUserManager().getSelf().getId());
        assertTrue(_events.has(1, 1));

        // A call made just before a stop: the post scheduled for it goes with the stop
        assertTrue(waitFor(() -> 2 == manager.getTaskManager().getTasks().length()));
        manager.getTaskManager().refresh();
        manager.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Job 2 and the app-build check: a wrong password, or an app older than the organisation's
     * minimum build, ends in LOGGED_OUT and a stopped manager.
     */
    @Test
    public void aWrongPasswordOrAnOldBuildEndsLoggedOut()
    {
        String suffix = agents("t2f");
        GEnRouteManager manager = start(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        assertTrue(manager.loginWithCredentials("driver" + suffix, "wrong"));
        assertTrue(waitFor(() -> _events.has(1, 8)));
        assertEquals((long)EnRouteConstants.LOGOUT_REASON_INVALID_CREDENTIALS, _events.find(1, 2)[2]);

        _events.clear();
        start(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        PackageInfo info = shadowOf(TestSupport.context().getPackageManager())
                .getInternalMutablePackageInfo(TestSupport.context().getPackageName());
        info.versionCode = 0;
        assertTrue(_manager.loginWithCredentials("driver" + suffix, "driver-pass"));
        assertTrue(waitFor(() -> _events.has(1, 8)));
        assertEquals((long)EnRouteConstants.LOGOUT_REASON_OLD_VERSION, _events.find(1, 2)[2]);
        assertFalse(_events.has(1, 16));
    }

    /**
     * Job 3: the host app's token logs in; when the server refuses it, the batch waits and the
     * host is asked for a new token, after which the refused call goes again.
     */
    @Test
    public void aHostTokenLogsInAndIsAskedForAgainWhenRefused()
    {
        String username = "driver" + agents("t3");
        String token = apiLogin(username, "driver-pass");
        GEnRouteManager manager = start(EnRouteConstants.AUTH_MODE_TOKEN);
        assertTrue(manager.loginWithToken(token, System.currentTimeMillis() + DAY));
        assertTrue(_events.toString(), waitFor(() -> _events.has(1, 16)));
        assertTrue(_events.has(1, 1));
        GTaskManager tasks = manager.getTaskManager();
        assertTrue(waitFor(() -> 2 == tasks.getTasks().length()));
        tasks.addListener(_events);

        api("GET", "account/logout", token, null);
        manager.refresh();
        assertTrue(waitFor(() -> 2 == _events.count(1, 64)));
        assertFalse(_events.has(2, 1));

        assertTrue(manager.loginWithToken(apiLogin(username, "driver-pass"), System.currentTimeMillis() + DAY));
        assertTrue(waitFor(() -> _events.has(2, 1)));
        assertFalse(_events.has(1, 2));
    }

    /**
     * A logout while the host is asked for a new token still ends in a stop: the core SDK holds
     * its calls until then, so the logout does not wait for its unregister.
     */
    @Test
    public void aLogoutWhileAskedForANewTokenStillStops()
    {
        String username = "driver" + agents("t3b");
        String token = apiLogin(username, "driver-pass");
        GEnRouteManager manager = start(EnRouteConstants.AUTH_MODE_TOKEN);
        assertTrue(manager.loginWithToken(token, System.currentTimeMillis() + DAY));
        manager.registerDeviceToken("token-3", "google");
        assertTrue(waitFor(() -> _events.has(1, 16)));
        Map<String, String> devices = TestSupport.server().area(UserEndpoints.class)
                .devices(manager.getLoggedInAgent().getBrirotoUsername());
        assertTrue(waitFor(() -> "token-3".equals(devices.get("google"))));
        api("GET", "account/logout", token, null);
        manager.refresh();
        assertTrue(waitFor(() -> 2 == _events.count(1, 64)));

        manager.logout(EnRouteConstants.LOGOUT_REASON_USER_ACTION);
        assertTrue(waitFor(() -> _events.has(1, 8)));
    }

    /**
     * Job 4: a new manager reuses the stored token; logging out ends it on the server, takes the
     * device token back and leaves the next manager asking for a login.
     */
    @Test
    public void logoutEndsTheSessionEverywhere()
    {
        String username = "driver" + agents("t4");
        loggedIn(username, "driver-pass").stop();
        _events.clear();

        GEnRouteManager manager = start(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        manager.registerDeviceToken("token-4", "google");
        manager.registerDeviceToken("token-4a", "amazon");
        assertFalse(_events.has(1, 64));
        assertTrue(waitFor(() -> _events.has(1, 16)));
        String token = manager.getEnRouteToken();
        Map<String, String> devices = TestSupport.server().area(UserEndpoints.class)
                .devices(manager.getLoggedInAgent().getBrirotoUsername());
        assertTrue(waitFor(() -> "token-4".equals(devices.get("google")) && "token-4a".equals(devices.get("amazon"))));

        // Right after the login: the core SDK's start-up calls may still be out
        manager.logout(EnRouteConstants.LOGOUT_REASON_USER_ACTION);
        assertTrue(waitFor(() -> _events.has(1, 8)));
        assertEquals((long)EnRouteConstants.LOGOUT_REASON_USER_ACTION, _events.find(1, 2)[2]);
        assertEquals("invalid_token", api("GET", "agent/self", token, null).get("error"));
        assertTrue(waitFor(devices::isEmpty));

        _events.clear();
        start(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        assertTrue(_events.has(1, 64));
    }

    /**
     * Job 6: a server message pushed to the agent's core account (partner 2152) refreshes the
     * tasks and shows its notification; a refresh push refreshes.
     */
    @Test
    public void pushedServerMessagesRefreshAndNotify()
    {
        GEnRouteManager manager = loggedIn("driver" + agents("t6"), "driver-pass");
        GTaskManager tasks = manager.getTaskManager();
        tasks.addListener(_events);
        assertTrue(waitFor(() -> _events.has(2, 1)));
        String self = manager.getLoggedInAgent().getBrirotoUsername();

        manager.handleRemoteNotification("{\"type\":\"n_data_value\",\"id\":\"" + self + "\",\"data\":{\"t\":"
                + System.currentTimeMillis() + ",\"pid\":2152,\"n\":\"message\",\"v\":{\"name\":\"task_assigned\"}}}");
        assertTrue(waitFor(() -> 2 == _events.count(2, 1)));
        assertEquals("task_assigned", ((GPrimitive)_events.find(1, 32)[2]).getString("name"));

        manager.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"history\"}");
        assertTrue(waitFor(() -> 3 == _events.count(2, 1)));
        assertEquals(1, _events.count(1, 32));
    }

    /**
     * Job 7: a manual refresh brings a task started elsewhere (the agent's other device).
     */
    @Test
    public void aRefreshBringsWhatChangedOnTheServer()
    {
        GEnRouteManager manager = loggedIn("driver" + agents("t7"), "driver-pass");
        GTaskManager tasks = manager.getTaskManager();
        tasks.addListener(_events);
        assertTrue(waitFor(() -> 2 == tasks.getTasks().length()));
        GTask task = tasks.getTasks().at(1);
        api("GET", "task/" + task.getId() + "/start?type=source&duration=3600000", manager.getEnRouteToken(), null);
        manager.refresh();
        assertTrue(waitFor(() -> _events.has(2, 2)));
        assertEquals(task, _events.find(2, 2)[2]);
        assertNotNull(task.getOperation());
    }

    /**
     * Job 7: in the session organisation (auto_refresh), an active manager refreshes by itself
     * each period.
     */
    @Test
    public void anActiveManagerRefreshesEachPeriod()
    {
        GEnRouteManager manager = loggedIn("technician" + agents("t7a"), "technician-pass");
        GSessionManager sessions = manager.getSessionManager();
        sessions.addListener(_events);
        // Becoming active refreshes at once, after the refresh of the first sync
        manager.setActive(true);
        assertTrue(waitFor(() -> 2 <= _events.count(4, 1)));
        GSession session = sessions.getSessions().at(0);
        long first = session.getTasks().at(0).getId();
        long second = session.getTasks().at(1).getId();
        api("POST", "session/" + session.getId() + "/update", manager.getEnRouteToken(),
                Json.obj("tasks", Json.arr(Json.obj("task_id", second, "rank", 0), Json.obj("task_id", first, "rank", 1))));
        later(300000);
        assertTrue(waitFor(() -> second == sessions.getSessions().at(0).getTasks().at(0).getId()));
    }

    /**
     * Jobs 8, 16: the agent's tasks load; a started task gets an operation whose ticket the core
     * SDK holds (the one the server shared for the agent's core account), which ObjectEncoder
     * encodes; completing the operation ends the task and the ticket.
     */
    @Test
    public void aStartedTaskSharesATicketAndItsCompletionEndsIt()
    {
        GEnRouteManager manager = loggedIn("driver" + agents("t8"), "driver-pass");
        GTaskManager tasks = manager.getTaskManager();
        tasks.addListener(_events);
        assertTrue(waitFor(() -> 2 == tasks.getTasks().length()));
        GTask task = tasks.getTasks().at(0);
        assertEquals("Parcel to Pike Place", task.getDescription());

        assertTrue(tasks.startTask(task));
        assertTrue(waitFor(() -> _events.has(2, 2)));
        // The core SDK reads its tickets again a while after the start
        later(Config.MANUAL_REFRESH_DELAY());
        assertTrue(waitFor(() -> null != task.getOperation().getTicket()));
        GOperation operation = task.getOperation();
        GTicket ticket = operation.getTicket();
        assertEquals(operation.getTicketId(), ticket.getId());
        assertEquals("Pike Place", ticket.getDestination().getName());
        assertNotNull(tickets().ticket(ticket.getId()));

        GPrimitive encoded = ObjectEncoder.valueToPrimitive(task);
        assertEquals("Parcel to Pike Place", encoded.getString("description"));
        assertEquals(ticket.getId(), encoded.get("operation").get("ticket").getString("id"));
        assertEquals("Pike Place", encoded.get("operation").get("ticket").get("destination").getString("name"));

        assertTrue(tasks.completeOperation(operation));
        assertTrue(waitFor(() -> _events.has(2, 8)));
        assertEquals(1, tasks.getTasks().length());
        assertTrue((Long)tickets().ticket(ticket.getId()).get("end_time") <= System.currentTimeMillis());
        later(Config.MANUAL_REFRESH_DELAY());
        assertTrue(waitFor(() -> !ticket.isActive()));
    }

    /**
     * Job 9: the agent's session loads and is the one recommended; started, it has an operation
     * whose ticket the core SDK holds; completed, its ticket ends.
     */
    @Test
    public void aSessionStartsWithItsTicketAndCompletes()
    {
        GEnRouteManager manager = loggedIn("technician" + agents("t9"), "technician-pass");
        GSessionManager sessions = manager.getSessionManager();
        sessions.addListener(_events);
        assertTrue(waitFor(() -> 1 == sessions.getSessions().length()));
        GSession session = sessions.getSessions().at(0);
        assertEquals("Morning round", session.getDescription());
        assertEquals(2, session.getTasks().length());
        assertEquals(session, sessions.getRecommendedSession());
        assertFalse(sessions.anyActiveSessions());

        sessions.startSession(session);
        assertTrue(waitFor(() -> _events.has(4, 2)));
        assertTrue(sessions.anyActiveSessions());
        manager.refresh();
        assertTrue(waitFor(() -> null != session.getOperation().getTicket()));
        GTicket ticket = session.getOperation().getTicket();
        assertTrue(ticket.isActive());

        sessions.completeSession(session, 1);
        assertTrue(waitFor(() -> _events.has(4, 8)));
        assertEquals(0, sessions.getSessions().length());
        assertTrue((Long)tickets().ticket(ticket.getId()).get("end_time") <= System.currentTimeMillis());
    }

    /**
     * Job 10 and the stage order: departure, then Live and Arrived for each task, then the
     * return; each stage arms its trigger in the core SDK and sets the tasks' phases on the
     * server; the auto-finish trigger ends the Arrived stage with the final phase.
     */
    @Test
    public void theStageManagerLeadsThroughTheSession()
    {
        GEnRouteManager manager = loggedIn("technician" + agents("t10"), "technician-pass");
        GSessionManager sessions = manager.getSessionManager();
        sessions.addListener(_events);
        assertTrue(waitFor(() -> 1 == sessions.getSessions().length()));
        GSession session = sessions.getSessions().at(0);
        GStageManager stages = sessions.getStageManager();
        sessions.setCurrentSession(session);
        assertEquals(6, stages.getStageCount());
        assertEquals(0, stages.getCurrentStage());
        assertNull(stages.getTask(0));
        assertEquals(session.getTasks().at(0), stages.getTask(2));
        assertEquals(session.getTasks().at(1), stages.getTask(3));
        assertNull(stages.getTask(5));
        assertEquals("[enroute_departure_]", triggers(manager));
        sessions.setCurrentSession(null);
        sessions.setCurrentSession(session);
        assertEquals("[enroute_departure_]", triggers(manager));
        stages.nextTask();
        assertEquals(1, stages.getCurrentStage());
        assertEquals(0, stages.previousStage());
        assertEquals("[enroute_departure_]", triggers(manager));

        sessions.startSession(session);
        assertTrue(waitFor(() -> 1 == stages.getCurrentStage()));
        assertEquals(0, stages.getCurrentTaskIndex());
        assertEquals("[enroute_arrived_]", triggers(manager));
        // The tasks' operations and tickets come with the next refresh
        manager.refresh();
        assertTrue(waitFor(() -> (null != stages.getTask(1).getOperation()) && (null != stages.getTask(1).getOperation().getTicket())
                && (null != stages.getTask(3).getOperation()) && (null != stages.getTask(3).getOperation().getTicket())));

        assertEquals(2, stages.nextStage());
        assertEquals(1, stages.getCurrentTaskSubstage());
        assertEquals("[enroute_auto_finished_]", triggers(manager));
        assertTrue(waitFor(() -> "arrived,eta".equals(serverPhases(manager))));

        later(600000);
        assertTrue(waitFor(() -> 3 == stages.getCurrentStage()));
        assertTrue(waitFor(() -> "completed,live".equals(serverPhases(manager))));
        stages.nextTask();
        assertEquals(5, stages.getCurrentStage());
        assertEquals("[enroute_return_]", triggers(manager));
        assertEquals(4, stages.previousStage());
        stages.nextStage();

        // Back at the base, the session completes
        entered(trigger(manager));
        assertTrue(waitFor(() -> _events.has(4, 8)));
        assertEquals(0, sessions.getSessions().length());
    }

    /**
     * Job 11: with routing on, the ETA to the active task, from the agent's location, goes to
     * that task's ticket.
     */
    @Test
    public void theActiveTaskGetsAnEtaFromTheAgentsLocation()
    {
        GEnRouteManager manager = loggedIn("technician" + agents("t11"), "technician-pass");
        GSessionManager sessions = manager.getSessionManager();
        sessions.addListener(_events);
        assertTrue(waitFor(() -> 1 == sessions.getSessions().length()));
        GSession session = sessions.getSessions().at(0);
        sessions.setCurrentSession(session);
        sessions.startSession(session);
        assertTrue(waitFor(() -> _events.has(4, 2)));
        manager.refresh();
        GTask task = session.getTasks().at(0);
        assertTrue(waitFor(() -> (null != task.getOperation()) && (null != task.getOperation().getTicket())));
        fix(45.5231, -122.6765);

        later(60000);
        assertTrue(waitFor(() -> task.getOperation().getTicket().getEta() > 0));
    }

    /**
     * Job 12: the ETA planner sums each leg and the stopover time along the stops.
     */
    @Test
    public void theEtaPlannerSumsLegsAndStopovers()
    {
        GEnRouteManager manager = loggedIn("driver" + agents("t12"), "driver-pass");
        GEtaPlanner planner = manager.getEtaPlanner();
        planner.addListener(_events);
        GVector<Object> stops = new GVector<>();
        stops.addElement(BrirotoFactory.createPlace(47.6090, -122.3403, "Pike Place"));
        stops.addElement(BrirotoFactory.createPlace(47.6205, -122.3493, "Space Needle"));
        planner.query(BrirotoFactory.createPlace(47.6097, -122.3422, "Harbour depot"), stops, 60000);
        assertTrue(waitFor(() -> _events.has(7, 1) && !((GVector<?>)_events.find(7, 1)[2]).contains(-1L)));
        @SuppressWarnings("unchecked")
        GVector<Long> etas = (GVector<Long>)_events.find(7, 1)[2];
        assertEquals(2, etas.size());
        assertTrue(etas.at(0) > 60000);
        assertTrue(etas.at(1) > etas.at(0) + 60000);
    }

    /**
     * Job 13: an administrator lists the organisation's agents, creates one that can then log
     * in, renames it and deletes it.
     */
    @Test
    public void anAdministratorManagesAgents()
    {
        String suffix = agents("t13");
        GEnRouteManager manager = loggedIn("dispatcher" + suffix, "dispatch-pass");
        GAgentManager agents = manager.getAgentManager();
        agents.addListener(_events);
        agents.refresh();
        assertTrue(waitFor(() -> _events.has(3, 1)));
        assertEquals(2, agents.getAgents().length());

        agents.createAgent("courier" + suffix, "Casey Courier", "courier-pass");
        assertTrue(waitFor(() -> _events.has(3, 2)));
        GAgent courier = (GAgent)_events.find(3, 2)[2];
        assertEquals(3, agents.getAgents().length());
        assertNotNull(apiLogin("courier" + suffix, "courier-pass"));

        agents.updateAgentName(courier, "Casey Carrier");
        assertTrue(waitFor(() -> _events.has(3, 8)));
        assertEquals("Casey Carrier", agents.findAgentById(courier.getId()).getName());

        agents.deleteAgent(courier);
        assertEquals(2, agents.getAgents().length());
        assertTrue(waitFor(() -> "invalid_credentials".equals(
                api("POST", "account/login", null, credentials("courier" + suffix, "courier-pass")).get("error"))));
    }

    /**
     * Job 14: a supervisor sees the agent whose session started (on the agent's device) and,
     * registering it, gets the ticket of that session through its invite.
     */
    @Test
    public void aSupervisorSeesActiveAgentsAndTheirTickets()
    {
        String suffix = agents("t14");
        String token = apiLogin("technician" + suffix, "technician-pass");
        @SuppressWarnings("unchecked")
        Map<String, Object> session = (Map<String, Object>)((List<Object>)api("GET",
                "agent/self/sessions?state=not_completed", token, null).get("body")).get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> started = (Map<String, Object>)api("GET", "session/" + session.get("_id")
                + "/start?type=source&tasks=true&duration=3600000", token, null).get("body");
        @SuppressWarnings("unchecked")
        String code = (String)((Map<String, Object>)started.get("operation")).get("invite_code");

        GEnRouteManager manager = loggedIn("supervisor" + suffix, "supervisor-pass");
        GActiveAgentsManager active = manager.getActiveAgentsManager();
        active.addListener(_events);
        active.refresh();
        assertTrue(waitFor(() -> (null != active.getActiveAgents()) && (1 == active.getActiveAgents().length())
                && (null != active.getActiveAgents().at(0).getAgent())));
        GActiveAgent agent = active.getActiveAgents().at(0);
        assertEquals("Kim Technician", agent.getAgent().getName());

        active.registerActiveAgent(agent);
        assertTrue(waitFor(() -> _events.has(6, 2)));
        assertEquals(code, agent.getTicket().getCode());
        assertEquals(agent.getAgent().getBrirotoUsername(), agent.getTicket().getUser().getId());
    }

    /**
     * Job 15: logged events reach the server a little later, in one upload.
     */
    @Test
    public void diagnosticsAreUploaded()
    {
        String username = "driver" + agents("t15");
        GEnRouteManager manager = loggedIn(username, "driver-pass");
        manager.getDiagnosticsCollector().logEvent("metric", "parcel_scanned", "courier-app", "fleet",
                null, false);
        manager.getDiagnosticsCollector().logEvent("metric", "parcel_loaded", "courier-app", "fleet",
                null, false);
        later(5000);
        assertTrue(waitFor(() -> logCodes(username).endsWith("parcel_scanned,parcel_loaded")));

        // An upload still pending when the manager stops does not run after it
        manager.getDiagnosticsCollector().logEvent("metric", "parcel_delivered", "courier-app", "fleet",
                null, false);
        manager.stop();
        later(5000);
    }

    ////
    // The app's steps
    ////

    private GEnRouteManager loggedIn(String username, String password)
    {
        GEnRouteManager manager = start(EnRouteConstants.AUTH_MODE_CREDENTIALS);
        assertTrue(_events.has(1, 64));
        assertTrue(manager.loginWithCredentials(username, password));
        assertTrue(_events.toString(), waitFor(() -> _events.has(1, 16) || _events.has(1, 2)));
        assertTrue(_events.toString(), _events.has(1, 16));
        return manager;
    }

    private GEnRouteManager start(int authMode)
    {
        TestSupport.installApp();
        _manager = EnRouteFactory.createEnRouteManager(TestSupport.context());
        _manager.addListener(_events);
        _manager.setAuthenticationMode(authMode);
        _manager.setBaseUrl(TestSupport.server().host());
        assertTrue(_manager.start());
        return _manager;
    }

    /**
     * A fresh copy of the data file's organisations for one test; the suffix of its usernames.
     */
    private static String agents(String suffix)
    {
        try
        {
            TestSupport.server().area(EnRouteEndpoints.class).load("-" + suffix);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return "-" + suffix;
    }

    /**
     * Runs what the main looper has due in the given time.
     */
    private static void later(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A GPS fix as the platform reports it.
     */
    private static void fix(double latitude, double longitude)
    {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager)TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the platform does when the device enters the region of a geo trigger (watched with
     * addProximityAlert): it fires the alert's intent with KEY_PROXIMITY_ENTERING.
     */
    private static void entered(GTrigger trigger)
    {
        try
        {
            Method getRegion = trigger.getClass().getMethod("getRegion");
            getRegion.setAccessible(true);
            Intent intent = new Intent("com.briroto.android.hal.proximity.REGION_" + getRegion.invoke(trigger).hashCode());
            intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
            TestSupport.context().sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The EnRoute trigger armed in the core SDK.
     */
    private static GTrigger trigger(GEnRouteManager manager)
    {
        for (GTrigger trigger : manager.getBriroto().getTriggersManager().getLocalTriggers())
        {
            if (trigger.getName().startsWith("enroute"))
            {
                return trigger;
            }
        }
        return null;
    }

    /**
     * The names of the EnRoute triggers armed in the core SDK, without their ids.
     */
    private static String triggers(GEnRouteManager manager)
    {
        List<String> names = new ArrayList<>();
        for (GTrigger trigger : manager.getBriroto().getTriggersManager().getLocalTriggers())
        {
            if (trigger.getName().startsWith("enroute"))
            {
                names.add(trigger.getName().replaceAll("[0-9]+$", ""));
            }
        }
        return names.toString();
    }

    private static TicketEndpoints tickets()
    {
        return TestSupport.server().area(TicketEndpoints.class);
    }

    ////
    // Another client of the EnRoute server (the agent's other device, the host app's backend)
    ////

    /**
     * The phases of the agent's task operations as the server has them, in task order.
     */
    @SuppressWarnings("unchecked")
    private static String serverPhases(GEnRouteManager manager)
    {
        List<String> phases = new ArrayList<>();
        for (Object task : (List<Object>)api("GET", "agent/self/tasks?sort_by=order&operations=true",
                manager.getEnRouteToken(), null).get("body"))
        {
            phases.add((String)((Map<String, Object>)((Map<String, Object>)task).get("operation")).get("phase"));
        }
        return String.join(",", phases);
    }

    @SuppressWarnings("unchecked")
    private static String logCodes(String username)
    {
        List<String> codes = new ArrayList<>();
        for (Object log : TestSupport.server().area(EnRouteEndpoints.class).logs(username))
        {
            codes.add((String)((Map<String, Object>)log).get("code"));
        }
        return String.join(",", codes);
    }

    private static Map<String, Object> credentials(String username, String password)
    {
        return Json.obj("type", "tracking", "username", username, "password", password);
    }

    @SuppressWarnings("unchecked")
    private static String apiLogin(String username, String password)
    {
        Map<String, Object> answer = api("POST", "account/login", null, credentials(username, password));
        return (String)((Map<String, Object>)answer.get("body")).get("access_token");
    }

    /**
     * One call to /api/v1/: the answer's envelope.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> api(String method, String path, String token, Object body)
    {
        try
        {
            HttpsURLConnection connection = (HttpsURLConnection)new URL("https://" + TestSupport.server().host()
                    + "/api/v1/" + path).openConnection();
            connection.setRequestMethod(method);
            if (null != token)
            {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (null != body)
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            return (Map<String, Object>)Json.parse(new String(connection.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records every event of the managers it listens to.
     */
    static class Recorder implements GListener
    {
        @Override
        public synchronized void eventsOccurred(GSource source, int listener, int events, Object extra1, Object extra2)
        {
            _events.add(new Object[] { listener, events, extra1 });
        }

        /**
         * The latest event of the listener with any of the code's bits, or null.
         */
        synchronized Object[] find(int listener, int code)
        {
            for (int i = _events.size() - 1; i >= 0; i--)
            {
                Object[] event = _events.get(i);
                if (((Integer)event[0] == listener) && (0 != ((Integer)event[1] & code)))
                {
                    return event;
                }
            }
            return null;
        }

        boolean has(int listener, int code)
        {
            return null != find(listener, code);
        }

        synchronized int count(int listener, int code)
        {
            int count = 0;
            for (Object[] event : _events)
            {
                count += (((Integer)event[0] == listener) && (0 != ((Integer)event[1] & code))) ? 1 : 0;
            }
            return count;
        }

        synchronized void clear()
        {
            _events.clear();
        }

        @Override
        public synchronized String toString()
        {
            StringBuilder text = new StringBuilder();
            for (Object[] event : _events)
            {
                text.append((0 == text.length()) ? "" : " ").append(event[0]).append('/').append(event[1]);
            }
            return text.toString();
        }

        private final List<Object[]> _events = new ArrayList<>();
    }

    private GEnRouteManager _manager;
    private final Recorder _events = new Recorder();
}
