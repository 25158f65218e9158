package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserMessage;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GAgentManager;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEtaPlanner;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTaskManager;

/**
 * Facade over the SDK lifecycle. start() checks preconditions, then login, then org and agent
 * loading, then initBriroto, then sync. Sub-managers are created lazily and exist only while
 * started.
 */
class TrackingManager
    implements GTrackingManagerPrivate
{
    /**
     * Construct an instance of the SDK tracking manager
     */
    public TrackingManager(GContextHolder contextHolder)
    {
        _contextHolder = contextHolder;
        _handler = LibFactory.createHandler();
        _commonSource = new CommonSource(StaticStrings.str("TrackingManager"), _handler);
        _briroto = new Briroto(contextHolder);
        // Process id is a generated device id with its dashes removed, made once per instance and
        // kept across stop and start.
        _processId = generateProcessId();
        _waitingForSync = false;
        _started = false;
        // Login starts as available so the first credentials or token login after start can go
        // through.
        _loginAvailable = true;
        // Mode 0 means no mode is set, and start() refuses to run until setAuthenticationMode
        // gives a non-zero value.
        _authMode = 0;
    }

    /**
     * @see GTrackingManager.getSdkVersion
     */
    @Override
    public String getSdkVersion()
    {
        // Builds the version string "2.1.18" from its three parts.
        StringBuilder sb = new StringBuilder(10);
        sb.append(2);
        sb.append('.');
        sb.append(1);
        sb.append('.');
        sb.append(18);
        return sb.toString();
    }

    /**
     * @see GTrackingManager.setVersion
     *
     * @param applicationName
     * @param applicationVersion
     */
    @Override
    public void setVersion(String applicationName, String applicationVersion)
    {
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).setVersion(applicationName, applicationVersion);
    }

    /**
     * @see GTrackingManager.setBaseUrl
     *
     * @param baseUrl
     */
    @Override
    public void setBaseUrl(String baseUrl)
    {
        // The base URL can only change before start, because the request manager is started with
        // it. A null URL is ignored.
        if (!isStarted() && baseUrl != null) {
            getRequestManager().setBaseUrl(baseUrl);
        }
    }

    /**
     * @see GTrackingManager.getBaseUrl
     *
     * @return
     */
    @Override
    public String getBaseUrl()
    {
        return (getRequestManager().getBaseUrl());
    }

    /**
     * @see GTrackingManagerPrivate.setAuthenticationMode
     *
     * @param mode
     */
    @Override
    public void setAuthenticationMode(int mode)
    {
        // The mode is read by start() when it starts the request manager, so changes after start
        // are ignored.
        if (!isStarted()) {
            _authMode = mode;
        }
    }

    /**
     * @see GTrackingManagerPrivate.getAuthenticationMode
     *
     * @return The auth mode
     */
    @Override
    public int getAuthenticationMode()
    {
        return _authMode;
    }

    /**
     * @see GTrackingManagerPrivate.registerDeviceToken
     *
     * @param typeName Type name of the token to register
     * @param token    Token value to register
     */
    @Override
    public void registerDeviceToken(String token, String typeName)
    {
        _briroto.registerDeviceToken(typeName, token);
    }

    /**
     * @see GTrackingManagerPrivate.handleRemoteNotification
     *
     * @param serializedMessage Serialized remote notification
     */
    @Override
    public void handleRemoteNotification(String serializedMessage)
    {
        // Push notifications are dropped while stopped. Queued requests are retried first, since a
        // push suggests connectivity.
        if (isStarted()) {
            // Immediately retry any pending network requests
            getRequestManager().getJobQueue().retryAll(false);

            // Pass the notification on for further processing
            _briroto.handleRemoteNotification(serializedMessage);
        }
    }

    /**
     * @see GTrackingManagerPrivate.isLoginNeeded
     *
     * @return True is login is needed
     */
    @Override
    public boolean isLoginNeeded()
    {
        return getRequestManager().isLoginNeeded();
    }

    /**
     * @see GTrackingManagerPrivate.loginWithCredentials()
     *
     * @param username
     * @param password
     * @return The result
     */
    @Override
    public boolean loginWithCredentials(String username, String password)
    {
        boolean result = false;

        // Credentials login requires authentication mode 1
        if (isStarted() && _loginAvailable && 1 == getAuthenticationMode()) {
            _loginAvailable = false;
            // The watchdog runs until orgAndAgentLoaded stops it. Token login does not start it
            // here; beginInitialSync starts it after login succeeds.
            getRequestManager().startJobQueueWatchdog();
            getRequestManager().login(username, password);
            result = true;
        }
        return (result);
    }

    /**
     * @see loginWithToken
     *
     * @param token
     * @param expires
     * @return The result
     */
    @Override
    public boolean loginWithToken(String token, long expires)
    {
        boolean result = false;

        // Token login requires authentication mode 2
        if (isStarted() && _loginAvailable && 2 == getAuthenticationMode()) {
            _loginAvailable = false;
            getRequestManager().login(token, expires);
            result = true;
        }
        return (result);
    }

    /**
     * @see GTrackingManagerPrivate.beginInitialSync
     */
    @Override
    public void beginInitialSync()
    {
        getRequestManager().startJobQueueWatchdog();
        // Org and agent loading must follow the watchdog start, because orgAndAgentLoaded stops
        // the watchdog.
        loadOrgAndAgent();
    }

    /**
     * @see GTrackingManagerPrivate.logout
     *
     * @param reason Reason logout was initiated
     */
    @Override
    public void logout(int reason)
    {
        // Logging out while a login is still needed is ignored, since there is no server session
        // to end.
        if (isStarted() && !isLoginNeeded()) {
            logoutInternal(reason);
        }
    }

    /**
     * Private logout
     *
     * @param reason Reason logout was initiated
     */
    private void logoutInternal(int reason)
    {
        // Login is made available again first, so listeners handling the logged-out event can
        // start a new login.
        _loginAvailable = true;
        loggedOut(reason);

        // Unregister all push notification tokens before logging out
        _briroto.unregisterAllDeviceTokens();

        // Call after unregistering push notifications
        performLogout(reason);
    }

    /**
     * @see GTrackingManager.start
     *
     * @return True if the SDK was able to successfully start
     */
    @Override
    public boolean start()
    {
        boolean result = false;

        // The do/while(false) lets each failed check break out to a single return.
        do {
            if (isStarted()) {
                result = false;
                break;
            }

            // An authentication mode must be set
            if (0 == _authMode) {
                result = false;
                break;
            }

            if (null == _commonSource) {
                result = false;
                break;
            }

            // _started must be true before the diagnostics and request managers start, because
            // getters and listeners check isStarted().
            _started = true;
            started();

            ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).start(Helpers.wrapThis(this), _contextHolder);
            
            getRequestManager().start(Helpers.wrapThis(this), _contextHolder, _authMode);

            // With no stored session, listeners get an authentication-needed event. Otherwise
            // login is skipped and sync begins.
            if (getRequestManager().isLoginNeeded()) {
                requestUpdatedToken();
            } else {
                // A session already exists, so a new login is blocked until logout or a token
                // request.
                _loginAvailable = false;
                beginInitialSync();
            }

            result = true;
        } while (false);

        return result;
    }

    /**
     * @see GTrackingManager.stop
     */
    @Override
    public void stop()
    {
        // A local stop passes false, so the platform is not told that a server logout happened.
        stopInternal(false);
    }

    /**
     * Private stop
     *
     * @param serverLogout True when stopping after a successful logout
     */
    private void stopInternal(boolean serverLogout)
    {
        // Sub-managers are stopped and nulled so the lazy getters build fresh ones after a
        // restart.
        if (isStarted()) {

            // Stop request manager
            if (null != _requestManager) {
                _requestManager.stop();
                _requestManager = null;
            }

            // Stop task manager
            if (null != _taskManager) {
                _taskManager.stop();
                _taskManager = null;
            }

            // Stop session manager
            if (null != _sessionManager) {
                _sessionManager.stop();
                _sessionManager = null;
            }

            // Stop agent manager
            if (null != _agentManager) {
                _agentManager.stop();
                _agentManager = null;
            }

            // Stop active agents manager
            if (null != _activeAgentsManager) {
                _activeAgentsManager.stop();
                _activeAgentsManager = null;
            }

            // Stop ETA planner
            if (null != _etaPlanner) {
                _etaPlanner.stop();
                _etaPlanner = null;
            }

            // Stop diagnostics collector
            if (null != _diagnosticsCollector) {
                _diagnosticsCollector.stop();
                _diagnosticsCollector = null;
            }

            // Platform services go down after the managers and before the stopped event.
            teardownBriroto(serverLogout);

            _started = false;
            // The stopped event must fire before _commonSource is cleared, or listeners would
            // never receive it.
            stopped();

            // After this, add and remove listener return false and events are dropped until a new
            // instance exists; start() refuses when _commonSource is null.
            CommonSource.removeAllListeners(_commonSource);
            _commonSource = null;

            _organization = null;
            _agent = null;
        }
    }

    /**
     * @see GTrackingManager.isStarted
     *
     * @return True if the SDK was successfully started
     */
    @Override
    public boolean isStarted()
    {
        return (_started);
    }

    /**
     * @see GTrackingManager.setActive
     *
     * @param active
     */
    @Override
    public void setActive(boolean active)
    {
        // Calls are reference counted. For example, two true calls and then one false call still
        // leave the manager active. The count is clamped at 0, so extra false calls do nothing.
        _activeReferences += (active) ? 1 : -1;
        if (_activeReferences <= 0)
        {
            _activeReferences = 0;
            _briroto.setBrirotoActive(false);
            if (isStarted()) {
                getRequestManager().getJobQueue().setActive(false);
            }
            if (_periodicRefresher != null) {
                _periodicRefresher.disable();
            }
        }
        else if (1 == _activeReferences && active)
        {
            _briroto.setBrirotoActive(true);
            if (isStarted()) {
                getRequestManager().getJobQueue().setActive(true);
            }
            if (_periodicRefresher != null) {
                _periodicRefresher.enable();
            }
        }
    }

    /**
     * @see GTrackingManager.isActive
     *
     * @return
     */
    @Override
    public boolean isActive()
    {
        return (_activeReferences > 0);
    }

    /**
     * @see GTrackingManager.refresh
     */
    @Override
    public void refresh()
    {
        // Refresh does nothing until both profiles are loaded and login is no longer needed. It
        // then picks the session or task manager from the org config.
        if (isStarted() && _organization != null && _agent != null && !getRequestManager().isLoginNeeded()) {
            GOrgConfig config = _organization.getConfig();
            if (config.isSessionModeEnabled()) {
                getSessionManager().refresh();
            } else {
                getTaskManager().refresh();
            }
        }
    }

    /**
     * @see GTrackingManager.getOrganization
     *
     * @return The organization instance after it has been loaded.  This will be null until
     * the start() method has been called and the instance for this account has been loaded
     * from the server.
     */
    @Override
    public GOrganization getOrganization()
    {
        return(_organization);
    }

    /**
     * @see GTrackingManager.getLoggedInAgent
     *
     * @return Current agent's profile, or null if not available (yet)
     */
    @Override
    public GAgent getLoggedInAgent()
    {
        return(_agent);
    }

    /**
     * @see GTrackingManager.getTaskManager
     *
     * @return Task manager for this account
     */
    @Override
    public GTaskManager getTaskManager()
    {
        GTaskManagerPrivate result = null;

        // Returns null while stopped. The manager is created on first use with the current
        // instance.
        if (isStarted()) {
            if (null == _taskManager) {
                _taskManager = new TaskManager();
                _taskManager.start(Helpers.wrapThis(this));
            }
            result = _taskManager;
        }

        return(result);
    }

    /**
     * @see GTrackingManager.getAgentManager
     *
     * @return Agent manager for this account
     */
    @Override
    public GAgentManager getAgentManager()
    {
        GAgentManagerPrivate result = null;

        if (isStarted()) {
            if (null == _agentManager) {
                _agentManager = new AgentManager();
                // The agent manager keeps the organization as it is at first creation, which may
                // be null if called before the org loads.
                _agentManager.start(Helpers.wrapThis(this), _organization);
            }
            result = _agentManager;
        }

        return(result);
    }

    /**
     * @see GTrackingManager.getSessionManager
     *
     * @return Session manager for this account
     */
    @Override
    public GSessionManager getSessionManager()
    {
        GSessionManagerPrivate result = null;

        if (isStarted()) {
            if (null == _sessionManager) {
                _sessionManager = new SessionManager();
                // The session manager keeps the agent as it is at first creation, which may still
                // be null before the profile loads.
                _sessionManager.start(Helpers.wrapThis(this), _agent);
            }
            result = _sessionManager;
        }

        return(result);
    }

    /**
     * @see GTrackingManager.getActiveAgentsManager
     *
     * @return Active agents manager for this account
     */
    @Override
    public GActiveAgentsManager getActiveAgentsManager()
    {
        GActiveAgentsManagerPrivate result = null;

        if (isStarted()) {
            if (null == _activeAgentsManager) {
                _activeAgentsManager = new ActiveAgentsManager();
                _activeAgentsManager.start(Helpers.wrapThis(this), _organization);
            }
            result = _activeAgentsManager;
        }

        return(result);
    }

    /**
     * @see GTrackingManager.getEtaPlanner
     *
     * @return ETA planner for this account
     */
    @Override
    public GEtaPlanner getEtaPlanner()
    {
        GEtaPlanner result = null;

        if (isStarted()) {
            if (null == _etaPlanner) {
                _etaPlanner = new EtaPlanner(Helpers.wrapThis(this));
            }
            result = _etaPlanner;
        }

        return(result);
    }

    /**
     * @see GTrackingManager.getRequestManager
     *
     * @return The request manager which is responsible for any API calls to the server
     */
    @Override
    public GRequestManager getRequestManager()
    {
        // Created even when stopped, so settings like the base URL can be applied before start().
        if (null == _requestManager) {
            _requestManager = new RequestManager();
        }
        return _requestManager;
    }

    /**
     * @see GTrackingManager.getDiagnosticsCollector
     *
     * @return The collector responsible for various logs
     */
    @Override
    public GDiagnosticsCollector getDiagnosticsCollector()
    {
        if (null == _diagnosticsCollector) {
            _diagnosticsCollector = new DiagnosticsCollector();
        }
        return _diagnosticsCollector;
    }

    /**
     * @see GTrackingManagerPrivate.getBriroto
     *
     * @return The wrapped platform instance
     */
    @Override
    public GBriroto getBriroto()
    {
        return _briroto.getBriroto();
    }

    /**
     * @see GTrackingManager.refreshBriroto
     */
    @Override
    public void refreshBriroto()
    {
        _briroto.refresh();
    }

    /**
     * @see GTrackingManagerPrivate.platformWasSynced
     */
    @Override
    public void platformWasSynced()
    {
        // Runs only once per initBriroto. Later sync callbacks are ignored until the next init.
        if (_waitingForSync)
        {
            // No longer waiting for sync
            _waitingForSync = false;

            // Set up avatars
            final String brirotoUrl = _briroto.getBriroto().getUserManager().getSelf().getAvatar().getUrl();
            // Depends on _agent set by initBriroto, which also sets _waitingForSync.
            _agent.setBrirotoAvatarUrl(brirotoUrl);

            // If we're NOT listening to all events that occurred before this session, then we'll need to
            // simulate a series of user listener "ticket add" events for any tasks that were loaded.
            final GHistoryManager historyManager = _briroto.getBriroto().getHistoryManager();
            // When pre-sync events are off, the ticket listener would miss tasks loaded before
            // this point, so add events are replayed to it.
            if (!historyManager.arePreSyncEventsEnabled())
            {
                historyManager.simulateAddedEvents(_ticketListener);
            }

            // Log diagnostics, refresh and fire the synced notification
            logVersionInformation();
            checkLocationState();
            refresh();
            synced();
        }
    }

    /**
     * @see GTrackingManagerPrivate.platformLocationFix
     */
    @Override
    public void platformLocationFix()
    {
        if (!isActive()) {
            // While inactive, a location fix in background mode 1 is used as a chance to retry
            // queued requests.
            if (1 == Concurrent.getBackgroundMode()) {
                getRequestManager().getJobQueue().retryAll(false);
            }
        }
    }

    /**
     * @see GTrackingManagerPrivate.triggerXoAUpdate
     */
    @Override
    public void triggerXoAUpdate()
    {
        // The XoA listener exists only when phase support was enabled in initBriroto.
        if (null != _xoAListener) {
            _briroto.getBriroto().getHistoryManager().triggerXoAUpdate();
        }
    }

    /**
     * @see GTrackingManagerPrivate.brirotoRefreshDelayed
     */
    @Override
    public void brirotoRefreshDelayed()
    {
        _briroto.refreshDelayed(Config.MANUAL_REFRESH_DELAY());
    }

    /**
     * @see GTrackingManagerPrivate.handleUserMessage
     *
     * @param userMessageWrapper
     */
    @Override
    public void handleUserMessage(GUserMessage userMessageWrapper)
    {
        // Messages are ignored until the organization is loaded, because its config picks task or
        // session handling.
        if (null != userMessageWrapper && null != _organization) {
            // Get the message from the wrapper
            GDataRow message = userMessageWrapper.getMessage();
            if (null != message) {
                // Ignore any messages from other partners
                if (2152L == message.getPartnerId()) {
                    GOrgConfig config = _organization.getConfig();
                    if (null != config) {
                        // Determine the message type
                        GPrimitive value = message.getValue();
                        // Custom and refresh messages apply in both modes. Task messages apply in
                        // task mode, and session_assigned only in session mode.
                        String name = value.getString(StaticStrings.str("name"));
                        if (null != name) {
                            // Set up flags
                            boolean refresh = false;
                            boolean notify = false;

                            // Determine which actions to perform
                            if (name.equals("custom_message")) {
                                notify = true;
                            }
                            if (name.equals("refresh")) {
                                refresh = true;
                            }

                            // Process messages for task mode only
                            if (!config.isSessionModeEnabled()) {
                                // If task has been assigned, unassigned or modified, refresh and notify
                                if (name.equals("task_assigned")) {
                                    refresh = true;
                                    notify = true;
                                }
                                else if (name.equals("task_unassigned")) {
                                    refresh = true;
                                    notify = true;
                                }
                                else if (name.equals("task_modified")) {
                                    refresh = true;
                                    notify = true;
                                }
                            }
                            else {
                                // Process messages for session mode only
                                if (name.equals("session_assigned")) {
                                    refresh = true;
                                }
                            }
                            
                            // Refresh runs before the notification, so listeners see the update
                            // already started.
                            if (refresh) {
                                // Call refresh
                                refresh();
                            }

                            if (notify) {
                                // Notify user
                                postNotification(value);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * @see GTrackingManagerPrivate.postNotification
     */
    @Override
    public void postNotification(GPrimitive notificationData)
    {
        showNotification(notificationData);
    }

    /**
     * Log appropriate version information
     */
    private void logVersionInformation()
    {
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).logVersionInformation();
    }

    /**
     * Log current location state diagnostics for the application
     */
    public void checkLocationState()
    {
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).checkLocationState();
    }

    /**
     * Log current push availability state diagnostics for the application
     */
    public void pushAvailabilityChanged()
    {
        ((GDiagnosticsCollectorPrivate)getDiagnosticsCollector()).checkPushAvailability();
    }

    /**
     * @see GTrackingManagerPrivate.getEnRouteToken
     *
     * @returns The access token held by the request manager
     */
    @Override
    public String getEnRouteToken()
    {
        return getRequestManager().getAccessToken();
    }

    /**
     * @see GEventSink.getHandler
     *
     * @return Handler to use to process events
     */
    @Override
    public GHandler getHandler()
    {
        return(_handler);
    }

    /**
     * @see getProcessId
     *
     * @returns The process id
     */
    @Override
    public String getProcessId()
    {
        return _processId;
    }
    
    /**
     * @see GTrackingManagerPrivate.getTaskManagerPrivate
     *
     * @return The private task manager reference
     */
    @Override
    public GTaskManagerPrivate getTaskManagerPrivate()
    {
        return (GTaskManagerPrivate)getTaskManager();
    }

    /**
     * Generate a process id
     *
     * @returns The process id
     */
    private String generateProcessId()
    {
        // Dashes are removed so the id is a single run of characters.
        return Platform.generateDeviceId().replace("-", "");
    }
    
    /**
     * Implementation of add listener method allowing clients to listen for state
     * changes, authentication requests, etc.
     *
     * @see GEventSink.addListener
     *
     * @return Whether listener was successfully added or not
     */
    @Override
    public boolean addListener(GListener listener)
    {
        return((null == _commonSource) ? false : _commonSource.addListener(listener));
    }

    /**
     * Implementation of remove listener method
     *
     * @see GEventSink.removeListener
     *
     * @return Whether listener was successfully removed or not
     */
    @Override
    public boolean removeListener(GListener listener)
    {
        return((null == _commonSource) ? false : _commonSource.removeListener(listener));
    }

    /**
     * Implementation of get listeners all method
     *
     * @see GEventSink.getListeners
     *
     * @return Array of attached listeners, or null if the event source is gone
     */
    @Override
    public GArray<GListener> getListeners()
    {
        return((null == _commonSource) ? null : _commonSource.getListeners());
    }

    /**
     * Forwards events to all attached listeners.
     *
     * @param source Object to be passed as "source" in events
     * @param id     Source id of the event
     * @param code   Event code
     * @param info   Object containing additional information about event
     * @param extra  Auxiliary info
     */
    @Override
    public void eventsOccurred(GSource source, int id, int code, Object info, Object extra)
    {
        if (null != _commonSource) {
            _commonSource.eventsOccurred(source, id, code, info, extra);
        }
    }

    /**
     * Initialize Briroto
     */
    private void initBriroto()
    {
        // Needs both _organization and _agent. It is only called from orgAndAgentLoaded, after
        // both are set.
        _briroto.start(Helpers.wrapThis(this), _contextHolder, _organization, _agent.getBrirotoUsername(), _agent.getBrirotoPassword(), _agent.getBrirotoDeviceId());

        // If driver is currently active, then make sure the platform instance gets set active as well
        if (_activeReferences > 0) {
            _briroto.getBriroto().setActive(true);
        }

        // Register all device tokens for push notifications
        _briroto.registerAllDeviceTokens();

        // Optional services
        GOrgConfig config = _organization.getConfig();
        if (config.shouldAutoExtend()) {
            _ticketExtender = new TicketExtender();
            _ticketExtender.start(Helpers.wrapThis(this));
            _briroto.getBriroto().addListener(_ticketExtender);
        }
        // Created before the sync check below, because platformWasSynced may replay events to it.
        _ticketListener = new TicketListener(Helpers.wrapThis(this));
        _briroto.getBriroto().addListener(_ticketListener);
        if (config.isPhaseSupportEnabled()) {
            _xoAListener = new XoAListener();
            _briroto.getBriroto().getHistoryManager().setXoAListener(_xoAListener);
        }
        GOrgConfig orgConfig = _organization.getConfig();
        if (orgConfig.shouldAutoRefresh()) {
            // The refresher runs only while the driver is active; setActive turns it on and off
            // later.
            _periodicRefresher = new AutoRefresher(Helpers.wrapThis(this), orgConfig.getAutoRefreshPeriod());

            // If driver is currently active, then make sure monitoring starts
            if (isActive()) {
                _periodicRefresher.enable();
            }
        }
        _platformListener = new PlatformListener();
        _platformListener.start(Helpers.wrapThis(this));

        // Waiting for _briroto to sync
        _waitingForSync = true;

        // If already synced, then indicate it
        final GHistoryManager historyManager = _briroto.getBriroto().getHistoryManager();
        // If the platform is already synced, no later sync event will come, so the sync handling
        // runs now.
        if (historyManager.isSynced()) {
            platformWasSynced();
        }
    }

    /**
     * Free any resources used for services started in initBriroto
     */
    private void teardownBriroto(boolean serverLogout)
    {
        // Shut down details associated with platform listener
        _xoAListener = null;
        if (null != _platformListener) {
            _platformListener.stop();
            _platformListener = null;
        }
        _ticketListener = null;
        if (null != _ticketExtender) {
            _ticketExtender.stop();
            _ticketExtender = null;
        }
        if (_periodicRefresher != null) {
            _periodicRefresher.disable();
            _periodicRefresher = null;
        }
        // The platform stops last, after the listeners attached to it are released.
        _briroto.stop(serverLogout);
    }

    /**
     * @see GLoginListener.loginSucceeded
     */
    @Override
    public void loginSucceeded()
    {
        loginCompleted(true, null);
        beginInitialSync();
    }

    /**
     * @see GLoginListener.loginFailed
     *
     * @param error Description of the error
     */
    @Override
    public void loginFailed(String error)
    {
        // Reason 3 is passed for login failure, which resets login availability and fires the
        // logged-out event.
        logoutInternal(3);
    }
    
    @Override
    public void requestUpdatedToken()
    {
        // Allows the next login call, then tells listeners a new token or credentials are needed.
        _loginAvailable = true;
        authenticationNeeded();
    }

    /**
     * Perform a logout
     */
    private void performLogout(int reason)
    {
        getRequestManager().logout(reason);
    }

    /**
     * @see GLoginListener.logoutSucceeded
     */
    @Override
    public void logoutSucceeded()
    {
        // The request manager reported a completed server logout, so a full stop runs with the
        // flag set, once the core SDK has sent the device-token unregisters queued by the logout.
        Runnable stop = new Runnable() {
            @Override
            public void run() {
                stopInternal(true);
            }
        };
        GBrirotoPrivate core = (GBrirotoPrivate)getBriroto();
        if (null == core) {
            stop.run();
        } else {
            core.getServerPost().whenEndpointsSent(stop);
        }
    }

    /**
     * Begin loading data from network server
     */
    private void loadOrgAndAgent()
    {
        // Begin by requesting the organization info
        getRequestManager().addCall(new OrgProfileCall(new OrgProfileTask(Helpers.wrapThis(this))));

        // Get agent info
        getRequestManager().invokeCall(new AgentProfileCall(new AgentProfileTask(Helpers.wrapThis(this))));
    }

    /**
     * All data necessary to init _briroto has been successfully loaded.
     * Finish off login procedure
     */
    private void orgAndAgentLoaded()
    {
        // Loading is done, so the watchdog started in beginInitialSync or credentials login is
        // stopped.
        getRequestManager().stopJobQueueWatchdog();
        
        // Fire the login event for token authentication (mode 2)
        if (2 == _authMode) {
            loginCompleted(true, null);
        }

        initBriroto();
    }

    private static class OrgProfileTask extends ApiCall.ApiListenerBase
    {
        public OrgProfileTask(TrackingManager trackingManagerPrivate)
        {
            _trackingManager = trackingManagerPrivate;
            _trackingManagerPrivate = trackingManagerPrivate;
        }

        @Override
        public void complete(Object response, Object extra)
        {
            _trackingManagerPrivate.orgProfileLoaded((GOrganization)response);
        }

        @Override
        public void failed(String description)
        {
            _trackingManagerPrivate.orgProfileFailedToLoad(description);
        }

        private TrackingManager _trackingManagerPrivate;
    }

    /**
     * Organization profile was successfully loaded
     *
     * @param organization
     */
    protected void orgProfileLoaded(GOrganization organization)
    {
        // Store organization profile
        _organization = organization;
        
        // Check for compatibility of the org config with this build
        if (!Validator.checkAppCompat(_organization, _contextHolder)) {
            // Right now we're logged out so just call the internal logout function
            logoutInternal(2);
        } else if (null != _agent) {
            orgAndAgentLoaded();
        }
    }

    /**
     * Organization profile load failed
     *
     * @param error Description of the error
     */
    protected void orgProfileFailedToLoad(String error)
    {
        // Log out when the organization profile cannot be loaded
        logoutInternal(6);
    }

    private static class AgentProfileTask extends ApiCall.ApiListenerBase
    {
        public AgentProfileTask(TrackingManager trackingManagerPrivate)
        {
            _trackingManager = trackingManagerPrivate;
            _trackingManagerPrivate = trackingManagerPrivate;
        }

        @Override
        public void complete(Object response, Object extra)
        {
            _trackingManagerPrivate.agentProfileLoaded((GAgentPrivate)response);
        }

        @Override
        public void failed(String description)
        {
            _trackingManagerPrivate.agentProfileFailedToLoad(description);
        }

        private TrackingManager _trackingManagerPrivate;
    }

    /**
     * Agent profile was successfully loaded
     *
     * @param agent
     */
    protected void agentProfileLoaded(GAgentPrivate agent)
    {
        _agent = agent;

        // The agent arrived second. If the org is still pending, orgProfileLoaded finishes it.
        if (null != _organization) {
            orgAndAgentLoaded();
        }
    }

    /**
     * Agent profile load failed
     *
     * @param error Description of the error
     */
    protected void agentProfileFailedToLoad(String error)
    {
        // Log out when the agent profile cannot be loaded
        logoutInternal(6);
    }

    /**
     * Fire the login result event
     */
    public void loginCompleted(boolean result, String reason)
    {
        String data = (result) ? null : reason;
        // The event source id is 1. The codes are bit values: 1 login, 2 logged out, 4 started, 8
        // stopped, 16 synced, 32 notification, 64 authentication needed. Login data is null on
        // success.
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 1, data, null);
    }
    
    /**
     * Fire the notification event
     */
    public void showNotification(GPrimitive notificationData)
    {
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 32, notificationData, null);
    }

    /**
     * Fire the started event
     */
    public void started()
    {
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 4, null, null);
    }

    /**
     * Fire the stopped event
     */
    public void stopped()
    {
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 8, null, null);
    }

    /**
     * Fire the synced event
     */
    public void synced()
    {
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 16, null, null);
    }

    /**
     * Fire the logged out event
     */
    public void loggedOut(int reason)
    {
        // The reason is boxed as a long for listeners.
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 2, (long)reason, null);
    }

    /**
     * Fire the authentication needed event
     */
    public void authenticationNeeded()
    {
        eventsOccurred(Helpers.<GSource>wrapThis(this), 1, 64, null, null);
    }

    // Number of active references to the driver
    private int _activeReferences;

    // Context holder
    private GContextHolder _contextHolder;

    // Generic handler used to send events
    private GHandler _handler;

    // Event source for attached listeners
    private GSource _commonSource;

    // Platform wrapper
    protected Briroto _briroto;

    // Unique process id
    private String _processId;

    // Whether _briroto is waiting for a sync to complete
    private boolean _waitingForSync;

    // Whether the SDK has been successfully started
    private boolean _started;

    // Whether another login should be attempted
    private boolean _loginAvailable;

    // The authentication mode used to setup the SDK
    private int _authMode;

    // Current organization and agent
    private GAgentPrivate _agent;
    private GOrganization _organization;

    // Request manager
    private GRequestManager _requestManager;

    // Task manager
    private GTaskManagerPrivate _taskManager;

    // Session manager
    private GSessionManagerPrivate _sessionManager;

    // Agent manager
    private GAgentManagerPrivate _agentManager;

    // Active agents manager
    private GActiveAgentsManagerPrivate _activeAgentsManager;

    // ETA planner
    private GEtaPlanner _etaPlanner;

    // Token storage
    private TokenStorage _storage;

    // Diagnostics collector
    private GDiagnosticsCollectorPrivate _diagnosticsCollector;

    // Periodic refresher
    private AutoRefresher _periodicRefresher;

    // Automatically extends tickets
    private TicketExtender _ticketExtender;

    // Ticket listener
    private TicketListener _ticketListener;

    // Listens for when an XoA ticket update is warranted
    private XoAListener _xoAListener;

    // Listens for platform sync events
    private PlatformListener _platformListener;
}
