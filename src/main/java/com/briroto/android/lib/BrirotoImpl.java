package com.briroto.android.lib;

import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GFavoritesManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupManager;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GServiceWrapper;
import com.briroto.android.hal.GSmsProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

class BrirotoImpl implements GBrirotoPrivate
{
    public BrirotoImpl(GContextHolder contextHolder, String baseUrl,
            String apiKey, String prefix)
    {
        // Init logger
        Debug.log(1, "[Briroto.Briroto]");

        // Store contructor parameters
        _apiKey = apiKey;
        _prefix = prefix;

        // Set initial state
        _active = false;
        _activeReferences = 0;

        // Init context holder
        _contextHolder = contextHolder;

        // Set other defaults
        _smsSendMode = 1;
        _etaMode = 1;
        _restoreHistory = false;
        _historyLookback = -1;
        _smsScrapingEnabled = false;
        _accountSharingEnabled = false;
        _siblingTicketsAllowed = false;
        _privateGroupsEnabled = false;
        _inviteViewersTracking = false;
        _pushEchoing = true;
        _applicationsEnabled = false;

        // Set our state flags
        _started = false;
        _initialized = false;
        _sharing = false;

        // Set diagnostics values
        DiagnosticsReport.baseUrl = baseUrl;
        DiagnosticsReport.appKey = _apiKey;

        // First order of business, initialize logging
        Debug.init(_contextHolder);

        // Setup the signal error reporter
        SignalErrorReporter.init();

        // Create the handler
        _handler = HalFactory.createHandler();

        // Initialize core members
        _time = new CorrectedClock();
        _sink = new CommonSink(Helpers.staticString("Briroto"));

        // Create service wrapper
        _serviceWrapper = HalFactory.createServiceWrapper();

        // Init all our internal manager instances
        _config = new ConfigImpl();
        _serverPost = new ServerPostImpl();
        _messageCenter = new MessageCenterImpl();
        _batteryManagerImpl = new BatteryManagerImpl();
        _diagnosticsImpl = new DiagnosticsImpl();
        _handoffManagerImpl = new HandoffManagerImpl();
        _triggersManagerImpl = new TriggersManagerImpl();

        // Remember base url
        _baseUrl = UrlParser.cleanupBaseUrl(baseUrl);
        // Configuration is loaded only when the base URL survives cleanup. Otherwise config stays
        // unloaded and isConfigured makes start() a no-op.
        if (_baseUrl != null)
        {
            // Load configuration data
            _config.load(_contextHolder, _prefix, _baseUrl, _apiKey);
        }
    }

    /**
     * The handler can be replaced only before start and never with null, because start() hands it
     * to the handler manager and job queue.
     */
    public void setHandler(GHandler handler)
    {
        // Never allow changing handler while started, or if input is null
        if ((!_started) && (handler != null))
        {
            _handler = handler;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Pseudo-private functions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public long getTime()
    {
        return _time.getTime();
    }

    public GHandler getHandler()
    {
        return _handler;
    }

    /**
     * The argument is not used. Only the base URL and API key decide this, and both must be
     * non-empty.
     */
    private boolean isConfigured(GBrirotoPrivate briroto)
    {
        // Make sure our base url and api key are both valid
        return ((!Helpers.isEmpty(_baseUrl)) && (!Helpers.isEmpty(_apiKey)));
    }

    /**
     * An event sink is returned only before start and only when no account is stored; otherwise
     * the result is null.
     */
    public GEventSink confirmAccount(String email, GPrimitive accountProfile)
    {
        return (((!_initialized) && (!hasUserAccount())?
                AccountManager.createEventSink(Helpers.<GBrirotoPrivate>wrapThis(this), email, accountProfile) :
                null));
    }

    /**
     * The profile is only stored here and is read at start through getAccountProfile. It is
     * accepted only before start and only when no account exists, and any earlier profile is
     * replaced.
     */
    public boolean login(GPrimitive accountProfile)
    {
        boolean success = false;

        // If we're not initialized and don't have the internal credential stuff, we can try to do a login
        if ((!_initialized) && (!hasUserAccount()))
        {
            // Just save off the account profile, it will get consumed when we start
            _accountProfile = accountProfile;
            success = true;
        }

        return success;
    }

    @SuppressWarnings("unused")
	public boolean logout()
    {
        // Logout works only while stopped. It returns false with no effect once started.
        boolean success = !_started;

        // Only logout if not started
        if (success)
        {
            // Wipe accounts and accessToken/GUID
            _config.wipeAccounts();

            // Only delete stored databases if we are successfully able to read/write to the directory
            GDirectory directory = HalFactory.openDirectory(_contextHolder.getContext(), null, true);
            if (directory != null)
            {
                // Wipe the stored configuration
                ConfigImpl.deleteConfigFile(directory, _prefix);

                // Wipe stored users
                UserManagerImpl.deleteStoredUsers(directory, _prefix);

                // Wipe group backups
                GroupManagerImpl.deleteStoredGroups(directory, _prefix);

                // Wipe history backups
                HistoryStore.deleteStoredHistory(directory, _prefix);

                // Wipe favorites backups
                FavoritesManagerImpl.deleteStoredFavorites(directory, _prefix);

                // Wipe card list backups
                CardManagerImpl.deleteSavedCardTypes(directory, _prefix);
            }

            // Reload the configuration to pick up the wiped accounts
            _config.load(_contextHolder, _prefix, _baseUrl, _apiKey);
        }

        return success;
    }

    /**
     * Start happens at most once per instance. _initialized stays true after stop(), so a stopped
     * instance cannot be started again, and an unconfigured one is ignored silently.
     */
    public void start()
    {
        if (!_initialized)
        {
            // Cast the briroto instance to what is needed
            GBrirotoPrivate briroto = Helpers.wrapThis(this);

            // Only allow startup if we are minimally configured
            if (isConfigured(briroto))
            {
                // The SDK cannot run without its service in the app's manifest
                _contextHolder.verifyLiteConfiguration(briroto);

                // Set initialized and started flags
                _started = true;
                _initialized = true;

                // Start out as deactive (app user still needs to call setActive(true) in order
                // to finish the job)
                _activeReferences = 0;

                // Use the logging module to complete start procedures
                Debug.start(briroto);

                // Get the logged in account if we have one
                GPrimitive account = _config.getCurrentAccount();

                // Create all our manager instances and "start" them
                _handlerManager = new HandlerManagerImpl(_handler);               
                _jobQueue = new JobQueueImpl(_handler);

                // Start the job queue
                _jobQueue.start(2);

                // Start glue layer
                _serviceWrapper.start(briroto);

                // Start config before anything
                _config.start(briroto);
                _serverPost.start(briroto, account);
                _messageCenter.start(briroto);
                _batteryManagerImpl.start(briroto);
                _diagnosticsImpl.start(briroto);
                _handoffManagerImpl.start(briroto);
                _triggersManagerImpl.start(briroto);

                // Start all other managers
                if (_recipientsManager != null)
                {
                    _recipientsManager.start(briroto);
                }

                if (_favoritesManager != null)
                {
                    _favoritesManager.start(briroto);
                }

                if (_messagesManager != null)
                {
                    _messagesManager.start(briroto);
                }

                if (_wifiManager!=null)
                {
                    _wifiManager.start(briroto);
                }
                
                if (_placesManager!=null)
                {
                    _placesManager.start(briroto);
                }

                if (_ticketProtocol != null)
                {
                    _ticketProtocol.start(briroto);
                }

                if (_pairingManager != null)
                {
                    _pairingManager.start(briroto);
                }

                if (_cardManager != null)
                {
                    _cardManager.start(briroto);
                }

                // If cards are enabled, instantiate card manager
                getCardManager();

                // Scraping received SMS for invites runs in the messages manager
                if (_smsScrapingEnabled) getMessagesManager();

                // Prepare the avatar uploader
                AvatarUploaderImpl.prepare(briroto);

                // If we have any linked accounts, make sure the linked accounts manager is instantiated
                // so we load all of the stored accounts
                if (_config.areAccountsLinked()) getLinkedAccountsManager();

                // Start the signal error reporter
                SignalErrorReporter.setDiagnosticsManager(_diagnosticsImpl);

                // Authenticate with the server
                _serverPost.authenticate();

                // Check if this is the first time we've launched
                int eventSinkMask = 256;
                if (_config.isFirstLaunch())
                {
                    // Add first launch flag
                    eventSinkMask |= 16777216;
                }

                // Fire event that our instance has started
                eventsOccurred(briroto, 1, eventSinkMask, null);
            }
        }
    }

    public void stop()
    {
        if (_started)
        {
            // Log the method call
            _diagnosticsImpl.logEvent(Helpers.staticString("platform"),
                    Helpers.staticString("state"), Helpers.staticString("stopped"));

            // Reset our state so we know we aren't running any longer
            _started = false;
            _activeReferences = 0;
            // A pending deactivation has to be cancelled here, or it could fire after stop().
            // Nulling the field also keeps a later restart from treating a stale task as pending.
            if (_deactivateTask != null)
            {
                _handler.cancel(_deactivateTask);
                _deactivateTask = null;
            }

            // Cast the briroto instance to what is needed
            GBrirotoPrivate briroto = Helpers.wrapThis(this);

            // Fire briroto event that we are shutting down
            eventsOccurred(briroto, 1, 512, null);

            // First order of business, release our main worker thread
            _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
            _jobQueue = null;

            // Clear the signal error reporter
            SignalErrorReporter.clearDiagnosticsManager(_diagnosticsImpl);

            // Pause all the listener notifications
            _handlerManager.stop();

            // Shutdown glue layer
            _serviceWrapper.stop();

            // Stop all the internal managers
            _config.stop();
            _serverPost.stop();
            _messageCenter.stop();
            _batteryManagerImpl.stop();
            _diagnosticsImpl.stop();
            _handoffManagerImpl.stop();
            _triggersManagerImpl.stop();
            if (_notificationCenter != null) _notificationCenter.stop();
            if (_placeSearchEngine != null) _placeSearchEngine.stop();
            if (_imageCache != null) _imageCache.stop();
            if (_avatarUploader != null) _avatarUploader.stop();
            if (_ticketProtocol != null) _ticketProtocol.stop();
            if (_wifiManager != null) _wifiManager.stop();
            if (_linkedAccountsManager != null) _linkedAccountsManager.stop();
            if (_applicationsManager != null) _applicationsManager.stop();
            if (_directionsManager != null) _directionsManager.stop();
            if (_favoritesManager != null) _favoritesManager.stop();
            if (_recipientsManager != null) _recipientsManager.stop();
            if (_messagesManager != null) _messagesManager.stop();
            if (_placesManager != null) _placesManager.stop();
            if (_networkManager != null) _networkManager.stop();
            if (_locationManager != null) _locationManager.stop();
            if (_userManager != null) _userManager.stop();
            if (_historyManager != null) _historyManager.stop();
            if (_groupManager != null) _groupManager.stop();
            if (_cardManager != null) _cardManager.stop();

            // Clear all our listeners
            _sink.removeAllListeners();

            // Stop all our logging functionality
            Debug.stop(briroto);
        }
    }

    public boolean isFirstLaunch()
    {
        return _config.isFirstLaunch();
    }

    public boolean isStarted()
    {
        return _started;
    }

    public int setActive(boolean active)
    {
        int activeReferences = -1;

        if (_started)
        {
            // Update reference count
            _activeReferences += (active ? 1 : -1);
            if (_activeReferences<=0)
            {
                ////////////////////////////////////////////////////////////////////////////
                // Transition to the inactive state
                ////////////////////////////////////////////////////////////////////////////

                // Make sure count doesn't go below zero.
                _activeReferences = 0;

                // See if we actually need to change
                if ((_active) && (_deactivateTask == null))
                {
                    // See if this platform is delay-capable.
                    if (Concurrent.getBackgroundMode() == 2)
                    {
                        // Requires delay before deactivating.
                        _deactivateTask = new DeactivateTask(Helpers.wrapThis(this));
                        // The deactivation is deferred by ACTIVE_DELAY_MS (2000 ms) and stays
                        // cancellable, so a setActive(false) followed within two seconds by
                        // setActive(true) never reaches applyActiveState and the subsystems see no
                        // change.
                        _handler.postDelayed(_deactivateTask, ACTIVE_DELAY_MS);
                    }
                    else
                    {
                        // Deactivate immediately.
                        applyActiveState(false);
                    }
                }
            }
            else
            {
                ////////////////////////////////////////////////////////////////////////////
                // Transition to the active state
                ////////////////////////////////////////////////////////////////////////////

                // Stop deactivation task, if any.
                if (_deactivateTask != null)
                {
                    _handler.cancel(_deactivateTask);
                    _deactivateTask = null;
                }

                // See if we actually need to change
                if (!_active)
                {
                    applyActiveState(true);
                }
            }

            // Report results.
            Debug.log(1, "[Briroto.setActive] Active references: " + Helpers.toString(_activeReferences));
            activeReferences = _activeReferences;
        }

        // The value is -1 when not started, so callers can tell "not started" apart from a count
        // of zero.
        return activeReferences;
    }

    private void applyActiveState(boolean active)
    {
        // See what state we need to transition to
        if (_active != active)
        {
            // Save any pending changes
            if (!active) _config.save();       

            // Update our active state
            _active = active;

            // Pass this down our subsystems with the active state
            _jobQueue.setActive(active);
            _handlerManager.setActive(active);
            _serviceWrapper.setActive(_active);
            _serverPost.setActive(_active);
            _handoffManagerImpl.setActive(_active);
            // getNotificationCenter, getImageCachePrivate and getDirectionsManagerPrivate return
            // null unless started. This call order depends on applyActiveState running only while
            // _started is true, which setActive and DeactivateTask both check.
            getNotificationCenter().setActive(_active);

            // Pass the state to the image cache
            getImageCachePrivate().setActive(_active);

            // Pass the state to the wifi manager
            getWifiManager().setActive(_active);

            // Pause/resume all queued directions jobs.
            getDirectionsManagerPrivate().setActive(_active);

            // Pass the state to the location manager
            getLocationManagerPrivate().setActive(_active);

            // Pass the state to the user manager
            getUserManagerPrivate().setActive(_active);

            // Pass the state to the history manager
            getHistoryManagerPrivate().setActive(_active);

            // If there is a card manager, pass the state to it too
            GCardManagerPrivate cardManager = getCardManagerPrivate();
            // The card manager is null while cards are disabled in config, so it is the only
            // subsystem here that is null-checked.
            if (cardManager != null)
            {
                cardManager.setActive(_active);
            }

            // Try and post immediately
            boolean shouldPost = okToPost();
            if (shouldPost)
            {
                _serverPost.doPost();
            }
            getNetworkManagerPrivate().updatePushAvailability();

            // Fire briroto event that active state has changed
            eventsOccurred(Helpers.<GBrirotoPrivate>wrapThis(this), 1, 67108864, null);

            // Update "corrected" time
            _time.stateChanged();                
            
            // Log the method call
            _diagnosticsImpl.logEvent(Helpers.staticString("platform"),
                    Helpers.staticString("state"), Helpers.staticString(_active ? "active" : "inactive"));            

            // Make sure we dump some information
            Debug.log(3, Helpers.staticString("[Briroto.setActive] active:") +
                    (_active ? "true post:" : "false post:") + (shouldPost?"true":"false"));                
        }
    }

    public boolean isActive()
    {
        return _active;
    }

    /**
     * Null is returned while stopped. When config has no token, the server-post token is returned.
     */
    public String getAccessToken()
    {
        String accessToken = null;
        if (_started)
        {
            // If started, our access token should have already been initialized
            accessToken = _config.getAccessToken();
            if (accessToken == null)
            {
                // If for some reason we couldn't find an access token, at least make sure to store
                // whatever one was generated by our server post object
                String serverToken = _serverPost.getAccessToken();
                if (serverToken != null)
                {
                    ((ServerPostBase)_serverPost).setAccessToken(serverToken);
                    accessToken = serverToken;
                }
            }
        }

        return accessToken;
    }

    public GConfig getConfig()
    {
        return _config;
    }

    public GBatteryManager getBatteryManager()
    {
        // The battery manager exists from construction but is handed out only after start. Many
        // private paths cast this result, so they also require prior initialization.
        return ((_initialized) ? _batteryManagerImpl : null);
    }

    public GLocationManager getLocationManager()
    {
        GLocationManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_locationManager == null)
            {
                _locationManager = new LocationManagerImpl();
                if (_started)
                {
                    _locationManager.start(Helpers.wrapThis(this));
                }
            }
            rval = _locationManager;
        }

        return rval;
    }

    public GUserManager getUserManager()
    {
        GUserManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_userManager == null)
            {
                _userManager = new UserManagerImpl();
                if (_started)
                {
                    _userManager.start(Helpers.wrapThis(this), _config.getCurrentAccount());
                }
            }
            rval = _userManager;
        }

        return rval;
    }

    public GHistoryManager getHistoryManager()
    {
        GHistoryManagerPrivate rval = null;

        // The lazy getters keyed on _initialized create their manager even after stop(); they
        // start it only while _started is true.
        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_historyManager == null)
            {
                // The history manager can only be created on the main thread
                if (!_handler.isMainThread())
                {
                    return null;
                }

                // Go ahead and create the history manager
                _historyManager = new HistoryManagerImpl();
                if (_started)
                {
                    _historyManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _historyManager;
        }

        return rval;
    }

    public GGroupManager getGroupManager()
    {
        GGroupManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_groupManager == null)
            {
                _groupManager = new GroupManagerImpl();
                if (_started)
                {
                    _groupManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _groupManager;
        }

        return rval;
    }

    public GNetworkManager getNetworkManager()
    {
        GNetworkManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_networkManager == null)
            {
                _networkManager = new NetworkManager();
                if (_started)
                {
                    _networkManager.start(Helpers.wrapThis(this));
                }
            }
            
            rval =  _networkManager;
        }

        return rval;
    }

    public GLinkedAccountsManager getLinkedAccountsManager()
    {
        GLinkedAccountsManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_linkedAccountsManager == null)
            {
                _linkedAccountsManager = new LinkedAccountsManager();
                if (_started)
                {
                    _linkedAccountsManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _linkedAccountsManager;
        }

        return rval;
    }

    public GPairingManager getPairingManager()
    {
        GPairingManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_pairingManager == null)
            {
                _pairingManager = new PairingManager();
                if (_started)
                {
                    _pairingManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _pairingManager;
        }

        return rval;
    }

    public GApplicationsManager getApplicationsManager()
    {
        GApplicationsManagerPrivate rval = null;

        if (_initialized)
        {
            // Do we need to instantiate our object
            if (_applicationsManager == null)
            {
                _applicationsManager = new ApplicationsManager();
                if (_started)
                {
                    _applicationsManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _applicationsManager;
        }

        return rval;
    }

    public GDirectionsManager getDirectionsManager()
    {
        GDirectionsManagerPrivate rval = null;

        // These getters return null unless started, and they start the new instance at once
        // because they never run before start().
        if (_started)
        {
            // Do we need to instantiate our object
            if (_directionsManager == null)
            {
                _directionsManager = new DirectionsManager();

                // Start it right away
                _directionsManager.start(Helpers.wrapThis(this));
            }

            rval = _directionsManager;
        }

        return rval;
    }

    public GTriggersManager getTriggersManager()
    {
        GTriggersManagerPrivate rval = null;

        if (_started)
        {
            // Do we need to instantiate our object
            if (_triggersManagerImpl == null)
            {
                _triggersManagerImpl = new TriggersManagerImpl();

                // Start it right away
                _triggersManagerImpl.start(Helpers.wrapThis(this));
            }

            rval = _triggersManagerImpl;
        }

        return rval;
    }

    public GPlaceSearchEngine getPlaceSearchEngine()
    {
        GPlaceSearchEnginePrivate rval = null;

        if (_started)
        {
            // Do we need to instantiate our object
            if (_placeSearchEngine == null)
            {
                _placeSearchEngine = new PlaceSearchEngineImpl();

                // Start it right away
                _placeSearchEngine.start(Helpers.wrapThis(this));
            }

            rval = _placeSearchEngine;
        }

        return rval;
    }

    public GHandoffManager getHandoffManager()
    {
        return _handoffManagerImpl;
    }

    /**
     * The SMS provider is created lazily and on no condition, so it works before start.
     */
    public GSmsProvider getSmsProvider()
    {
        // Create the provider on first use
        if (_smsProvider == null)
        {
            _smsProvider = HalFactory.createSmsProvider(_contextHolder.getContext());
        }
        return _smsProvider;
    }

    public String cleanupInviteCode(String code)
    {
        return TicketCode.cleanupInviteCode(code);
    }

    /**
     * Codes are compared by their numeric value, so different spellings of the same code match.
     * Two codes that both convert to 0 count as unequal.
     */
    public boolean compareInviteCodes(String code1, String code2)
    {
        long id1 = TicketCode.toLong(code1);
        long id2 = TicketCode.toLong(code2);

        return ((id1 == id2) && (0 != id1));
    }

    public GEventSink decodeInvite(String code, int flags)
    {
        return decodeInvite(code, flags, null);
    }

    public GEventSink decodeInvite(String code, int flags, GInvite invite)
    {
        // Cleanup code
        code = TicketCode.cleanupInviteCode(code);

        // Sanity check
        GEventSink sink = null;
        if ((_started) && (code != null))
        {
            // Log the method call
            Debug.log(1, "[Briroto.decodeInvite] Code: " + code);

            // Check the invite code
            int type = TicketCode.getInviteAspect(TicketCode.base32ToLong(code));
            if (type != 0)
            {
                // Create a delegating event sink so that we can associate the code with it and
                // then forward everything after we've associated the newly created ticket object
                // to the real contact.
                DelegatingEventSink delegatingSink = new DelegatingEventSink();
                // The cleaned code is stored on the sink under a fixed context key before the
                // request goes out, so handlers can match results to it.
                delegatingSink.associateContext(281474976710657L, code);
                sink = delegatingSink;

                // Cast the briroto instance to what is needed
                GBrirotoPrivate briroto = Helpers.wrapThis(this);

                // Determine how to react
                switch (type)
                {
                    // Aspects 1 and 2 share the server invite request, and aspect 3 is routed
                    // through cards.
                    case 1:
                    case 2:
                    {
                        // Create the invite request
                        InviteRequest request = new InviteRequest(briroto, code, sink, flags, invite);
                        
                        // Enqueue the request
                        _serverPost.invokeEndpoint(request, true);
                        break;
                    }

                    case 3:
                    {
                        // See if card support
                        if (_config.areCardsEnabled())
                        {
                            // Cards manager will route to the appropriate service for invites
                            getCardManagerPrivate().decodeInvite(sink, code, flags, invite);
                        }
                        else
                        {
                            // Cards are disabled
                            sink.eventsOccurred(briroto, 2, 2, code);
                        }
                        break;
                    }

                    default:
                    {
                        // Unknown code type
                        sink.eventsOccurred(briroto, 2, 2, code);
                        break;
                    }
                }
            }
        }

        return sink;
    }

    public boolean openUrl(String message, int flags, GInvite invite)
    {
        boolean success = false;

        // Sanity check
        if ((_started) && (!Helpers.isEmpty(message)))
        {
            // Log the method call
            Debug.log(1, "[Briroto.openUrl] Message: " + message);

            // Cast to briroto
            GBriroto briroto = Helpers.wrapThis(this);

            // Extract and decode the invite code
            UrlParser parser = new UrlParser();
            parser.parseUrls(message, _config.getSupportedServersAndSchemes(), false);

            // Init first launch profile data if we have it
            applyInitialProfile(parser.getInitialNickname(), parser.getInitialAvatar());

            // Process invite codes
            String server = parser.getServer();
            // An unsupported server skips invites and groups and fires code 32768 with the server
            // name. Viewer token, ticket, screen and log level are processed either way.
            if (_config.isServerSupported(server))
            {
                // First process any invites
                GArray<String> codes = parser.getInviteCodes();
                if (codes != null)
                {
                    int count = codes.length();
                    if (count > 0)
                    {
                        GVector<GEventSink> sinks = new GVector<GEventSink>(count);

                        // Codes that give no sink are dropped, so the event may carry fewer sinks
                        // than codes, or none.
                        for (int ii = 0; ii < count; ++ii)
                        {
                            GEventSink sink = decodeInvite(codes.at(ii), flags, invite);
                            if (sink != null)
                            {
                                sinks.addElement(sink);
                            }
                        }

                        // Fire appropriate briroto event
                        eventsOccurred(briroto, 65538, 1, sinks);
                    }
                }

                // Next process any groups
                GArray<String> publicGroups = parser.getPublicGroups();
                if (publicGroups != null)
                {
                    int count = publicGroups.length();
                    if (count > 0)
                    {
                        GVector groups = new GVector(count);

                        for (int ii = 0; ii < count; ++ii)
                        {
                            String groupId = publicGroups.at(ii);

                            // Without the confirm flag, just return a viewing group object,
                            // otherwise ask the group manager to join the public group
                            if ((flags & 1) != 0)
                            {
                                // Create join request of public group
                                PublicGroupJoin request = new PublicGroupJoin(groupId, invite);
                                getGroupManager().eventsOccurred(briroto, 9, 1, request);
                            }
                            else
                            {
                                 // Add public group from id
                                 groups.addElement(getGroupManager().viewGroup(groupId));

                            }
                        }

                        // Fire appropriate briroto event
                        eventsOccurred(briroto, 65538, 8, groups);
                    }
                }
            }
            else
            {
                eventsOccurred(briroto, 65538, 32768, server);
            }

            // Save off any viewer token
            String viewerToken = parser.getViewer();
            if (!Helpers.isEmpty(viewerToken))
            {
                _config.setViewerToken(viewerToken);
            }

            // Next check if user was looking at a ticket
            GTicket ticket = parser.getTicket();
            if (ticket != null)
            {
                // Fire appropriate briroto event
                eventsOccurred(briroto, 65538, 2, ticket);
            }

            // Also process any in-app screen
            String location = parser.getScreen();
            if (location != null)
            {
                eventsOccurred(briroto, 65538, 4, location);
            }

            // See if the logging level was set
            String logLevel = parser.getLogLevel();
            if (!Helpers.isEmpty(logLevel))
            {
                // Set values
                _config.setFileLevel(logLevel);
                _config.setDebugLevel(logLevel);

                // Save config changes
                _config.save();

                // Actually update debugging from config
                Debug.updateLevels(_config);

                // Fire enabled or disabled event
                eventsOccurred(briroto, 65538,
                        ((5 > _config.getFileLevel())?
                                128 :
                                256), null);
            }

            // Assume success
            success = true;
        }

        return success;
    }

    public GArray<String> extractInviteCodes(String message)
    {
        GArray<String> inviteCodes = null;
        if (!Helpers.isEmpty(message))
        {
            // Extract and decode the invite code
            UrlParser parser = new UrlParser();
            parser.parseUrls(message, _config.getSupportedServersAndSchemes(), false);
            inviteCodes = parser.getInviteCodes();
        }

        return inviteCodes;
    }

    /**
     * This returns 0 for an empty code or one that converts to 0, without calling
     * TicketCode.getInviteAspect.
     */
    public int getInviteAspect(String code)
    {
        int aspect = 0;
        if (!Helpers.isEmpty(code))
        {
            long id = TicketCode.toLong(code);
            if (0 != id)
            {
                aspect = TicketCode.getInviteAspect(id);
            }
        }
        return aspect;
    }

    public GImage createInviteSnapshot(String code, GPrimitive style, GPrimitive marker)
    {
        AppIconImage logo = null;

        // Snapshots are made only after authentication reaches state 3. Otherwise null is returned
        // and no job is queued.
        if (!Helpers.isEmpty(code) &&
            style != null &&
            _started &&
            3 == _serverPost.getAuthState())
        {
            // The returned image is empty at first; the queued job fills it in later.
            logo = new AppIconImage();
            GJobQueue imageJobQueue = getImageCachePrivate().getJobQueue();
            InviteSnapshotRequest imageJob = new InviteSnapshotRequest(Helpers.wrapThis(this), logo, code, style, marker);
            imageJobQueue.addJob(imageJob);
        }

        return logo;
    }

    public GTicket viewTicket(GUserTicket userTicket)
    {
        return ((!_started)? null : getUserManagerPrivate().viewTicket(userTicket));
    }

    public boolean sendTicket(GTicket ticket)
    {
        return ((!_started)? false : getHistoryManagerPrivate().sendTicket(ticket));
    }

    public void requestTicket(GTicket ticket)
    {
        if (_started)
        {
            // Make sure invites look good
            GInvite invite = null;
            GArray<GInvite> invites = ticket.getInvites();
            // Exactly one invite is required. Tickets with zero or several invites are ignored, as
            // are tickets whose state is not 1.
            if ((invites != null) && (invites.length() == 1))
            {
                invite = invites.at(0);
            }

            // Valid state, ticket and invite(s)
            if ((ticket != null) && (invite != null) && (1 == ticket.getState()))
            {
                // Apply branding
                invite.applyBrand(_brand);

                // Add the recipient to our recipients manager
                getRecipientsManager().addRecipient(invite);

                // Create the create ticket request
                CreateTicketRequest request = new CreateTicketRequest(Helpers.wrapThis(this), (GTicketPrivate)ticket,
                        (GInvitePrivate)invite);

                // Enqueue the request
                _serverPost.invokeEndpoint(request, true);
            }
        }
    }

    public int canDeviceSendSms()
    {
        return getSmsProvider().canDeviceSendSms();
    }

    /**
     * Modes 1 and 3 are always accepted. Mode 2 is accepted only when canDeviceSendSms does not
     * return 3, and any other value is ignored silently.
     */
    public void setSmsSendMode(int smsSendMode)
    {
        if (1 == smsSendMode)
        {
            _smsSendMode = smsSendMode;
        }
        else if (3 == smsSendMode)
        {
            _smsSendMode = smsSendMode;
        }
        else if ((2 == smsSendMode) &&
                 (3 != canDeviceSendSms()))
        {
            _smsSendMode = smsSendMode;
        }
    }

    public int getSmsSendMode()
    {
        return _smsSendMode;
    }

    public void enableSmsScraping(boolean enabled)
    {
        if (!_started)
        {
            _smsScrapingEnabled = enabled;
        }
    }

    public boolean isSmsScrapingEnabled()
    {
        return _smsScrapingEnabled;
    }

    public void setEtaMode(int etaMode)
    {
        if (!_started)
        {
            _etaMode = etaMode;
        }
    }

    public int getEtaMode()
    {
        return _etaMode;
    }

    public void setExpireOnArrival(int arrivalTime)
    {
        if (!_started)
        {
            _config.setExpireOnArrival(arrivalTime);
        }
    }

    public int getExpireOnArrival()
    {
        // While started this reports -1 instead of the configured value; setExpireOnArrival is
        // likewise ignored once started.
        return ((_started)? -1 : _config.getExpireOnArrival());
    }

    public void showDebugView()
    {
        DebugBase.showDebugView(Helpers.<GBrirotoPrivate>wrapThis(this));
    }

    public void overrideLoggingLevels(int fileLevel, int debugLevel)
    {
        // Simple error check
        if ((fileLevel >= 1) && (fileLevel <= 7) &&
            (debugLevel >= 1) && (debugLevel <= 7))
        {
            // Change logging levels. We don't persist this to config as they are designed to
            // live for the duration of this application running.
            Debug.overrideLoggingLevels(fileLevel, debugLevel);
        }
    }

    public String getLogFile()
    {
        return Debug.getLogFile(Concurrent.getTime());
    }

    public GArray<GEventSink> findSinks(GEventListener listener)
    {
        return ((listener == null)? null : EventSinkCollector.collectSinks(Helpers.<GBrirotoPrivate>wrapThis(this), listener));
    }

    public void setRestoreHistory(boolean restoreHistory)
    {
        // Only do if not started
        if (!_started)
        {
            _restoreHistory = restoreHistory;
        }
    }

    public boolean isHistoryRestored()
    {
        return _restoreHistory;
    }

    public void setHistoryLookback(long time)
    {
        // Only update on valid time values
        if ((time >= 0) || (-1 == time))
        {
            _historyLookback = time;
        }
    }

    public long getHistoryLookback()
    {
        return _historyLookback;
    }

    public void allowSiblingTickets(boolean siblingTicketsAllowed)
    {
        if (!_started)
        {
            _siblingTicketsAllowed = siblingTicketsAllowed;
        }
    }

    public boolean areSiblingTicketsAllowed()
    {
        return _siblingTicketsAllowed;
    }

    public void enablePrivateGroups(boolean privateGroupsEnabled)
    {
        // Only change if not started
        if (!_started)
        {
            _privateGroupsEnabled = privateGroupsEnabled;
        }
    }

    public void enableInviteViewersTracking(boolean enabled)
    {
        if (!_started)
        {
            _inviteViewersTracking = enabled;
        }                
    }
    
    public boolean isInviteViewersTrackingEnabled()
    {
        return _inviteViewersTracking;
    }
    
    public boolean arePrivateGroupsEnabled()
    {
        return _privateGroupsEnabled;
    }

    public boolean hasUserAccount()
    {
        return (_config.getCurrentAccount() != null);
    }

    /**
     * Non-empty brands are stored lower-cased. Null or empty values are stored as given.
     */
    public void setBrand(String brand)
    {
        if (Helpers.isEmpty(brand))
        {
            _brand = brand;
        }
        else
        {
            _brand = brand.toLowerCase();
        }
    }

    public String getBrand()
    {
        return _brand;
    }

    public void enableApplicationsManager(boolean enable)
    {
        if (!_started)
        {
            _applicationsEnabled = enable;
        }
    }

    public boolean isApplicationsManagerEnabled()
    {
        return _applicationsEnabled;
    }

    public String getBaseUrl()
    {
        return _baseUrl;
    }

    public String getApiKey()
    {
        return _apiKey;
    }

    public String getPrefix()
    {
        return _prefix;
    }

    public void verify()
    {
        _contextHolder.verifyFullConfiguration(Helpers.<GBrirotoPrivate>wrapThis(this));
    }

    public String getApiVersion()
    {
        // Save string builder
        StringBuilder sb = new StringBuilder(10);

        // Add major and minor versions
        sb.append(2);
        sb.append('.');
        sb.append(33);

        // Add build number
        sb.append('.');
        sb.append(143);

        // Return complete version number
        return sb.toString();
    }

    public String getApiVersionFull()
    {
        // Save string builder
        StringBuilder sb = new StringBuilder(20);

        // Add initial stuff
        sb.append(getApiVersion());

        // Return complete version number
        return sb.toString();
    }

    public void registerDeviceToken(String token)
    {
        registerDeviceToken(Platform.getPushType(), token);
    }

    public void registerDeviceToken(String type, String token)
    {
        // Registration needs a started instance and a non-empty token. An unregister uses the same
        // request with a null token.
        if ((_started) && (!Helpers.isEmpty(token)))
        {
            // Log the method call
            Debug.log(2, "[Briroto.registerDeviceToken]");

            // Update availability
            getNetworkManagerPrivate().updatePushAvailability();

            // Create device registration request
            DeviceRegistrationRequest request = new DeviceRegistrationRequest(Helpers.wrapThis(this), type, token);

            // Enqueue the request and start processing that queue
            _serverPost.invokeEndpoint(request, true);
        }
    }

    public void unregisterDeviceToken()
    {
        unregisterDeviceToken(Platform.getPushType());
    }

    public void unregisterDeviceToken(String type)
    {
        if (_started)
        {
            // Log the method call
            Debug.log(2, "[Briroto.unregisterDeviceToken]");

            // Update availability
            getNetworkManagerPrivate().updatePushAvailability();

            // Create device registration request without a token
            DeviceRegistrationRequest request = new DeviceRegistrationRequest(Helpers.wrapThis(this), type, null);

            // Enqueue the request
            _serverPost.invokeEndpoint(request, true);
        }
    }

    public boolean hasValidDeviceToken()
    {
        return (_config.getRegistrationToken() != null);
    }

    public void handleRemoteNotification(String packets)
    {
        // Handle with default activity class
        handleRemoteNotification(packets, null);
    }

    /**
     * Notifications that arrive while stopped are dropped, not queued.
     */
    public void handleRemoteNotification(String packets, String activityClass)
    {
        if (_started)
        {
            Debug.log(2, "[Briroto.handleRemoteNotification] PUSH notification was received");
            Debug.dumpPackets(packets);

            // Pass along to the notification center
            getNotificationCenter().handle(packets, activityClass);
        }
    }

    public void enablePushEchoing(boolean pushEchoing)
    {
        _pushEchoing = pushEchoing;
    }

    public boolean isPushEchoingEbabled()
    {
        return _pushEchoing;
    }

    /**
     * Watching counts only while active. Cards are checked only when enabled, because
     * getCardManager returns null otherwise.
     */
    private boolean isWatching()
    {
        boolean watching = false;
        if (_active)
        {
            if (getUserManager().anyActiveTracked() || getGroupManager().anyActiveTracked() ||
                    (_config.areCardsEnabled() && getCardManager().anyActiveTracked()))
            {
                watching = true;
            }
        }
        return watching;
    }

    /**
     * The sharing state is cached in _sharing, and an event fires only when it changes. Mask 8192
     * is used on the switch to sharing and 16384 on the switch away; repeated calls with the same
     * state are silent.
     */
    public boolean isSharing()
    {
        // Determine whether we have anything active
        boolean sharing = ((_config.isSharingLocation()) && (getHistoryManager().anyActive(false)));
        if (sharing != _sharing)
        {
            _sharing = sharing;

            // Fire briroto event that sharing state has changed
            int eventSinkMask = ((_sharing)? 8192 : 16384);
            eventsOccurred(Helpers.<GBrirotoPrivate>wrapThis(this), 65538, eventSinkMask, null);
        }

        return sharing;
    }

    public boolean isSharingSiblings()
    {
        return ((_active) && (getHistoryManager().anyActive(true)));
    }

    /**
     * This method is not a pure query. It starts or stops location to match the sharing state,
     * refreshes the keep-awake setting, and through isSharing may fire a sharing-changed event.
     */
    public boolean okToPost()
    {
        // Pass each of the levels our current query
        boolean sharing = isSharing();
       
        // Start/stop location
        getLocationManagerPrivate().startStopLocation(sharing);

        // Update if we should keep the device awake
        getBatteryManagerPrivate().setKeepAwake();

        // Battery is fine and we are sharing, watching, sharing siblings or have data to post
        return ((getBatteryManager().isBatteryOk()) &&
                ((sharing) || (isWatching()) || (isSharingSiblings()) || (_serverPost.haveDataToPost())));
    }

    public void startStopLocation()
    {
        getLocationManagerPrivate().startStopLocation(isSharing());
    }
    
    public GContextHolder getContextHolder()
    {
        return _contextHolder;
    }

    public void enableAccountSharing(boolean enable)
    {
        if (!_started)
        {
            _accountSharingEnabled = enable;
        }
    }

    public boolean isAccountSharingEnabled()
    {
        // Enabled either explicitly or always on the "bb" platform
        return ((_accountSharingEnabled) || (Platform.getOsName().equals("bb")));
    }

    public void applyInitialProfile(String nickname, String imageUrl)
    {
        if (_started)
        {
            // See if we have values to apply
            if ((!Helpers.isEmpty(nickname)) || (!Helpers.isEmpty(imageUrl)))
            {
                // Apply the profile
                ProfileApplier applier = new ProfileApplier();
                applier.apply(Helpers.<GBrirotoPrivate>wrapThis(this), nickname, imageUrl);
            }
        }
    }

    public GDiagnosticsManager getDiagnosticsManager()
    {
        return _diagnosticsImpl;
    }

    /**
     * Unlike the _initialized-gated getters, this one creates the manager before start as well,
     * and start() then starts it.
     */
    public GRecipientsManager getRecipientsManager()
    {
        // Do we need to instantiate our object
        if (_recipientsManager == null)
        {
            _recipientsManager = new RecipientsManagerImpl();
            if (_started)
            {
                _recipientsManager.start(Helpers.wrapThis(this));
            }
        }

        return _recipientsManager;
    }

    public GFavoritesManager getFavoritesManager()
    {
        // Do we need to instantiate our object
        if (_favoritesManager == null)
        {
            // Load the stored data before starting
            _favoritesManager = new FavoritesManagerImpl();
            // Stored data is loaded before start, so start() sees persisted entries.
            _favoritesManager.load(_contextHolder, _prefix);
            if (_started)
            {
                _favoritesManager.start(Helpers.wrapThis(this));
            }
        }

        return _favoritesManager;
    }

    public GCardManager getCardManager()
    {
        GCardManagerPrivate rval = null;
        // Cards must be enabled in config, so this can return null even after start.
        if ((_initialized) && (_config.areCardsEnabled()))
        {
            // Do we need to instantiate our object
            if (_cardManager == null)
            {
                _cardManager = new CardManagerImpl();
                if (_started)
                {
                    _cardManager.start(Helpers.wrapThis(this));
                }
            }

            rval = _cardManager;
        }
        return rval;
    }

    public GMessagesManager getMessagesManager()
    {
        // Do we need to instantiate our object
        if (_messagesManager == null)
        {
            // Load the stored data before starting
            _messagesManager = new MessagesManagerImpl();
            _messagesManager.load(_contextHolder, _prefix);
            if (_started)
            {
                _messagesManager.start(Helpers.wrapThis(this));
            }
        }

        return _messagesManager;
    }

    public GWifiManager getWifiManager()
    {
        if (_wifiManager == null)
        {
            _wifiManager = new WifiManagerImpl();
            if (_started)
            {
                _wifiManager.start(Helpers.wrapThis(this));
            }
        }

        return _wifiManager;
    }

    public GPlacesManager getPlacesManager()
    {
        // Do we need to instantiate our object
        if (_placesManager == null)
        {
            _placesManager = new PlacesManagerImpl();
            _placesManager.load(_contextHolder, _prefix);
            if (_started)
            {
                _placesManager.start(Helpers.wrapThis(this));
            }
        }

        return _placesManager;
    }

    public GImageCache getImageCache()
    {
        GImageCachePrivate rval = null;

        if (_started)
        {
            // Do we need to instantiate our object
            if (_imageCache == null)
            {
                _imageCache = new ImageCacheImpl();
                _imageCache.start(Helpers.wrapThis(this));
            }

            rval = _imageCache;
        }

        return rval;
    }

    public void overrideDebugLoggingLevel(int level)
    {
        // Simple error check
        if ((level >= 1) && (level <= 7))
        {
            // Change logging levels
            Debug.overrideDebugLoggingLevel(level);

            // Persist the level in the config between sessions
            _config.getContents().put(Helpers.staticString("g.dbgLog"), level);

            // Make sure to save off the config values
            _config.save();
        }
    }

    public int getDebugLoggingLevel()
    {
        return Debug.getDebugLoggingLevel();
    }

    public void overrideFileLoggingLevel(int level)
    {
        // Simple error check
        if ((level >= 1) && (level <= 7))
        {
            // Change logging levels
            Debug.overrideFileLoggingLevel(level);

            // Persist the level in the config between sessions
            _config.getContents().put(Helpers.staticString("g.fileLog"), level);

            // Make sure to save off the config values
            _config.save();
        }
    }

    public int getFileLoggingLevel()
    {
        return Debug.getFileLoggingLevel();
    }

    public void setBuildName(String buildName)
    {
        StaticConfig.BUILD_NAME = buildName;
    }

    public GPrimitive getAccountProfile()
    {
        return _accountProfile;
    }

    public GServerPost getServerPost()
    {
        return _serverPost;
    }

    /**
     * The job queue is nulled on stop, and this guard returns null whenever not started.
     */
    public GJobQueue getJobQueue()
    {
        // Dont bother any components if not started
        return ((_started)? _jobQueue : null);
    }

    public GTicketProtocol getTicketProtocol()
    {
        // Do we need to instantiate our object
        if (_ticketProtocol == null)
        {
            _ticketProtocol = new TicketProtocolImpl();
            if (_started)
            {
                _ticketProtocol.start(Helpers.wrapThis(this));
            }
        }

        return _ticketProtocol;
    }

    public GContentResolver getContentResolver()
    {         
        GContentResolver rval = null;    

        if (_started)
        {
            // Do we need to instantiate our object
            if (_contentResolver == null)
            {
                _contentResolver = new ContentResolverImpl();
            }
            
            rval = _contentResolver;
        }        
        
        return rval;
    }

    public GAvatarUploader getAvatarUploader()
    {
        GAvatarUploader rval = null;

        if (_started)
        {
            // Do we need to instantiate our object
            if (_avatarUploader == null)
            {
                _avatarUploader = new AvatarUploaderImpl();
                _avatarUploader.start(Helpers.wrapThis(this));
            }

            rval = _avatarUploader;
        }

        return rval;
    }

    public GNotificationCenter getNotificationCenter()
    {
        GNotificationCenter rval = null;

        if (_started)
        {
            // Do we need to instantiate our object
            if (_notificationCenter == null)
            {
                // The notification center is created only while started and is bound to this
                // context holder and prefix.
                _notificationCenter = new NotificationCenter(_contextHolder, _prefix);
                _notificationCenter.start(Helpers.wrapThis(this));
            }

            rval = _notificationCenter;
        }

        return rval;
    }

    public GMessageCenter getMessageCenter()
    {
        return ((_started)? _messageCenter : null);
    }

    public GCorrectedTime getCorrectedTime()
    {
        return _time;
    }

    public GHandlerManager getHandlerManager()
    {
        return _handlerManager;
    }

    public GConfigPrivate getConfigPrivate()
    {
        return _config;
    }

    public GNetworkManagerPrivate getNetworkManagerPrivate()
    {
        // The private getters cast the public getter's result. They return null under the same
        // conditions, so callers must be started or initialized.
        return (GNetworkManagerPrivate)getNetworkManager();
    }

    public GImageCachePrivate getImageCachePrivate()
    {
        return (GImageCachePrivate)getImageCache();
    }

    public GDirectionsManagerPrivate getDirectionsManagerPrivate()
    {
        return (GDirectionsManagerPrivate)getDirectionsManager();
    }

    public GLocationManagerPrivate getLocationManagerPrivate()
    {
        return (GLocationManagerPrivate)getLocationManager();
    }

    public GLinkedAccountsManagerPrivate getLinkedAccountsManagerPrivate()
    {
        return (GLinkedAccountsManagerPrivate)getLinkedAccountsManager();
    }

    public GUserManagerPrivate getUserManagerPrivate()
    {
        return (GUserManagerPrivate)getUserManager();
    }

    public GHistoryManagerPrivate getHistoryManagerPrivate()
    {
        return (GHistoryManagerPrivate)getHistoryManager();
    }

    public GBatteryManagerPrivate getBatteryManagerPrivate()
    {
        return (GBatteryManagerPrivate)getBatteryManager();
    }

    public GTriggersManagerPrivate getTriggersManagerPrivate()
    {
        return (GTriggersManagerPrivate)getTriggersManager();
    }

    public GCardManagerPrivate getCardManagerPrivate()
    {
        return (GCardManagerPrivate)getCardManager();
    }

    /**
     * Only the image cache reacts, and only while started, because getImageCachePrivate is null
     * otherwise.
     */
    public void onLowMemory()
    {
        // Only dealing with image cache for now
        if (_started)
        {
            getImageCachePrivate().onLowMemory();
        }
    }

    public void addLocation(GLocation location)
    {
        // Current time
        long currentTime = _time.getTime();

        // If not active, we may not process, depending on platform
        if (!_active)
        {
            getHistoryManagerPrivate().updateState(currentTime);

            // Check the battery in this background mode
            if (1 == Concurrent.getBackgroundMode())
            {
                // Check if battery levels are satisfactory now
                getBatteryManagerPrivate().updateStatus();
                if (!getBatteryManager().isBatteryOk()) return;
            }
        }

        boolean sharing = (isSharing());
        if (sharing)
        {
            // Add the new location
            _serverPost.addLocation(currentTime, location);
        }
        else
        {
            // Not sharing: turn off location, and if we happen to have locations waiting
            // to post, force a post with whatever we have available.
            getLocationManagerPrivate().startStopLocation(false);
            if (_serverPost.haveLocationsToPost())
            {
                _serverPost.doPost();
            }
        }

        // The self location is always handed to the user manager, but it is reported as live only
        // when the instance is active and sharing.
        getUserManagerPrivate().setSelfLocation(location, sharing, (_active && sharing));
        getNetworkManagerPrivate().updatePushAvailability();
    }

    /**
     * A declined fix never posts. It only turns location off when nothing is being shared.
     */
    public void declineLocation(GLocation location)
    {
        // Turn off location if we are not sharing
        if (!isSharing())
        {
            getLocationManagerPrivate().startStopLocation(false);
        }
    }

    public boolean addListener(GEventListener listener)
    {
        // Forward to shared event sink object
        return _sink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        // Forward to shared event sink object
        return _sink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        // Forward to shared event sink object
        return _sink.getListeners();
    }

    public void eventsOccurred(GBriroto source, int type, int code, Object extra)
    {
        // Forward to shared event sink object
        _sink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), source, type, code, extra);
    }

    public boolean hasContext(long key)
    {
        // Forward to shared event sink object
        return _sink.hasContext(key);
    }

    public void associateContext(long key, Object object)
    {
        // Forward to shared event sink object
        _sink.associateContext(key, object);
    }

    public Object getContext(long key)
    {
        // Forward to shared event sink object
        return _sink.getContext(key);
    }

    public void clearContext(long key)
    {
        // Forward to shared event sink object
        _sink.clearContext(key);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private inner classes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static class DeactivateTask implements Runnable
    {
        public DeactivateTask(BrirotoImpl target_)
        {
            // Remember target
            target = target_;
        }

        @Override
        public void run()
        {
            // Ignore if no longer started.
            if (target._started)
            {
                // Clear task reference.
                target._deactivateTask = null;

                // Apply state change.
                target.applyActiveState(false);
            }
        }

        private BrirotoImpl target;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // all modules and utilities
    private GHandler _handler;
    private GHandlerManager _handlerManager;
    private GConfigPrivate _config;
    private CommonSink _sink;
    private GContentResolver _contentResolver;
    private GDiagnosticsManager _diagnosticsImpl;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // lower-level modules
    private GSmsProvider _smsProvider;
    private GCorrectedTime _time;
    private GServiceWrapper _serviceWrapper;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // mid-level modules
    private GLocationManagerPrivate _locationManager;
    private GBatteryManagerPrivate _batteryManagerImpl;
    private GJobQueue _jobQueue;
    private GServerPost _serverPost;
    private GNetworkManagerPrivate _networkManager;
    private GMessageCenter _messageCenter;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // upper-level mnagers
    private GUserManagerPrivate _userManager;
    private GHistoryManagerPrivate _historyManager;
    private GGroupManagerPrivate _groupManager;
    private GLinkedAccountsManagerPrivate _linkedAccountsManager;
    private GRecipientsManager _recipientsManager;
    private GFavoritesManagerPrivate _favoritesManager;
    private GMessagesManager _messagesManager;
    private GPairingManagerPrivate _pairingManager;
    private GApplicationsManagerPrivate _applicationsManager;
    private GDirectionsManagerPrivate _directionsManager;
    private GTriggersManagerPrivate _triggersManagerImpl;
    private GPlaceSearchEnginePrivate _placeSearchEngine;
    private GHandoffManagerPrivate _handoffManagerImpl;
    private GCardManagerPrivate _cardManager;
    private GTicketProtocol _ticketProtocol;
    private GWifiManager _wifiManager;
    private GPlacesManager _placesManager;
    private GAvatarUploader _avatarUploader;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // data caches
    private GImageCachePrivate _imageCache;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // notification-related utilities
    private GNotificationCenter _notificationCenter;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // User configurable state values
    private String _apiKey;
    private String _prefix;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Internal state
    private String _baseUrl;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Flags
    private boolean _active;
    private int _activeReferences;
    private boolean _sharing;
    // User should be allowed to set options before starting
    private boolean _started;
    private boolean _initialized;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Core related members
    private GContextHolder _contextHolder;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Brand used for invites
    private String _brand;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // User selections
    private int _smsSendMode;
    private boolean _accountSharingEnabled;
    private boolean _smsScrapingEnabled;
    private boolean _siblingTicketsAllowed;
    private boolean _privateGroupsEnabled;
    private int _etaMode;
    private boolean _restoreHistory;
    private long _historyLookback;
    private boolean _applicationsEnabled;
    private boolean _inviteViewersTracking;
    private boolean _pushEchoing;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Update handling
    private Runnable _deactivateTask;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Initial account profile
    private GPrimitive _accountProfile;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    private static final long ACTIVE_DELAY_MS = 2000;

}
