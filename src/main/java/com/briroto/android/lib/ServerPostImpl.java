package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * The SDK's connection to its server. It gets the user an account and logs in to it (through the
 * account manager), queues the API endpoints until they can be sent with the access token, and
 * uploads the location fixes while sharing, at the post rate; each post also polls the live tickets
 * of the users being tracked.
 * <p>
 * Auth states: 0 not authenticated, 1 creating the account, 2 logging in, 3 authenticated.
 * Endpoints are sent one at a time, each once the one before is done, so they reach the server
 * in the order queued.
 */
class ServerPostImpl extends ServerPostBase implements GAccountListener
{
    public ServerPostImpl()
    {
        _endpoints = new GVector<GApiEndpoint>();
        _locations = new GVector<LocationFix>();
    }

    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive account)
    {
        _briroto = briroto;
        _account = account;
        // A restart begins unauthenticated and without a token, whatever the last run left.
        _authState = 0;
        _accessToken = null;

        _accountManager = new AccountManager();
        _accountManager.start(briroto);
        _accountManager.setAccountListener(Helpers.<GAccountListener>wrapThis(this));
    }

    @Override
    public void stop()
    {
        cancelPostTimer();
        if (null != _accountManager)
        {
            _accountManager.stop();
            _accountManager = null;
        }
        // Everything queued is dropped, so a later start begins with empty queues and no call
        // marked as out.
        _endpoints.removeAllElements();
        _locations.removeAllElements();
        _upload = null;
        _sending = null;
        _whenEndpointsSent = null;
        _firstEndpoints = 0;
        _endpointsInFlight = 0;
        _authState = 0;
        _accessToken = null;
        _briroto = null;
    }

    /**
     * Going to the background, what waits is sent at once.
     */
    @Override
    public void setActive(boolean active)
    {
        // Going active posts nothing here; the post timer or the next call does.
        if (!active && haveDataToPost())
        {
            doPost();
        }
    }

    /**
     * While paused nothing is sent; what waits is sent when the pause ends.
     */
    @Override
    public void setPaused(boolean paused)
    {
        _paused = paused;
        if (!paused && haveDataToPost())
        {
            doPost();
        }
    }

    /**
     * Logs in with the stored account, or creates one first. A config disabled for this app version
     * (the server answered "disabled") creates and logs in to nothing.
     */
    @Override
    public void authenticate()
    {
        // Any state but 0 means a create or login is already under way or done, so only one runs
        // at a time.
        if ((null == _briroto) || (0 != _authState))
        {
            return;
        }

        GConfigPrivate config = _briroto.getConfigPrivate();
        if (config.isInstanceDisabled())
        {
            Debug.log(5, "[ServerPost] disabled by the server for this app version");
            return;
        }

        String id = (null == _account) ? null : _account.getString(Helpers.staticString("un"));
        String password = (null == _account) ? null : _account.getString(Helpers.staticString("psw"));
        if (!Helpers.isEmpty(id) && !Helpers.isEmpty(password))
        {
            // The state is set before the call; a false return puts it back to 0 so the next post
            // can try again.
            _authState = 2;
            if (!_accountManager.login(_briroto.getApiKey(), id, password))
            {
                _authState = 0;
            }
        }
        else
        {
            // With no stored id and password, an account is created first; accountCreated then
            // logs in to it.
            _authState = 1;
            if (!_accountManager.create(config.getDeviceId()))
            {
                _authState = 0;
            }
        }
    }

    @Override
    public int getAuthState()
    {
        return _authState;
    }

    /**
     * The server's certificate is always checked.
     */
    @Override
    public boolean isSslEnabled()
    {
        return true;
    }

    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean post)
    {
        invokeEndpoint(endpoint, post, false);
    }

    /**
     * Queues the endpoint, unless an equal one waits already (shouldAdd 4); a general sync
     * (shouldAdd 3) takes the place of the waiting syncs it covers.
     *
     * @param post send it now instead of with the next post
     * @param first queue it ahead of the endpoints waiting, behind those queued first before it
     */
    @Override
    public void invokeEndpoint(GApiEndpoint endpoint, boolean post, boolean first)
    {
        if ((null == _briroto) || (null == endpoint))
        {
            return;
        }

        // Walking from the end keeps the indexes still to visit valid when one is removed.
        for (int i = _endpoints.size() - 1; i >= 0; --i)
        {
            int relation = _endpoints.elementAt(i).shouldAdd(endpoint);
            if (4 == relation)
            {
                return;
            }
            if (3 == relation)
            {
                _endpoints.removeElementAt(i);
                // A removal inside the first block shrinks that block by one. Example: first block
                // of 2, element 0 removed, so the boundary drops to 1.
                _firstEndpoints -= (i < _firstEndpoints) ? 1 : 0;
            }
        }

        if (first)
        {
            // Inserting at the block's end keeps first endpoints in the order queued. Example: A
            // then B queued first ahead of C gives A, B, C.
            _endpoints.insertElementAt(endpoint, _firstEndpoints++);
        }
        else
        {
            _endpoints.addElement(endpoint);
        }

        if (post)
        {
            doPost();
        }
    }

    /**
     * Queues a fix for upload; the post follows within the post rate, unless the battery is low.
     *
     * @param time the SDK time when the fix was taken
     */
    @Override
    public void addLocation(long time, GLocation location)
    {
        if ((null == _briroto) || (null == location))
        {
            return;
        }

        _locations.addElement(new LocationFix(time, location));
        // Offline for long, the oldest fixes give way
        if (_locations.size() > MAX_LOCATIONS)
        {
            // Only one fix is added at a time, so dropping one keeps the queue at 1000 at most.
            _locations.removeElementAt(0);
        }

        // An existing timer is kept; a new fix does not push the post later.
        if ((null == _postTimer) && _briroto.getBatteryManager().isBatteryOk())
        {
            schedulePost(currentPostRate());
        }
    }

    @Override
    public boolean haveDataToPost()
    {
        return !_endpoints.isEmpty() || haveLocationsToPost();
    }

    @Override
    public boolean haveLocationsToPost()
    {
        return !_locations.isEmpty();
    }

    /**
     * True while endpoints of an earlier post are still being sent.
     */
    @Override
    public boolean areEndpointsPartiallyInvoked()
    {
        return (_endpointsInFlight > 0);
    }

    /**
     * True while an upload of fixes is under way.
     */
    @Override
    public boolean areLocationsPartiallyUploaded()
    {
        return (null != _upload);
    }

    /**
     * Sends what waits now: once authenticated and holding a valid token, else after logging in.
     */
    @Override
    public void doPost()
    {
        if (null == _briroto)
        {
            return;
        }

        // Even while paused the pending timer is dropped; setPaused(false) posts instead.
        cancelPostTimer();
        if (_paused)
        {
            return;
        }

        // A token past its validity is forgotten by the config: log in again first
        if ((3 == _authState) && (null == _briroto.getConfigPrivate().getAccessToken()))
        {
            _authState = 0;
            _accessToken = null;
        }
        if (3 != _authState)
        {
            // Nothing is sent unauthenticated; loggedIn calls doPost again once the token is held.
            authenticate();
            return;
        }

        // NETWORK_IS_PREPARING_REQUEST: listeners add what goes with this post (the card tracker its polls)
        _briroto.getNetworkManager().eventsOccurred(_briroto, 5, 0x20, null);
        // The polls go to the end of the queue, behind what is already waiting.
        pollTrackedUsers();

        String path = UrlParser.prepareBaseUrlServer(_briroto.getBaseUrl());
        sendNextEndpoint();

        // A low battery holds the fixes; BatteryManagerImpl posts once it is fine again
        if ((null == _upload) && !_locations.isEmpty() && _briroto.getBatteryManager().isBatteryOk())
        {
            GVector<LocationFix> fixes = new GVector<LocationFix>();
            while (!_locations.isEmpty() && (fixes.size() < MAX_UPLOAD))
            {
                fixes.addElement(_locations.elementAt(0));
                _locations.removeElementAt(0);
            }
            _upload = new LocationUpload(fixes, _briroto.getConfigPrivate().isSharingSpeed());
            // Counted with the endpoints, so pollTrackedUsers also waits while fixes are being
            // uploaded.
            ++_endpointsInFlight;
            _briroto.getJobQueue().addJob(new EndpointJob(Helpers.wrapThis(this), isSslEnabled(), path, _upload));
        }

        // While sharing or watching (BrirotoImpl.okToPost), the next post follows at the post rate
        if (_briroto.okToPost())
        {
            schedulePost(currentPostRate());
        }
    }

    /**
     * Sends the first endpoint waiting, unless one is still out: the next goes when it is done.
     */
    private void sendNextEndpoint()
    {
        if ((null == _sending) && !_endpoints.isEmpty())
        {
            _sending = _endpoints.elementAt(0);
            _endpoints.removeElementAt(0);
            // Taking element 0 shrinks the first block by one; the max keeps it at 0 when no first
            // endpoints wait.
            _firstEndpoints = Math.max(_firstEndpoints - 1, 0);
            ++_endpointsInFlight;
            String path = UrlParser.prepareBaseUrlServer(_briroto.getBaseUrl());
            _briroto.getJobQueue().addJob(new EndpointJob(Helpers.wrapThis(this), isSslEnabled(), path, _sending));
        }
    }

    @Override
    public void whenEndpointsSent(Runnable done)
    {
        // A later call replaces a callback that has not run yet.
        _whenEndpointsSent = done;
        checkEndpointsSent();
    }

    private void checkEndpointsSent()
    {
        Runnable done = _whenEndpointsSent;
        // While paused nothing will be sent, so the callback runs at once.
        if ((null != done) && (_paused || ((null == _sending) && _endpoints.isEmpty())))
        {
            // Cleared before running, so a callback that registers a new one is not wiped.
            _whenEndpointsSent = null;
            done.run();
        }
    }

    /**
     * Each post fetches what the live tickets of the users being tracked hold now (startTracking
     * asks for the post), unless the calls of the last post are still out.
     */
    private void pollTrackedUsers()
    {
        // Skipping while calls are out keeps polls from piling up when the server is slow.
        if (!_briroto.isActive() || areEndpointsPartiallyInvoked())
        {
            return;
        }
        Enumeration<GUser> users = _briroto.getUserManager().getTracking();
        while (users.hasMoreElements())
        {
            GUserPrivate user = (GUserPrivate)users.nextElement();
            GTicketPrivate ticket = (GTicketPrivate)user.getActiveStandalone();
            if ((null != ticket) && !ticket.isCompleted())
            {
                // Only live tickets are polled; a completed one gets no call.
                _endpoints.addElement(new TicketStopTask(_briroto, user, ticket, true));
            }
        }
    }

    /**
     * Posts after the given delay, unless a post is due sooner.
     */
    @Override
    public void doPost(int delay)
    {
        // An earlier post is kept. Example: a post due in 2 s and a delay of 5000 leave the timer
        // as it is; a delay of 1000 moves it sooner.
        if ((null == _briroto) || ((null != _postTimer) && (_postDue <= Concurrent.getTime() + delay)))
        {
            return;
        }
        schedulePost(delay);
    }

    /**
     * The device started moving: the next post comes one post rate from now.
     */
    @Override
    public void resetPostTimer()
    {
        if ((null != _briroto) && haveDataToPost())
        {
            schedulePost(currentPostRate());
        }
    }

    /**
     * The post rate the app asks for (in milliseconds); the server's limit still applies.
     */
    @Override
    public void setPostRate(int postRate)
    {
        _postRate = postRate;
    }

    /**
     * The post rate the server asks for, the fastest it allows, and whether the rate is a raised
     * one (someone watches), which holds for the config's post rate period only.
     */
    @Override
    public void setServerPostRate(int postRate, int postRateLimit, boolean postRateHigh)
    {
        _serverPostRate = postRate;
        _serverPostRateLimit = postRateLimit;
        _serverPostRateHigh = postRateHigh;
        // The moment the rate arrives, from which a raised rate runs out after the config's
        // period.
        _serverPostRateTime = Concurrent.getTime();
    }

    // GAccountListener: the outcome of the account manager's work

    @Override
    public void accountCreated(String id, String password)
    {
        if (null == _briroto)
        {
            return;
        }

        GConfigPrivate config = _briroto.getConfigPrivate();
        config.saveCurrentAccount(id, password);
        _account = config.getCurrentAccount();
        _briroto.eventsOccurred(_briroto, 1, 2, null);

        // Back to 0 first, since authenticate does nothing while state 1 stands; with the account
        // now saved it logs in.
        _authState = 0;
        authenticate();
    }

    @Override
    public void retryAccountCreate(GPrimitive account)
    {
        if (null != _accountManager)
        {
            _accountManager.retryAccountCreate(account);
        }
    }

    /**
     * A server answering "disabled" (kind 9) disables the SDK for this app version (see
     * GConfigPrivate.disableInstance); other failures are tried again at the next post.
     */
    @Override
    public void failedToCreate(boolean revoked, int revision, GServerError error)
    {
        if (null == _briroto)
        {
            return;
        }

        _authState = 0;
        Debug.log(5, "[ServerPost] account creation failed: " + error);
        if ((error instanceof AccountError) && (9 == ((AccountError)error).getKind()))
        {
            _briroto.getConfigPrivate().disableInstance();
        }
        _briroto.eventsOccurred(_briroto, 1, 4, error);
    }

    @Override
    public void loggedIn(String id, long time)
    {
        if (null == _briroto)
        {
            return;
        }

        // LoginRequest has stored the token in the config
        setAccessToken(_briroto.getConfigPrivate().getAccessToken());
        _authState = 3;
        // 0 means the reply carried no server time.
        if (0 != time)
        {
            ((CorrectedClock)_briroto.getCorrectedTime()).setServerTime(time);
        }

        // An account created in this run gives self its id
        GUserManagerPrivate userManager = _briroto.getUserManagerPrivate();
        GUser self = (null == userManager) ? null : userManager.getSelf();
        if ((null != self) && !Helpers.safeEquals(id, self.getId()))
        {
            userManager.setSelfUserId(id, true);
        }

        _briroto.eventsOccurred(_briroto, 1, 8, null);
        // Sends what queued while logging in.
        doPost();
    }

    @Override
    public void failedToLogin(int revision, GServerError error)
    {
        if (null == _briroto)
        {
            return;
        }

        _authState = 0;
        Debug.log(5, "[ServerPost] login failed: " + error);
        if ((error instanceof AccountError) && (9 == ((AccountError)error).getKind()))
        {
            _briroto.getConfigPrivate().disableInstance();
        }
        _briroto.eventsOccurred(_briroto, 1, 32, error);
    }

    // Completion of the jobs

    private void endpointDone(GApiEndpoint endpoint, long serverTime)
    {
        if (null == _briroto)
        {
            return;
        }

        // Called on success and on abort, so each job sent is counted back once.
        --_endpointsInFlight;
        if (0 != serverTime)
        {
            ((CorrectedClock)_briroto.getCorrectedTime()).setServerTime(serverTime);
        }
        // Only the endpoint being sent releases the next; an upload does not.
        if (endpoint == _sending)
        {
            _sending = null;
            // While paused or not authenticated the queue waits; setPaused(false) or the post
            // after login resumes it.
            if (!_paused && (3 == _authState))
            {
                sendNextEndpoint();
            }
            checkEndpointsSent();
        }
        if (endpoint == _upload)
        {
            _upload = null;
            // A backlog of fixes goes at once, the rest with the post rate
            if (_locations.size() >= MAX_UPLOAD)
            {
                doPost();
            }
            else if (!_locations.isEmpty() && (null == _postTimer))
            {
                schedulePost(currentPostRate());
            }
        }
    }

    /**
     * The server refused the access token (HTTP 401): log in again; the failed calls retry with
     * the new token.
     */
    private void tokenRejected()
    {
        // Only from state 3, so several 401s in a row start one login.
        if ((null == _briroto) || (3 != _authState))
        {
            return;
        }

        _authState = 0;
        setAccessToken(null);
        // Also dropped in the config, so doPost's token check and loggedIn do not find the old
        // one.
        _briroto.getConfigPrivate().forgetAccessToken();
        _briroto.eventsOccurred(_briroto, 1, 64, null);
        authenticate();
    }

    /**
     * Tells the network manager how a call went (its network-error and initial-data events).
     */
    private void requestCompleted(boolean success)
    {
        if (null != _briroto)
        {
            ((GNetworkManagerPrivate)_briroto.getNetworkManager()).requestCompleted(success);
        }
    }

    // The post timer

    private int currentPostRate()
    {
        // Without a server rate the default of 15 s holds, and so does a raised server rate past
        // its period.
        int rate = DEFAULT_POST_RATE;
        if (_serverPostRate > 0)
        {
            boolean expired = _serverPostRateHigh &&
                    ((Concurrent.getTime() - _serverPostRateTime) > _briroto.getConfigPrivate().getPostRatePeriod());
            if (!expired)
            {
                rate = _serverPostRate;
            }
        }
        // The app can only make the rate faster, never slower.
        if ((_postRate > 0) && (_postRate < rate))
        {
            rate = _postRate;
        }
        // The server's limit applies last. Example: server 30000 ms, app 10000 ms, limit 20000 ms
        // gives 20000 ms.
        return Math.max(rate, _serverPostRateLimit);
    }

    private void schedulePost(long delay)
    {
        cancelPostTimer();
        _postTimer = new PostTimer(Helpers.wrapThis(this));
        // Kept for doPost(int), which compares new delays against it.
        _postDue = Concurrent.getTime() + delay;
        _briroto.getHandler().postDelayed(_postTimer, delay);
    }

    private void cancelPostTimer()
    {
        if (null != _postTimer)
        {
            if (null != _briroto)
            {
                _briroto.getHandler().cancel(_postTimer);
            }
            _postTimer = null;
        }
    }

    /**
     * Runs on the handler; fires once and posts.
     */
    private static class PostTimer implements Runnable
    {
        public PostTimer(ServerPostImpl serverPost)
        {
            _serverPost = serverPost;
        }

        @Override
        public void run()
        {
            // A timer that was replaced or cancelled but still runs does nothing.
            if (this == _serverPost._postTimer)
            {
                _serverPost._postTimer = null;
                _serverPost.doPost();
            }
        }

        private ServerPostImpl _serverPost;
    }

    /**
     * Sends one endpoint with the current access token.
     */
    private static class EndpointJob extends ApiRequestJob
    {
        public EndpointJob(ServerPostImpl serverPost, boolean secure, String path, GApiEndpoint endpoint)
        {
            super(secure, path, endpoint);
            _serverPost = serverPost;
            _endpoint = endpoint;
        }

        @Override
        public void onPreProcess()
        {
            // Each try takes the token current at the time
            setAuthorization(_serverPost.getAccessToken());
            super.onPreProcess();
        }

        @Override
        public void onComplete()
        {
            super.onComplete();
            _serverPost.requestCompleted(isSucceeded());

            // A 401 does not count the endpoint as done: it stays in _sending and in the in-flight
            // count.
            if (401 == _responseCode)
            {
                _serverPost.tokenRejected();
            }
            else if (isSucceeded())
            {
                // Only an ApiRequest's handler carries the server time; 0 means none.
                long time = (_endpoint instanceof ApiRequest) ? ((ApiRequest)_endpoint)._responseHandler._time : 0;
                _serverPost.endpointDone(_endpoint, time);
            }
        }

        @Override
        public void onAbort()
        {
            super.onAbort();
            // An aborted endpoint is done anyway, so the next one in the queue can go.
            _serverPost.endpointDone(_endpoint, 0);
        }

        private ServerPostImpl _serverPost;
        private GApiEndpoint _endpoint;
    }

    /**
     * The time is the SDK time when the fix was taken.
     */
    private static class LocationFix
    {
        public LocationFix(long time, GLocation location)
        {
            this.time = time;
            this.location = location;
        }

        public long time;
        public GLocation location;
    }

    /**
     * Uploads fixes: POST users/self/locations with {"locations": [{"time", "lat", "lng", "speed",
     * "heading", "altitude", "h_accuracy", "v_accuracy"}, ...]}; values the fix lacks are left out,
     * and so is the speed when speed sharing is off. The server adds them to the user's active
     * tickets.
     */
    private static class LocationUpload extends ApiRequest
    {
        public LocationUpload(GVector<LocationFix> fixes, boolean withSpeed)
        {
            _fixes = fixes;
            _withSpeed = withSpeed;
            _response = new JsonResponseParser();
            _responseHandler = _response;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("users/self/locations");
            return false;
        }

        @Override
        public int methodType()
        {
            return 2;
        }

        @Override
        public String post()
        {
            // Built once, so every try sends the same body.
            if (null == _body)
            {
                GPrimitive locations = new Primitive(1);
                for (int i = 0, s = _fixes.size(); i < s; ++i)
                {
                    LocationFix fix = _fixes.elementAt(i);
                    GLocation location = fix.location;
                    GPrimitive item = new Primitive(2);
                    item.put(Helpers.staticString("time"), fix.time);
                    item.put(Helpers.staticString("lat"), location.getLatitude());
                    item.put(Helpers.staticString("lng"), location.getLongitude());
                    if (_withSpeed)
                    {
                        putValue(item, Helpers.staticString("speed"), location.getSpeed());
                    }
                    putValue(item, Helpers.staticString("heading"), location.getBearing());
                    putValue(item, Helpers.staticString("altitude"), location.getAltitude());
                    putValue(item, Helpers.staticString("h_accuracy"), location.getHAccuracy());
                    putValue(item, Helpers.staticString("v_accuracy"), location.getVAccuracy());
                    locations.put(item);
                }
                GPrimitive body = new Primitive(2);
                body.put(Helpers.staticString("locations"), locations);
                _body = JsonSerializer.toString(body);
            }
            return _body;
        }

        /**
         * The fixes are done with either way: a refusal (no active ticket, say) is not tried again.
         */
        @Override
        public boolean process()
        {
            boolean ok = _response.result.equals("ok");
            if (!ok)
            {
                Debug.log(4, "[ServerPost] location upload refused: " + _response.errorCode);
            }
            return ok;
        }

        @Override
        public void cancel()
        {
            // A fresh parser, so the next try does not read into the used one.
            _response = new JsonResponseParser();
            _responseHandler = _response;
        }

        private static void putValue(GPrimitive item, String key, float value)
        {
            // NaN marks a value the fix lacks; it is left out of the item.
            if (!Float.isNaN(value))
            {
                item.put(key, (double)value);
            }
        }

        private GVector<LocationFix> _fixes;
        private boolean _withSpeed;
        private String _body;
        private JsonResponseParser _response;
    }

    private static final int DEFAULT_POST_RATE = 15000;
    private static final int MAX_LOCATIONS = 1000;
    private static final int MAX_UPLOAD = 100;

    private GBrirotoPrivate _briroto;
    private AccountManager _accountManager;
    private GPrimitive _account;
    private int _authState;
    private boolean _paused;

    private GVector<GApiEndpoint> _endpoints;
    private int _endpointsInFlight;
    private GApiEndpoint _sending;
    private Runnable _whenEndpointsSent;
    private int _firstEndpoints;
    private GVector<LocationFix> _locations;
    private LocationUpload _upload;

    private PostTimer _postTimer;
    private long _postDue;
    private int _postRate;
    private int _serverPostRate;
    private int _serverPostRateLimit;
    private boolean _serverPostRateHigh;
    private long _serverPostRateTime;
}
