/*
 * Creates accounts and logs in. It picks where an account comes from: a preset profile, a platform
 * account importer, or neither. When no import is possible it asks the server for a fresh account,
 * and it turns imported account records into server requests. Each request path becomes one
 * back-off job on the shared job queue. Results come back through this object's own listener
 * methods, which clear the in-flight provider and job and forward to the registered account
 * listener. start must come before create or login, and stop makes every later callback return
 * early.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/* package private */ class AccountManager implements GAccountManager, GAccountImportListener, GAccountListener {
    /**
     * Must run before create or login, which call through _briroto without checking it for null.
     */
    public void start(final GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    /**
     * Cancels pending work first so no provider or job outlives the manager; clearing _briroto
     * then makes every later callback return at its first check.
     */
    public void stop()
    {
        cancel();
        accountListener = null;
        _briroto = null;
    }

    public void setAccountListener(final GAccountListener listener)
    {
        accountListener = listener;
    }

    /**
     * Returns false and does nothing while an import or a request is already in flight; otherwise
     * returns true, even when it falls straight through to a server-side create.
     */
    public boolean create(final String deviceId)
    {
        if ((provider != null) || (job != null)) {
            return false;
        }

        // Source order: a preset account profile wins, then platform account sharing, then no
        // importer at all.
        final GPrimitive profile = _briroto.getAccountProfile();
        if (profile != null) {
            provider = new HandlerAccountProvider(_briroto.getHandler(), profile);
        } else if (_briroto.isAccountSharingEnabled()) {
            provider = HalFactory.createAccountImporter(_briroto.getContextHolder().getContext(), _briroto.getHandler(), _briroto.getBaseUrl());
        } else {
            provider = new NullAccountProvider();
        }

        // The listener has to be set before create, because HandlerAccountProvider.create returns
        // false when it has none.
        provider.setAccountListener(wrapImportListener());
        // A provider that cannot start is dropped and a new account is requested from the server
        // instead; NullAccountProvider always takes this path.
        if (!provider.create(deviceId)) {
            provider = null;
            submitCreateAccount();
        }

        return true;
    }

    public boolean login(final String brirotoKey, final String id, final String password)
    {
        // Same in-flight guard as create, so a login cannot overlap an import or another request.
        if ((provider != null) || (job != null)) {
            return false;
        }
        submitLogin(id, password);
        return true;
    }

    public void cancel()
    {
        // Does nothing when nothing is pending; job is cleared either way, so create and login are
        // accepted again afterwards.
        if (provider != null) {
            provider.cancel();
            provider = null;
        }
        if (job != null) {
            job.abort();
        }
        job = null;
    }

    /**
     * Callbacks after stop are dropped because _briroto is cleared there.
     */
    public void accountCreated(final String id, final String password)
    {
        if (_briroto == null) {
            return;
        }

        provider = null;
        job = null;
        if (accountListener != null) {
            accountListener.accountCreated(id, password);
        }
    }

    public void retryAccountCreate(final GPrimitive account)
    {
        // A null record means there is nothing to import, so a brand-new account is requested.
        if (account == null) {
            submitCreateAccount();
            return;
        }
        importAccount(account);
    }

    public void failedToCreate(final boolean revoked, final int revision, final GServerError error)
    {
        if (_briroto == null) {
            return;
        }

        // provider is still set here only when the importer itself failed, because every
        // import-success path clears it before sending requests. A non-revoked importer failure
        // falls back to a fresh server create; revoked failures and failures from queued requests
        // go to the listener.
        final boolean useImporter = provider != null;
        provider = null;
        job = null;
        if (useImporter && !revoked) {
            submitCreateAccount();
        } else if (accountListener != null) {
            accountListener.failedToCreate(revoked, revision, error);
        }
    }

    public void loggedIn(final String id, final long time)
    {
        if (_briroto == null) {
            return;
        }

        // Only job is cleared because login never sets a provider.
        job = null;
        if (accountListener != null) {
            accountListener.loggedIn(id, time);
        }
    }

    public void failedToLogin(final int revision, final GServerError error)
    {
        if (_briroto == null) {
            return;
        }

        job = null;
        if (accountListener != null) {
            accountListener.failedToLogin(revision, error);
        }
    }

    public void accountImported(final String id, final String password)
    {
        // Importers that already hold credentials are treated exactly like a finished create.
        accountCreated(id, password);
    }

    public void accountImported(final GPrimitive account)
    {
        if (_briroto == null) {
            return;
        }

        // provider is cleared before importAccount so a failure reported from there reaches the
        // listener instead of triggering the importer fallback in failedToCreate.
        provider = null;
        job = null;
        importAccount(account);
    }

    public void accountImported(final String id, final String password, final String oldDeviceId)
    {
        if (_briroto == null) {
            return;
        }

        provider = null;
        job = null;
        // Credentials that arrive with an old device id are registered with the server through an
        // AccountCreateRequest rather than accepted directly.
        submitAccount(id, password, oldDeviceId);
    }

    public void failedToImport(final boolean revoked, final int revision)
    {
        // An import failure has no server error, so null is passed and the fallback rules of
        // failedToCreate apply.
        failedToCreate(revoked, revision, null);
    }

    private void submitCreateAccount()
    {
        runEndpoint(new AccountCreateRequest(_briroto, wrapListener()));
    }

    private void importAccount(final GPrimitive account)
    {
        final String accountType = account.getString(Helpers.staticString("type"));
        // A record without a type is rejected with revoked set, so it is reported rather than
        // retried as a fresh create.
        if (Helpers.isEmpty(accountType)) {
            failedToCreate(true, 4, null);
            return;
        }

        // An "account" record carries ready credentials and is accepted locally with no server
        // call, provided id and password are both non-empty.
        if (accountType.equals("account")) {
            final String id = account.getString(Helpers.staticString("id"));
            final String password = account.getString(Helpers.staticString("password"));
            final String oldDeviceId = account.getString(Helpers.staticString("device_id"));
            if (Helpers.isEmpty(id) || Helpers.isEmpty(password)) {
                failedToCreate(true, 4, null);
            } else {
                // The record's device id is saved as the current one before the listener hears
                // about the account.
                _briroto.getConfigPrivate().saveCurrentDeviceId(oldDeviceId);
                accountCreated(id, password);
            }
            return;
        }

        final GVector<GApiEndpoint> requests = new GVector<GApiEndpoint>();

        // A pairing record without a code needs one first. PairingRequest writes code and expires
        // into this same account object, so it is queued ahead of the AccountCreateRequest built
        // from that object, and both go into one job.
        final boolean needPairingCode =
                (GC.LINKED_ACCOUNT_TYPE_PAIRING().equals(accountType)) &&
                (!account.hasKey(Helpers.staticString("code")));
        if (needPairingCode) {
            requests.addElement(new PairingRequest(_briroto, wrapListener(), account));
        }

        requests.addElement(new AccountCreateRequest(_briroto, wrapListener(), account));
        runEndpoints(requests);
    }

    private void submitAccount(final String id, final String password, final String oldDeviceId)
    {
        runEndpoint(new AccountCreateRequest(_briroto, wrapListener(), id, password, oldDeviceId));
    }

    private void submitLogin(final String id, final String password)
    {
        runEndpoint(new LoginRequest(_briroto, id, password, wrapListener()));
    }

    private void runEndpoint(final GApiEndpoint endpoint)
    {
        // Wraps a single endpoint in a list so every request path goes through runEndpoints.
        final GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
        endpoints.addElement(endpoint);
        runEndpoints(endpoints);
    }

    private void runEndpoints(final GVector<GApiEndpoint> endpoints)
    {
        // The runner's job listener ignores outcomes; account results travel back through the
        // listeners handed to each request.
        final NoOpJobListener listener = new NoOpJobListener();
        final EndpointRunner runner = new EndpointRunner(_briroto, listener, endpoints);

        // Keeping the job makes create and login refuse new work and lets cancel abort it.
        job = new BackoffJob(_briroto, runner);
        _briroto.getJobQueue().addJob(job);
    }

    private GAccountImportListener wrapImportListener()
    {
        // Both wrappers pass this through Helpers.wrapThis, and the returned object is what
        // providers and requests are given to call back.
        return Helpers.wrapThis(this);
    }

    private GAccountListener wrapListener()
    {
        return Helpers.wrapThis(this);
    }

    /**
     * Used when there is neither a profile nor account sharing. Its create returns false, so
     * create goes straight to a server-side account request.
     */
    private static class NullAccountProvider implements GAccountProvider {
        public void setAccountListener(final GAccountImportListener listener) {}
        public boolean create(final String deviceId) { return false; }
        public void cancel() {}
    }

    public static GEventSink createEventSink(final GBrirotoPrivate briroto, final String id, final GPrimitive account)
    {
        // Returns null when id is empty, account is null, or the account's type string differs
        // from id; otherwise returns the sink the new watcher reports to.
        if (Helpers.isEmpty(id) || (account == null)) {
            return null;
        }
        final String type = account.getString(Helpers.staticString("type"));
        if (!Helpers.safeEquals(id, type)) {
            return null;
        }
        final ConfirmationWatcher watcher = new ConfirmationWatcher(briroto, id, account);
        return watcher.startConfirmation();
    }

    /**
     * Delivers a preset profile as if a platform importer had found it.
     */
    private static class HandlerAccountProvider implements GAccountProvider {
        public HandlerAccountProvider(final GHandler handler, final GPrimitive account)
        {
            _handler = handler;
            this.account = account;
        }

        public void setAccountListener(final GAccountImportListener listener)
        {
            this.listener = listener;
        }

        public boolean create(final String deviceId)
        {
            if (listener == null) {
                return false;
            }
            // Posting to the handler instead of calling the listener directly lets the manager's
            // create return first, with provider still set until accountImported clears it.
            _handler.post(new ImportTask(listener, account));
            return true;
        }

        public void cancel() {}

        private GAccountImportListener listener;
        private GHandler _handler;
        private GPrimitive account;
    }

    /**
     * Hands the stored account to the import listener when the handler runs it.
     */
    private static class ImportTask implements Runnable {
        public ImportTask(final GAccountImportListener listener, final GPrimitive account)
        {
            this.listener = listener;
            this.account = account;
        }

        public void run()
        {
            listener.accountImported(account);
        }

        private GAccountImportListener listener;
        private GPrimitive account;
    }

    private static class NoOpJobListener implements JobListener {
        public void runnerSucceeded(final EndpointRunner job) {}
        public void runnerFailed(final EndpointRunner job) {}
        public void reportError(final String error) {}
    }

    /**
     * Watches one account confirmation with a private job queue and tears it down when a matching
     * event arrives.
     */
    private static class ConfirmationWatcher implements GEventListener {
        public ConfirmationWatcher(final GBrirotoPrivate briroto, final String id, final GPrimitive account)
        {
            _briroto = briroto;
            type = id;
            this.account = account;
        }

        public GEventSink startConfirmation()
        {
            // The sink exists and this watcher is registered on it before the request is queued,
            // so the watcher is already listening when the request reports.
            sink = new DelegatingEventSink(Helpers.staticString("ConfirmationCode"));
            sink.addListener(Helpers.wrapThis(this));

            // A private queue on the library handler, started and set active here, runs only the
            // confirmation request until stopConfirmation stops it.
            _jobQueue = new JobQueueImpl(_briroto.getHandler());
            _jobQueue.start(1);
            _jobQueue.setActive(true);

            final boolean useSsl = _briroto.getServerPost().isSslEnabled();
            final String serviceUrl = UrlParser.prepareAuthUrlServer(_briroto.getBaseUrl());
            final AccountConfirmRequest request = new AccountConfirmRequest(_briroto, sink, type, account);

            _jobQueue.addJob(new ApiRequestJob(useSsl, serviceUrl, request));

            return sink;
        }

        public void eventsOccurred(final GBriroto briroto, final int event, final int code, final Object extra)
        {
            // Only event 20 matters, and only when bit 0x1 or bit 0x2 of code is set.
            if (20 == event) {
                if (0 != (1 & code)) {
                    stopConfirmation();
                }
                if (0 != (2 & code)) {
                    stopConfirmation();
                }
            }
        }

        private void stopConfirmation()
        {
            // Stops the private queue and strips every listener from the sink, then drops both
            // references.
            _jobQueue.stop(false);
            _jobQueue = null;

            CommonSink.removeAllListeners(sink);
            sink = null;
        }

        private GBrirotoPrivate _briroto;
        private GJobQueue _jobQueue;
        private String type;
        private GPrimitive account;
        private GEventSink sink;
    }

    /**
     * Retrying job aimed at the auth server URL, with 2.5 given to the inherited back-off policy
     * as its multiplier.
     */
    private static class BackoffJob extends RetryingJob {
        public static double getBackoffMultiplier() { return 2.5; }

        public BackoffJob(final GBrirotoPrivate briroto, final EndpointRunner endpoint)
        {
            super(briroto, endpoint);

            path = UrlParser.prepareAuthUrlServer(briroto.getBaseUrl());
            _backOffPolicy.setMultiplier(getBackoffMultiplier());
        }
    }

    private GAccountListener accountListener;
    private GBrirotoPrivate _briroto;
    /**
     * provider is non-null while an importer is working, and job while a server request is queued;
     * create and login refuse to start while either is set.
     */
    private GAccountProvider provider;
    private HttpJob job;
}
