/*
 * Parses push notification JSON, dispatches on its type field to one handler per type, and
 * rebroadcasts the result through a CommonSink with mask 65542 and a flag for each type. Sync work
 * that cannot run yet is kept as bit flags in shared preferences under syncFlagsKey. start and
 * setActive(true) take and clear those flags, then apply them; sync either applies flags now or
 * adds them to the stored set, and skipSync removes bits. Every type handler checks _briroto
 * before touching it, so notifications still produce events while none is attached.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GSharedPreferences;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Implementation of notification center.
 *
 */
class NotificationCenter implements GNotificationCenter
{
    public NotificationCenter(GContextHolder context, String name)
    {
        // The preferences opened under the given name hold the pending sync flags.
        prefs = HalFactory.openSharedPreferences(context.getContext(), name);
        sink = new CommonSink(Helpers.staticString("Notifications"));
        syncFlagsKey = Helpers.staticString("sync_flags_v2");
        // Stays false until a notification with a non-empty type arrives.
        pushEnabled = false;
    }

    // Internal methods
    /**
     * {@inheritDoc}
     */
    @Override
    public void start(/*Priv:*/GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // Taking the flags clears them before they are applied, so each pending bit runs once.
        applySyncFlags(takeSyncFlags());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        _briroto = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            applySyncFlags(takeSyncFlags());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(/*Std:*/String message)
    {
        handle(message, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(/*Std:*/String message, String source)
    {
        // if we are able to send network requests and the app is configured to force
        // refresh current data when notifications are received, do so before handling this one
        if (null != _briroto && _briroto.isStarted() && _briroto.getConfigPrivate().shouldForceRefresh())
        {
            // Pending jobs are retried before the notification is parsed.
            _briroto.getJobQueue().retryAll(false);
        }

        // try to parse notification
        Object tempData = null;
        int tempFlags = 0;
        // An empty or unparsable message, or a missing type, produces no event and leaves
        // pushEnabled unchanged.
        if (!Helpers.isEmpty(message))
        {
            GPrimitive notification = JsonSerializer.toPrimitive(message);
            if (null != notification)
            {
                String type = notification.getString(Helpers.staticString("type"));
                if (!Helpers.isEmpty(type))
                {
                    // Any typed notification marks push as enabled, even an unknown type; unknown
                    // types and n_group keep the flags at 0, so no event fires.
                    pushEnabled = true;
                    if (type.equals("n_invite"))
                    {
                        tempData = handleInvite(notification, message, source);
                        if (null != tempData)
                        {
                            tempFlags = 1;
                        }
                    }
                    else if (type.equals("n_group"))
                    {
                        // group notifications need no handling
                    }
                    else if (type.equals("n_viewer"))
                    {
                        refreshInvitesAndPost();
                        // n_viewer always reports flag 4 with null data.
                        tempFlags = 4;
                    }
                    else if (type.equals("n_data_value"))
                    {
                        tempData = parseUserData(notification);
                        if (null != tempData)
                        {
                            tempFlags = 8;
                        }
                    }
                    else if (type.equals("n_refresh"))
                    {
                        tempData = parseRefreshFlags(notification);
                        if (null != tempData)
                        {
                            tempFlags = 16;
                        }
                    }
                    else if (type.equals("n_echo"))
                    {
                        tempData = parseEchoData(notification);
                        if (null != tempData)
                        {
                            tempFlags = 32;
                        }
                    }
                    else if (type.equals("n_sync"))
                    {
                        tempData = parseSyncFavorites(notification);
                        if (null != tempData)
                        {
                            tempFlags = 64;
                        }
                    }
                    else if (type.equals("n_config"))
                    {
                        // A config update is only requested while a briroto is attached.
                        handleConfig(notification);
                        tempFlags = 128;
                    }
                    else if (type.equals("n_cards_feed"))
                    {
                        // Passed on only while a briroto is attached, as in handleCard.
                        tempData = handleCardsFeed(notification);
                        tempFlags = 256;
                    }
                    else if (type.equals("n_card"))
                    {
                        tempData = handleCard(notification);
                        // The notification is always returned, so flag 512 is reported whether or
                        // not a card manager exists.
                        tempFlags = 512;
                    }
                }
            }
        }

        // do we have anything to report?
        if (0 != tempFlags)
        {
            // This fires even with no briroto attached, in which case a null issuer is passed to
            // listeners.
            eventsOccurred(_briroto, 65542, tempFlags, tempData);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPushEnabled()
    {
        return pushEnabled;
    }

    private String handleInvite(GPrimitive notification, String originalNotification, String sourceApp)
    {
        String code = null;
        String tempCode = notification.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(tempCode))
        {
            if (null != _briroto)
            {
                // The raw notification text and source app are set on the invite before it is
                // decoded.
                GInvitePrivate invite = new Invite(6, null, null, null);
                invite.setText(originalNotification);
                invite.setAddress(sourceApp);
                // The raw notification text and source app are kept on the invite so decoding can
                // refer back to them; the code is returned even when no briroto is attached.
                _briroto.decodeInvite(tempCode, 1, invite);
            }
            code = tempCode;
        }

        return code;
    }

    private void refreshInvitesAndPost()
    {
        if (null != _briroto && _briroto.okToPost())
        {
            if (!_briroto.isActive())
            {
                _briroto.getTicketProtocol().refreshInvites();
            }

            // trigger post
            _briroto.getServerPost().doPost();
        }
    }

    private GUserMessage parseUserData(GPrimitive notification)
    {
        GUserMessage msg = null;

        // attempt to parse user data from notification
        GUserPrivate user = null;
        String userId = notification.getString(Helpers.staticString("id"));
        GPrimitive dataValue = notification.get(Helpers.staticString("data"));
        // Needs a user id and a data object, and the data needs a nonzero t, a name n and a value
        // v; pid may be absent.
        if (!Helpers.isEmpty(userId) && null != dataValue)
        {
            long time = dataValue.getLong(Helpers.staticString("t"));
            long id = dataValue.getLong(Helpers.staticString("pid"));
            String name = dataValue.getString(Helpers.staticString("n"));
            GPrimitive value = dataValue.get(Helpers.staticString("v"));

            if (0L != time && null != name && null != value)
            {
                DataValue data = new DataValue(time, id, name, value);
                if (null != _briroto)
                {
                    // see if this data targets an existing user
                    GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
                    // With a briroto attached, a message is built and broadcast only when the user
                    // comes back from the cache; otherwise msg stays null and handle reports
                    // nothing.
                    user = userManager.extractFromCache(userId, true);
                    if (null != user)
                    {
                        UserMessageImpl tempMsg = new UserMessageImpl(user, data);
                        _briroto.eventsOccurred(_briroto, 65538, 4096, tempMsg);
                        msg = tempMsg;
                    }
                }
                else
                {
                    // no briroto yet, wrap the data with a bare user
                    user = new UnresolvedUser();
                    // Only the id is set on the unresolved user.
                    user.setId(userId);
                    msg = new UserMessageImpl(user, data);
                }
            }
        }

        return msg;
    }

    private Long parseRefreshFlags(GPrimitive notification)
    {
        int tempFlags = 0;

        // make sure flags parameter is specified
        String flags = notification.getString(Helpers.staticString("flags"));
        if (Helpers.isEmpty(flags))
        {
            return null;
        }

        // parse comma-separated sync flags
        int index;
        // Names are matched exactly and unknown names are ignored. Example: "user,linked_accounts"
        // gives 1 | 4 = 5, which is synced and returned as 5L.
        GVector<String> flagValues = Helpers.split(flags, ",");
        int flagValuesSize = flagValues.size();
        String flag;
        for (index = 0; index < flagValuesSize; ++index)
        {
            flag = flagValues.elementAt(index);
            if (flag.equals("user"))
            {
                tempFlags |= 1;
            }
            else if (flag.equals("history"))
            {
                tempFlags |= 2;
            }
            else if (flag.equals("linked_accounts"))
            {
                tempFlags |= 4;
            }
            else if (flag.equals("card_types"))
            {
                // card types are handed to the card manager instead of being synced
                GCardManagerPrivate cardManager = null != _briroto ? _briroto.getCardManagerPrivate() : null;
                // card_types adds no sync bit, so a flags string holding only card_types returns
                // null and handle reports nothing.
                if (null != cardManager)
                {
                    cardManager.handleCardTypesNotification();
                }
            }
        }

        // see if any changes
        if (0 == tempFlags)
        {
            return null;
        }

        // sync flagged data
        sync(tempFlags);
        return Long.valueOf(tempFlags);
    }

    private String parseEchoData(GPrimitive notification)
    {
        String data = notification.getString(Helpers.staticString("data"));
        // An empty data string becomes null, so handle reports no event.
        if (Helpers.isEmpty(data))
        {
            data = null;
        }
        else if (null != _briroto && _briroto.isStarted() && _briroto.isPushEchoingEbabled())
        {
            // try to echo response
            EchoRequest request = new EchoRequest(_briroto, data);
            // The echo and the invite refresh run only when the briroto is started and push
            // echoing is enabled; the data is returned either way.
            _briroto.getServerPost().invokeEndpoint(request, false);

            // refresh invites
            _briroto.getTicketProtocol().refreshInvites();
        }
        return data;
    }

    private GPrimitive parseSyncFavorites(GPrimitive notification)
    {
        String favorites = notification.getString(Helpers.staticString("favorites"));
        if (!Helpers.isEmpty(favorites))
        {
            // When the briroto is started the favorites version is checked now; otherwise bit 1 is
            // stored and later applied as a refresh of the self user.
            if (null != _briroto && _briroto.isStarted())
            {
                // check version
                GFavoritesManagerPrivate tpFavorites = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();
                tpFavorites.checkFavoritesVersion(favorites);
            }
            else
            {
                // store it for later
                addSyncFlags(1);
            }
        }
        // The notification is always returned, so flag 64 is reported for every n_sync, even one
        // with no favorites.
        return notification;
    }

    private void handleConfig(GPrimitive /*@unused*/notification)
    {
        // kick off a config update
        if (null == _briroto)
        {
            return;
        }
        ConfigUpdate request = new ConfigUpdate(_briroto);
        _briroto.getServerPost().invokeEndpoint(request, true);
    }

    private GPrimitive handleCardsFeed(GPrimitive notification)
    {
        // try to handle Cards Feed notification
        GCardManagerPrivate cardManager = null != _briroto ? _briroto.getCardManagerPrivate() : null;
        if (null != cardManager)
        {
            cardManager.handleCardsFeedNotification(notification);
        }

        // The notification is returned even without a card manager, so flag 256 is always reported
        // with it.
        return notification;
    }

    private GPrimitive handleCard(GPrimitive notification)
    {
        // try to handle Card notification
        GCardManagerPrivate cardManager = null != _briroto ? _briroto.getCardManagerPrivate() : null;
        if (null != cardManager)
        {
            cardManager.handleCardNotification(notification);
        }

        return notification;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sync(int flags)
    {
        // Flags run now only when the briroto is started and force refresh is on, the app is
        // active or any history is active; otherwise they are merged into the stored flags.
        if (null != _briroto && _briroto.isStarted() && (_briroto.getConfigPrivate().shouldForceRefresh() || _briroto.isActive() || _briroto.getHistoryManager().anyActive(false)))
        {
            applySyncFlags(flags);
        }
        else
        {
            addSyncFlags(flags);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void skipSync(int flags)
    {
        // clear the skipped flags from the stored flags
        int skipFlags = (int)prefs.getLong(syncFlagsKey, 0) & ~flags;
        // Only the given bits are cleared. Example: stored 7 with flags 2 leaves 5.
        prefs.putLong(syncFlagsKey, skipFlags);
    }

    /**
     * The stored value defaults to 0 and is reset to 0 after it is read.
     */
    private int takeSyncFlags()
    {
        // retrieve sync flags
        int flags = (int)prefs.getLong(syncFlagsKey, 0);

        // clear previous flags
        prefs.putLong(syncFlagsKey, 0);

        // return flags
        return flags;
    }

    /**
     * New bits are ORed with the stored ones, so nothing pending is lost. Example: stored 1,
     * adding 4 gives 5.
     */
    private void addSyncFlags(int flags)
    {
        // add flags
        flags |= (int)prefs.getLong(syncFlagsKey, 0);
        prefs.putLong(syncFlagsKey, flags);
    }

    /**
     * Bit 1 refreshes the self user, bit 2 refreshes invites and bit 4 refreshes linked accounts;
     * other bits are ignored. _briroto is used without a check, so callers must have one attached.
     */
    private void applySyncFlags(int flags)
    {
        // start whichever services have been flagged
        if (0 != (flags & 1))
        {
            GUserManagerPrivate users = (GUserManagerPrivate)_briroto.getUserManager();
            users.refreshUser((GUserPrivate)users.getSelf());
        }
        if (0 != (flags & 2))
        {
            _briroto.getTicketProtocol().refreshInvites();
        }
        if (0 != (flags & 4))
        {
            _briroto.getLinkedAccountsManager().refresh();
        }
    }

    // Briroto listener implementation
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addListener(/*Std:*/GEventListener listener)
    {
        return sink.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeListener(/*Std:*/GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventsOccurred(/*Std:*/GBriroto issuer, int event_mask, int extra_flags, Object extra)
    {
        // Unlike the network manager, the issuer is passed straight through rather than wrapped.
        sink.eventsOccurred(issuer, event_mask, extra_flags, extra);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deriveContext(/*Std:*/GEventSink source)
    {
        sink.deriveContext(source);
    }

    private GSharedPreferences prefs;
    private CommonSink sink;
    private GBrirotoPrivate _briroto;
    /**
     * The preference key under which the pending sync flags are stored.
     */
    private String syncFlagsKey;
    private boolean pushEnabled;
}
