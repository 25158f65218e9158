package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GJobQueue;
import com.briroto.android.lib.HttpJob;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GEnRouteManager;

import java.util.Enumeration;

// Used to manage requests for the app
class RequestManager implements GRequestManager {

    /**
     * Returns the authentication mode.
     * @return The authentication mode.
     */
    public int getAuthenticationMode() {
        return _authMode;
    }

    /**
     * Starts the request manager.
     *
     * @param manager The tracking manager.
     * @param contextHolder The context holder.
     * @param authMode The authentication mode.
     * @return True if started.
     */
    public boolean start(GEnRouteManager manager, GContextHolder contextHolder, int authMode) {

        // The cast requires the manager to be the library's own GTrackingManagerPrivate
        // implementation.
        _manager = (GTrackingManagerPrivate)manager;
        _contextHolder = contextHolder;
        _authMode = authMode;
        if (null == _apiQueue) {
            _apiQueue = new GVector<GApiCall>();
        }
        if (null == _pausedQueue) {
            _pausedQueue = new GVector<GApiCall>();
        }

        _jobQueue = LibFactory.createJobQueue(LibFactory.createHandler());
        // A single worker, so login, serial and batch jobs run one at a time in the order added.
        _jobQueue.start(1);
        if (_manager.isActive()) {
            _jobQueue.setActive(true);
        }
        _started = true;
        _paused = false;
        // Initially we are not synced with the server.
        _synced = false;
        return true;
    }

    /**
     * Stops the request manager.
     */
    public void stop() {
        // stop nulls both queues and the job queue, so any later call that touches them, such as
        // addCall or setPaused, fails until start runs again; start recreates the queues.
        _started = false;
        cancelScheduledPost();
        stopJobQueueWatchdog();
        _postScheduler = null;
        _tokenStorage = null;
        _baseUrl = null;
        _loginJob = null;
        _batchJob = null;
        _serialJob = null;
        _apiQueue.removeAllElements();
        _apiQueue = null;
        _pausedQueue.removeAllElements();
        _pausedQueue = null;
        // Stop the job queue
        _jobQueue.stop(false);
        _jobQueue = null;
        _manager = null;
        _contextHolder = null;
    }

    /**
     * Sets whether the request manager is paused.
     *
     * @param paused Whether the request manager is paused.
     */
    public void setPaused(boolean paused) {
        if (paused != _paused) {
            _paused = paused;
            if (paused) {
                // Remember any outstanding calls and repost them when unpausing
                for (int ii = 0; ii < _apiQueue.length(); ++ii) {
                    _pausedQueue.addElement(_apiQueue.elementAt(ii));
                }
                _apiQueue.removeAllElements();
            }
            else {
                // Unpausing--move any paused calls to active queue
                for (int ii = 0; ii < _pausedQueue.length(); ++ii) {
                    // addCall now sees _paused false, so non-batchable calls post serially at once
                    // and the rest return to _apiQueue.
                    addCall(_pausedQueue.at(ii));
                }
                _pausedQueue.removeAllElements();
                // If there are queued actions, attempt a post immediately.
                if (haveDataToPost()) {
                    scheduleBatchPost();
                }
            }
        }
    }
    /**
     * Checks whether the request manager is paused.
     *
     * @return Whether the request manager is paused.
     */
    public boolean isPaused() {
        return _paused;
    }

    /**
     * Set the URL to be contacted for degbugging purposes
     *
     * @param baseUrl URL of the server for HTTP posts
     */
    public void setBaseUrl(String baseUrl) {
        _baseUrl = baseUrl;
    }

    /**
     * Gets the base URL.
     *
     * @return The base URL.
     */
    public String getBaseUrl() {
        return _baseUrl;
    }

    /**
     * Checks whether user is currently logged in.
     *
     * @return Whether login is needed.
     */
    public boolean isLoginNeeded() {
        // A token is stored per base URL, so changing the base URL makes login needed again.
        return !getTokenStorage().hasToken(getBaseUrl());
    }

    /**
     * Checks if manager is started.
     *
     * @return True if started.
     */
    public boolean isStarted() {
        return _started;
    }

    /**
     * Gets the current job queue.
     *
     * @return job queue.
     */
    public GJobQueue getJobQueue() {
        return _jobQueue;
    }

    /** @hide */
    public TokenStorage getTokenStorage() {
        if (null == _tokenStorage) {
            _tokenStorage = new TokenStorage(_contextHolder);
        }
        return _tokenStorage;
    }

    /**
     * Retrieve the agent's current access token
     *
     * @return Access token stored in the token storage
     */
    public String getAccessToken() {
        return getTokenStorage().loadToken(getBaseUrl());
    }

    /**
     * Adds job queue watchdog so it's guaranteed to execute only in BackgroundEnabled mode
     */
    public void startJobQueueWatchdog() {
        // Starts at most once and only when the background mode equals 1.
        if ((null == _jobQueueWatchdog) &&
                (1 == Concurrent.getBackgroundMode())) {
            // Start watchdog for the job queue
            _jobQueueWatchdog = new JobQueueWatchdog();
            _jobQueueWatchdog.start(_manager, _contextHolder);
        }
    }

    /**
     * Stops job queue watchdog
     */
    public void stopJobQueueWatchdog() {
        if (null != _jobQueueWatchdog) {
            _jobQueueWatchdog.stop();
            _jobQueueWatchdog = null;
        }
    }

    private static class AgentProfileTask extends ApiCall.ApiListenerBase {

        private RequestManager _requestManager;

        public AgentProfileTask(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        public void complete(Object data, Object extra) {
            _requestManager.agentProfileLoaded((GAgentPrivate)data);
        }

        public void failed(String msg) {
            _requestManager.agentProfileFailedToLoad(msg);
        }
    }

    private static class PostTimer implements Runnable {

        private RequestManager _requestManager;

        public PostTimer(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        public void run() {
            _requestManager.doBatchPost();
        }
    }

    private static class SerialJobListener implements HttpSerialJob.GSerialJobListener {

        private RequestManager _requestManager;

        public SerialJobListener(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        public void invalidToken(HttpSerialJob serialJob, String token) {
            _requestManager.serialJobInvalidToken(serialJob, token);
        }
    }

    private static class BatchListener implements GBatchListener {

        private RequestManager _requestManager;

        public BatchListener(RequestManager requestManager) {
            _requestManager = requestManager;
        }

        public void batchCompleted(BatchQueue batchQueue) {
            _requestManager.batchCompleted(batchQueue);
        }

        public void batchFailed(BatchQueue batchQueue) {
            _requestManager.batchFailed(batchQueue);
        }

        public void sessionFailed(String token) {
            _requestManager.sessionFailed(token);
        }
    }

    private GTrackingManagerPrivate _manager;
    private GContextHolder _contextHolder;
    private String _baseUrl = Config.BASE_URL();
    private GVector<GApiCall> _apiQueue = new GVector<GApiCall>();
    private GVector<GApiCall> _pausedQueue = new GVector<GApiCall>();
    private HttpJob _batchJob;
    private HttpSerialJob _serialJob;
    private LoginJob _loginJob;
    private TokenStorage _tokenStorage;
    private Runnable _postScheduler;
    private JobQueueWatchdog _jobQueueWatchdog;
    private GJobQueue _jobQueue;
    private boolean _started;
    private boolean _paused;
    private boolean _synced;
    private boolean _partialPost;
    private int _authMode = 1;

    /**
     * Logs in the user using username/password pair
     *
     * @param username The agent's username
     * @param password The agent's password.
     */
    public void login(String username, String password) {

        // Only one login job runs at a time; _loginJob is cleared when the login completes or by
        // stop, so a call made meanwhile is ignored.
        if (null == _loginJob) {
            _loginJob = new LoginJob(Helpers.wrapThis(this),
                    getBaseUrl(), username, password);

            // Issue a POST for login.
            _jobQueue.addJob(_loginJob);
        }
    }
    /**
     * Logs in the specified token and session expire time
     *
     * @param session Auth session token returned from OAuth or another source
     * @param expireTime Session expiration
     */
    public void login(String session, long expireTime) {
        // While paused this is a reauthentication: the new token is verified against the agent
        // profile, then queued calls are released.
        getTokenStorage().saveToken(getBaseUrl(), session, expireTime);
        if (isPaused()) {
            // Attempt to verify the token by issuing a request for agent's profile.
            verifyTokenAgent();
            // Unpause sending subsequent requests.
            unpauseAfterAuthentication();
        } else {
            // We are in unpaused state, which means we are either currently not logged in
            // or already logged in.
            _manager.beginInitialSync();
        }
    }

    /**
     * Handles the login success with the given token.
     *
     * @param token The returned token.
     * @param expires The expiry time for the token.
     */
    public void loginSucceeded(String token, long expires) {
        _loginJob = null;
        getTokenStorage().saveToken(getBaseUrl(), token, expires);
        if (!isPaused()) {
            // We have synced successfully, notify the manager.
            _manager.loginSucceeded();
        }
    }

    /**
     * Handles the login failure.
     *
     * @param msg Failure message.
     */
    public void loginFailed(String msg) {
        _loginJob = null;
        _manager.loginFailed(msg);
    }

    /**
     * Logs off/ends the default agent's session
     *
     * @param reason Why the logout was issued.
     */
    public void logout(int reason) {

        // The token is read before it is removed so the logout request can still carry it.
        String token = getAccessToken();

        // Forget the token.
        getTokenStorage().removeToken(getBaseUrl());

        // Only reason 1 sends a logout request; any other reason completes locally at once.
        if (1 == reason) {

            // Create a request for logout.
            LogoutJob logoutJob = new LogoutJob(Helpers.wrapThis(this),
                    getBaseUrl(), token);

            // Issue a POST for logout.
            _jobQueue.addJob(logoutJob);

        } else {
            // On non-default logout, we already have done our
            // post-logout cleanup. Call the completion handler.
            logoutSucceeded();
        }
    }

    /**
     * Handles the logout success.
     */
    public void logoutSucceeded() {
        _manager.logoutSucceeded();
    }

    /**
     * Pauses the request manager and initiates re-authentication flow
     */
    public void pauseForReauthentication() {
        // Pause in-process API calls
        setPaused(true);
        // Server post and directions also follow request manager
        GBrirotoPrivate briroto = (GBrirotoPrivate)(_manager.getBriroto());
        briroto.getServerPost().setPaused(true);
        briroto.getDirectionsManagerPrivate().setPaused(true);
    }

    /**
     * Host app can call this to unpause after successful re-authentication
     */
    public void unpauseAfterAuthentication() {
        // Unpause in-process API calls
        setPaused(false);
        // Server post and directions also follow request manager
        GBrirotoPrivate briroto = (GBrirotoPrivate)(_manager.getBriroto());
        briroto.getServerPost().setPaused(false);
        briroto.getDirectionsManagerPrivate().setPaused(false);
    }

    /**
     * Add call from manager or session to the request manager (regardless if paused)
     *
     * @param apiCall The API call.
     */
    public void addCall(GApiCall apiCall) {
        if (isPaused()) {
            _pausedQueue.addElement(apiCall);
        } else {
            // Non-batchable calls bypass the queue and post immediately, or are dropped when no
            // token is stored.
            if (!apiCall.canBatch()) {
                doSerialPost(apiCall);
            } else {
                _apiQueue.addElement(apiCall);
            }
        }
    }

    /**
     * Starts the post of the given API call
     *
     * @param apiCall The API call.
     */
    public void invokeCall(GApiCall apiCall) {
        addCall(apiCall);
        // Immediately schedule a batch post, regardless whether the call can be batched
        // or not.
        if (!isPaused()) {
            scheduleBatchPost();
        }
    }

    private void doSerialPost(GApiCall apiCall) {
        // With no token the call is neither sent nor kept.
        if (!isLoginNeeded()) {
            _serialJob = new HttpSerialJob(getBaseUrl(), getAccessToken(),
                    new SerialJobListener(Helpers.wrapThis(this)), apiCall);
            _jobQueue.addJob(_serialJob);
        }
    }

    private void doBatchPost() {

        // Start from scheduling a post.
        cancelScheduledPost();

        // When no token is stored, queued calls stay in _apiQueue until a later post.
        if (!isLoginNeeded() && haveDataToPost()) {
            startBatch();
        }

        // Although we could schedule the post based on the current
        // outgoing queue, the scheduling will occur in batchCompleted.
    }

    private void scheduleBatchPost() {

        // Do not schedule if already scheduled.
        if (!isLoginNeeded() && (null == _postScheduler)) {

            // Create a timer for posting.
            _postScheduler = new PostTimer(Helpers.wrapThis(this));

            _manager.getHandler().post(_postScheduler);
        }
    }

    private void cancelScheduledPost() {
        if (null != _postScheduler) {
            _manager.getHandler().cancel(_postScheduler);
        }
        _postScheduler = null;
    }

    /** @hide */
    public boolean isPosting() {
        return (_batchJob != null);
    }

    private void startBatch() {

        _partialPost = false;
        int queueLength  = _apiQueue.size();
        // At most 16 calls go in one batch; with 20 queued, the first 16 are sent and 4 remain for
        // the next post.
        if (16 < queueLength) {

            // More than 16 actions are pending.

            _partialPost = true;

            // Pull 16 actions out of the queue.
            GVector<GApiCall> actions = new GVector<GApiCall>(16);
            for (int ii = 0; ii < 16; ++ii) {
                GApiCall action = _apiQueue.elementAt(ii);
                actions.addElement(action);
            }
            _apiQueue.removeRange(0, 16);

            BatchQueue batchQueue = new BatchQueue(new BatchListener(Helpers.wrapThis(this)), actions);
            dispatchBatch(batchQueue);

        } else if (0 != queueLength) {

            // There are no more than 16 actions queued for posting.

            // Grab the current queue for posting.
            GVector<GApiCall> actions = _apiQueue;
            // A fresh vector replaces the queue, so calls added during the post are not mixed into
            // the batch in flight.
            _apiQueue = new GVector<GApiCall>();

            BatchQueue batchQueue = new BatchQueue(new BatchListener(Helpers.wrapThis(this)), actions);
            dispatchBatch(batchQueue);
        }
    }

    private void dispatchBatch(BatchQueue batchQueue) {

        // _batchJob non-null marks a post in progress for isPosting.
        _batchJob = new HttpBatchJob(getBaseUrl(), getAccessToken(), batchQueue);

        // Start the batch job.
        _jobQueue.addJob(_batchJob);
    }

    private void cleanupBatch(BatchQueue batchQueue) {

        _batchJob = null;

        GVector<GApiCall> unsent = null;
        if (null != batchQueue) {
            unsent = batchQueue.getEndpoints();
        }

        // Unsent calls from the batch go back to the front, ahead of calls added since, so their
        // order is kept.
        if (null != unsent && unsent.size() > 0) {
            _partialPost = true;

            // Add anything new to the unsent mix.
            Enumeration<GApiCall> iter = _apiQueue.elements();
            while (iter.hasMoreElements()) {
                GApiCall action = iter.nextElement();
                unsent.addElement(action);
            }

            _apiQueue = unsent;
        }
    }

    /**
     * Private callback for batch completion.
     * Do not call this method directly.
     *
     * @param batchQueue
     */
    public void batchCompleted(BatchQueue batchQueue) {

        cleanupBatch(batchQueue);

        // _manager is null after stop, so a late completion only merges the unsent calls back.
        if (null != _manager) {

            // The first completed batch marks the session as synced, which sessionFailed uses to
            // choose reauthentication over logout.
            _synced = true;
            // Make sure to only continue posting if we are still active
            if (!_paused && haveDataToPost()) {
                // If there is more data, send it.
                scheduleBatchPost();
            }
        }
    }

    /**
     * Private callback for batch failure.
     * Do not call this method directly.
     *
     * @param batchQueue
     */
    public void batchFailed(BatchQueue batchQueue) {
        cleanupBatch(batchQueue);
    }

    /**
     * Private callback for unique failure.
     * Do not call this method directly.
     *
     * @param reason
     */
    public void sessionFailed(String reason) {
        // Reauthentication happens only in auth mode 2 and after a successful batch; otherwise the
        // session is logged out with reason 4.
        if (2 == _authMode &&
                _synced) {
            // Manager is generating auth tokens.
            pauseForReauthentication();
            _manager.requestUpdatedToken();
        }
        else {
            _manager.logout(4);
        }
    }

    /**
     * 401 Error on serial post
     * Do not call this method directly.
     *
     * @param serialJob
     * @param reason
     */
    public void serialJobInvalidToken(HttpSerialJob serialJob, String reason) {
        if (2 == _authMode) {
            pauseForReauthentication();
            // Remember that call so we can retry after reauthenticating
            GApiCall apiCall = serialJob.getCall();
            // Put in canonical state
            apiCall.reset();
            addCall(apiCall);
            _manager.requestUpdatedToken();
        } else {
            _manager.logout(4);
        }
    }

    private boolean haveDataToPost() {
        return (_apiQueue.length() > 0);
    }

    private void verifyTokenAgent() {
        AgentProfileCall agentProfileCall = new AgentProfileCall(new AgentProfileTask(Helpers.wrapThis(this)));
        doSerialPost(agentProfileCall);
    }

    protected void agentProfileLoaded(GAgentPrivate agent) {
        // Assure we're the same agent we logged in
        if (agent.getId() != (_manager.getLoggedInAgent().getId())) {
            _manager.logout(4);
        }
    }

    protected void agentProfileFailedToLoad(String reason) {
        _manager.logout(4);
    }
}
