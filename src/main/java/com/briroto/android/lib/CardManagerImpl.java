package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardType;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Holds the user's cards and the card-type catalogue, keeps them in sync with the server and its
 * pushes, and live-tracks cards. Listener 21 reports cards added (0x2), removed (0x4), synced
 * (0x8), sync failed (0x10) and card types updated (0x20). Card types are kept in a file.
 */
class CardManagerImpl implements GCardManagerPrivate
{
    public CardManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("CardManager"));
        _cards = new GVector<GCard>();
        _cardTypes = new GVector<GCardType>();
        _storage = new FileStorageUnit();
    }

    /**
     * Wipes the stored card types (logout).
     */
    public static void deleteSavedCardTypes(GDirectory directory, String prefix)
    {
        // Works without a started manager; the name is built from the prefix and the card types
        // key.
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, KEY_CARD_TYPES_STORAGE));
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardManagerPrivate
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Made at each start and dropped at stop, so tracking calls return 0 and anyActiveTracked
        // false while stopped.
        _tracking = new CardTrackingManager();
        _tracking.start(briroto);

        // Stored card types first, so they are there before the server answers
        _storage.start(briroto, null, KEY_CARD_TYPES_STORAGE);
        CardTypesLoader typesLoader = new CardTypesLoader(briroto);
        GPrimitive savedTypes = _storage.load();
        if (null != savedTypes)
        {
            // Saved types are applied before the loader's request goes out, so the server's types
            // arrive over them.
            typesLoader.handleCardTypes(savedTypes);
        }
        typesLoader.start();

        // Then the card list
        new CardSyncTask(briroto).start();
    }

    @Override
    public void stop()
    {
        _tracking.stop();
        _tracking = null;

        // Each card is stopped before the list is cleared; no removed (0x4) event is fired here.
        for (int i = 0, count = _cards.size(); i < count; ++i)
        {
            ((GCardPrivate)_cards.elementAt(i)).stop();
        }
        _cards.removeAllElements();
        // Only the types in memory go; the file stays and is read again at the next start.
        _cardTypes.removeAllElements();

        _storage.stop();
        _sink.removeAllListeners();
        // With the SDK cleared, a join reported after stop does nothing.
        _briroto = null;
    }

    /**
     * Back in the foreground, pushes may have been missed: the card list and the activity of each
     * active card are fetched again when the config asks for it.
     */
    @Override
    public void setActive(boolean active)
    {
        // Only going active acts, and only while started.
        if (!active || (null == _briroto))
        {
            return;
        }

        GConfigPrivate config = _briroto.getConfigPrivate();
        if (config.isCardRefreshEnabled())
        {
            new CardSyncTask(_briroto).start();
        }
        if (config.isCardPollingEnabled())
        {
            for (int i = 0, count = _cards.size(); i < count; ++i)
            {
                GCardPrivate card = (GCardPrivate)_cards.elementAt(i);
                // Only cards in state 16 with a server id are refreshed.
                if ((16 == card.getState()) && !Helpers.isEmpty(card.getId()))
                {
                    new CardEventSync(_briroto, card).refresh(CardEventSync.FLAG_NOTIFY);
                }
            }
        }
    }

    /**
     * Joins the card of the code. The sink gets 2/1 with the code once joined, 2/2 when the server
     * refuses; a join also fires PLATFORM_CARD_INVITE with the card.
     */
    @Override
    public void decodeInvite(GEventSink sink, String code, int flags, GInvite invite)
    {
        GCardPrivate card = LibFactory.createCard();
        card.setInviteCode(code);
        // The invite code keeps addCard from creating the card on the server; the join request
        // creates the membership instead.
        addCard(card);
        // The listener is added before the join starts, so no state change is missed.
        card.addListener(new CardJoinListener(Helpers.wrapThis(this), card, sink, code));
        new CardInviteStart(_briroto, card).start();
    }

    @Override
    public void handleCardTypesNotification()
    {
        // Each notification starts a fresh task; none is shared between calls.
        new CardTypesLoader(_briroto).start();
    }

    @Override
    public void handleCardsFeedNotification(GPrimitive notification)
    {
        new CardEventHandler(_briroto, notification).start();
    }

    @Override
    public void handleCardNotification(GPrimitive notification)
    {
        new CardEventSync(_briroto, notification).refresh(CardEventSync.FLAG_NOTIFY);
    }

    @Override
    public void addCard(GCard card)
    {
        addCard((GCardPrivate)card);
    }

    /**
     * A card that is new here (state 1, no id, not being joined) is created on the server.
     */
    @Override
    public void addCard(GCardPrivate card)
    {
        _cards.addElement(card);
        card.start(_briroto);
        // Set on every add, including joined cards.
        _briroto.getConfigPrivate().setCardCreated(true);
        // Listeners hear the card added before any create request is made.
        eventsOccurred(_briroto, 21, 0x2, card);

        if ((1 == card.getState()) && Helpers.isEmpty(card.getId()) && Helpers.isEmpty(card.getInviteCode()))
        {
            new CardRequestAction(_briroto, card).start();
        }
    }

    @Override
    public void removeCard(GCardPrivate card)
    {
        // A card not in the list is neither stopped nor reported, so removing twice has no effect.
        if (_cards.removeElement(card))
        {
            card.stop();
            eventsOccurred(_briroto, 21, 0x4, card);
        }
    }

    @Override
    public void setSynced(boolean synced)
    {
        // No card is passed with sync events.
        eventsOccurred(_briroto, 21, synced ? 0x8 : 0x10, null);
    }

    @Override
    public void saveCardTypes(GPrimitive cardTypes)
    {
        _storage.save(cardTypes);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardManager
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public GArray<GCard> getCards()
    {
        // The list itself is returned, so later adds and removes show in it.
        return _cards;
    }

    @Override
    public GCard findCardByCardId(String cardId)
    {
        if (Helpers.isEmpty(cardId))
        {
            return null;
        }
        for (int i = 0, count = _cards.size(); i < count; ++i)
        {
            GCard card = _cards.elementAt(i);
            // The first card with the id wins.
            if (Helpers.safeEquals(cardId, card.getId()))
            {
                return card;
            }
        }
        return null;
    }

    /**
     * The type loader fills in what it finds here, so an id not seen before gets a new, empty
     * type.
     */
    @Override
    public GCardType findCardTypeById(String typeId)
    {
        if (Helpers.isEmpty(typeId))
        {
            return null;
        }
        for (int i = 0, count = _cardTypes.size(); i < count; ++i)
        {
            GCardType type = _cardTypes.elementAt(i);
            if (Helpers.safeEquals(typeId, type.getId()))
            {
                return type;
            }
        }
        // For a non-empty id a type is always returned; each unknown id adds one to the catalogue.
        GCardTypePrivate type = new CardType();
        type.setId(typeId);
        _cardTypes.addElement(type);
        return type;
    }

    @Override
    public boolean anyActiveTracked()
    {
        return (null != _tracking) && _tracking.hasActiveTrackers();
    }

    /**
     * Live-tracks the card (counted per caller): other members' tickets are polled on each post
     * and the activity is acknowledged as it comes. Returns the number of trackers.
     */
    @Override
    public int startTracking(GCard card)
    {
        return (null != _tracking) ? _tracking.startTracking(card) : 0;
    }

    @Override
    public int stopTracking(GCard card)
    {
        return (null != _tracking) ? _tracking.stopTracking(card) : 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Joining by invite code
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The card is read from the reply only after its state is set, so the join is reported from
     * the handler once that is done. Already a member: the card held before is kept.
     */
    private void onCardJoined(GCardPrivate card, GEventSink sink, String code)
    {
        if (null == _briroto)
        {
            // The SDK stopped before the posted run: the sink hears nothing.
            return;
        }

        if (16 == card.getState())
        {
            GCard joined = findCardByCardId(card.getId());
            // The card held before comes earlier in the list and is found first. Example: card A
            // with id "c1" is held, the join makes card B with "c1"; A is found, B is set to state
            // 1 and removed, and A is reported.
            if (joined != card)
            {
                card.setState(1);
                removeCard(card);
            }
            // The sink gets the code; the platform event gets the card that is kept.
            sink.eventsOccurred(_briroto, 2, 1, code);
            _briroto.eventsOccurred(_briroto, 1, 0x10000000, joined);
        }
        else
        {
            // Any state but 16 here is a refusal (128).
            sink.eventsOccurred(_briroto, 2, 2, code);
        }
    }

    private static class CardJoinListener implements GEventListener, Runnable
    {
        public CardJoinListener(CardManagerImpl manager, GCardPrivate card, GEventSink sink, String code)
        {
            _manager = manager;
            _card = card;
            _joinSink = sink;
            _code = code;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int listener, int events, Object obj)
        {
            if ((22 == listener) && (0 != (events & 0x1)))
            {
                // 16 joined, 128 refused
                int state = _card.getState();
                // Other states mean the join is still going, so the listener stays.
                if ((16 == state) || (128 == state))
                {
                    // Removed at once, so the join is handled a single time.
                    _card.removeListener(Helpers.<GEventListener>wrapThis(this));
                    // Posted, not run here, so it runs after the handler has read the card from
                    // the reply.
                    briroto.getHandler().post(Helpers.<Runnable>wrapThis(this));
                }
            }
        }

        @Override
        public void run()
        {
            _manager.onCardJoined(_card, _joinSink, _code);
        }

        private CardManagerImpl _manager;
        private GCardPrivate _card;
        private GEventSink _joinSink;
        private String _code;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GEventSink
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(GEventListener listener) { return _sink.addListener(listener); }

    @Override
    public boolean removeListener(GEventListener listener) { return _sink.removeListener(listener); }

    @Override
    public GArray<GEventListener> getListeners() { return _sink.getListeners(); }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra) { _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra); }

    @Override
    public boolean hasContext(long key) { return _sink.hasContext(key); }

    @Override
    public void associateContext(long key, Object context) { _sink.associateContext(key, context); }

    @Override
    public Object getContext(long key) { return _sink.getContext(key); }

    @Override
    public void clearContext(long key) { _sink.clearContext(key); }

    @Override
    public Enumeration<Long> getContextKeys() { return _sink.getContextKeys(); }

    @Override
    public void deriveContext(GEventSink source) { _sink.deriveContext(source); }

    private static final String KEY_CARD_TYPES_STORAGE = Helpers.staticString("card_types_v2");

    private CommonSink _sink;
    private GBrirotoPrivate _briroto;
    private CardTrackingManager _tracking;
    private GVector<GCard> _cards;
    private GVector<GCardType> _cardTypes;
    private FileStorageUnit _storage;
}
