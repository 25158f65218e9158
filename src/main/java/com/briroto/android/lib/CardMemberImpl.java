package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardMemberState;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 *  Implementation of a single user on a Card, accessible through GCard.getMembers().
 *  <p>
 *  A user's position may be retrieved using CardTicket.getTicket().
 */
class CardMemberImpl
    implements GCardMemberPrivate
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////////     

    /**
     * Construct CardMemberImpl object.
     */
    public CardMemberImpl()
    {
        // The sink is named for this class; the state object exists from construction so
        // getState() never returns null, even before start().
        _sink = new CommonSink(Helpers.staticString("CardMember"));
        _state = new CardMemberStateImpl();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  By calling this method a distinction can be made as to whether or not the account
     *  is associated with the current user instance.
     *
     *  @return     True if account is associated with user. False otherwise.
     */
    @Override
    public boolean isSelf()
    {
        // A member without a member id is treated as self. Otherwise check the user
        // with the user id.
        boolean b = false;
        // An empty or null member id means the member has not been assigned an id yet, so it is
        // treated as the local user.
        if (Helpers.isEmpty(_id)) {
            b = true;
        } else if (_briroto != null) {
            // The user is looked up by user id, not member id; a lookup can create the user as a
            // side effect.
            GUser user = _briroto.getUserManager().findOrCreateUserByUserId(_userId);
            if (user != null) {
                b = user.isSelf();
            }
        }
        return b;
    }

    /**
     *  Get the member who invited this member to the Card.
     *
     *  @return     Inviter of this member.
     */
    @Override
    public GCardMemberDescriptor getInviter()
    {
        return _inviter;
    }

    /**
     *  Get the invite ID for the invite used to add this member to the Card.
     *
     *  @return     Invite ID.
     */
    @Override
    public String getInviteId()
    {
        return _inviteId;
    }

	/**
	 *  The ticket the user will use to share a location with the Card.
	 *
	 *  @return     Card ticket if one exists, null otherwise.
	 */
    @Override
	public GCardTicket getTicket()
	{
		return _ticket;
	}

    /**
     *  The user's request to join a Card.
     *
     *  @return     Request to join a Card if one exist, null otherwise.
     */
    @Override
    public GCardTicket getRequest()
    {
        return _request;
    }

	/**
	 *  The most recent state for the user.
	 *
	 *  @return     State for the user.
	 *
	 *  @see        GCardMemberState
	 */
    @Override
	public GCardMemberState getState()
	{
		return _state;
	}

    /**
     *  The time when this object was created.
     *
     *  @return     Timestamp when this object was created.
     */
    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    /**
     *  The time when this object was last modified.
     *
     *  @return     Timestamp when this object was last modified.
     */
    @Override
    public long getLastModifiedTime()
    {
        return _lastModifiedTime;
    }

    /**
     *  Unique identifier of the card member.
     *
     *  @return     Card member ID.
     */
    @Override
    public String getId()
    {
        return _id;
    }

    /**
     *  Get the User ID for this member
     *
     *  @return     User ID
     */
    @Override
    public String getUserId()
    {
        return _userId;
    }

    /**
     *  Get the Card ID associated with this member
     *
     *  @return     Card ID
     */
    @Override
    public String getCardId()
    {
        return _cardId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initialization Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Start the card member.
     *
     *  @param briroto  Briroto parented to this object.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The state gets the same parent before its change event is installed, so the event can be
        // sent as soon as the acknowledge time changes.
        _state.start(_briroto);
        GCardMember cardMember = Helpers.wrapThis(this);
        // Acknowledge time changes on the state are reported through this member as type 24,
        // subtype 256, with the member as context.
        _state.setStateChangedEvent(new PostedEvent(cardMember, 24, 256, cardMember));
        // Tickets or requests set before start() could not be loaded without a parent, so they are
        // fetched now.
        fetchTicket();
        fetchRequest();
    }

    /**
     *  Stop the card member.
     */
    @Override
    public void stop()
    {
        // Expiry must run before the parent is cleared, because expireTicket() does nothing
        // without a started parent.
        expireTicket();
        _state.stop();
        _sink.removeAllListeners();
        _ticket = null;
        _request = null;
        _briroto = null;
    }

    /**
     *  Set the card member id.
     *
     *  @param id  Card member id.
     */
    @Override
    public void setId(String id)
    {
        _id = id;
    }

    /**
     *  Set the user id for the card member.
     *
     *  @param userId User id of the card member.
     */
    @Override
    public void setUserId(String userId)
    {
        _userId = userId;
    }

    /**
     *  Set the Card ID for the card member.
     *
     *  @param cardId   Card ID of the card member.
     */
    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    /**
     *  Set which user added the card member to the Card.
     *
     *  @param inviter  Inviter.
     */
    @Override
    public void setInviter(GCardMemberDescriptor inviter)
    {
        _inviter = inviter;
    }

    /**
     *  Set invite Id used to invite the card member to the Card.
     *
     *  @param inviteId  Invite Id.
     */
    @Override
    public void setInviteId(String inviteId)
    {
        _inviteId = inviteId;
    }

    /**
     *  Set the card ticket for the card user. Can be null if the member is no longer sharing.
     *
     *  @param ticket  Card ticket for the user.
     */
    @Override
    public void setTicket(GCardTicketPrivate ticket)
    {
        // Check if ticket has changed.
        if (ticket != _ticket) {
            // Clear old ticket if it exists and new one is being set.
            if (_ticket != null && ticket != null) {
                // The recursive call first takes the member through a removal, so listeners see
                // subtype 2 for the old ticket before subtype 1 for the new one.
                setTicket(null);
            }

            // Ticket has changed. Expire old one if applicable.
            expireTicket();

            // Set new ticket.
            _ticket = ticket;
            // Without a parent no event is sent and no fetch starts; start() fetches later
            // instead.
            if (_briroto != null) {
                // Notify user of added/removed ticket.
                GCardMemberPrivate member = Helpers.wrapThis(this);
                if (_ticket != null) {
                    // Subtype 1 reports an added ticket and subtype 2 a removed one, both under
                    // type 24.
                    eventsOccurred(_briroto, 24, 1, member);
                } else {
                    eventsOccurred(_briroto, 24, 2, member);
                }

                // Load ticket.
                fetchTicket();
            }
        }
    }

    /**
     *  Set the join request for the card member. Can be null if there is no pending request.
     *
     *  @param request  Request to join a Card if one exist, null otherwise.
     */
    @Override
    public void setRequest(GCardTicketPrivate request)
    {
        // Check if request has changed.
        if (request != _request) {
            // Clear old request if it exists and new one is being set.
            if (_request != null && request != null) {
                // As with tickets, replacing one request with another first reports removal of the
                // old one.
                setRequest(null);
            }

            // Set new request.
            _request = request;
            if (_briroto != null) {
                // Notify user of added/removed request.
                GCardMemberPrivate member = Helpers.wrapThis(this);
                if (_request != null) {
                    // Subtype 16 reports an added request and subtype 32 a removed one.
                    eventsOccurred(_briroto, 24, 16, member);
                } else {
                    eventsOccurred(_briroto, 24, 32, member);
                }

                // Load join request if applicable.
                fetchRequest();
            }
        }
    }

    /**
     *  Set the time when the card member was created.
     *
     *  @param createTime   Create time for the card member.
     */
    @Override
    public void setCreatedTime(long createTime)
    {
        _createdTime = createTime;
    }

    /**
     *  Set the time when the card member was last modified.
     *
     *  @param updateTime   Update time for the card member.
     */
    @Override
    public void setLastModifiedTime(long updateTime)
    {
        _lastModifiedTime = updateTime;
    }

    /**
     *  A card member marked as deleting indicates that an uncommitted
     *  delete is pending.
     *
     *  @param deleting     True if this card member is marked as deleting.
     */
    @Override
    public void setDeleting(boolean deleting)
    {
        _deleting = deleting;
    }

    /**
     *  A card member marked as deleting indicates that an uncommitted
     *  delete is pending.
     *
     *  @return True if this card member is marked as deleting.
     */
    @Override
    public boolean isDeleting()
    {
        return _deleting;
    }

    // Helper functions.
    private void fetchTicket()
    {
        // Check if ticket needs to be filled.
        if (_ticket != null && _ticket.getTicket() == null) {
            // Construct task for this.
            GCardMemberPrivate member = Helpers.wrapThis(this);
            // Runs only when the card ticket holds no underlying ticket yet, so a loaded ticket is
            // not fetched twice.
            CardTicketShare task = new CardTicketShare(_briroto, member, _ticket);
            task.resolveTicket();
        }
    }

    /**
     * Join requests are loaded only for other members, never for the local user.
     */
    private void fetchRequest()
    {
        // Check if not self, request not null, and ticket within request is null.
        if (!isSelf() && _request != null && _request.getTicket() == null) {
            // Construct task for this.
            GCardMemberPrivate member = Helpers.wrapThis(this);
            CardJoinRequest task = new CardJoinRequest(_briroto, member, _request);
            task.resumeInviteLookup();
        }
    }

    /**
     * Only the local user's own active ticket is expired; tickets of other members are left alone,
     * as is anything when the parent is missing or not started.
     */
    private void expireTicket()
    {
        // Only expire for self members.
        if (_briroto != null && _briroto.isStarted() && isSelf()) {
            // Check if there is a current ticket.
            if (_ticket != null) {
                // Check if ticket is active.
                GTicket ticket = _ticket.getTicket();
                if (ticket != null && ticket.isActive()) {
                    // Expire the active ticket.
                    ticket.expire();
                }
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // GEventSource Interface
    ///////////////////////////////////////////////////////////////////////////


    /**
    *  Add event listener associated with CardMember object.
    *
    *  @param listener Listener object.
    *
    *  @return    True if event listener is successfully added, False otherwise.
    */
    @Override
    public boolean addListener(GEventListener listener) {
        return _sink.addListener(listener);
    }


    /**
    *  Remove event listener associated with CardMember object.
    *
    *  @param listener Listener object.
    *
    *  @return    True if event listener is successfully removed, False otherwise.
    */
    @Override
    public boolean removeListener(GEventListener listener) {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int subtype, Object context) {
        // Events are sent with the wrapped member as source, matching the wrapper given out
        // elsewhere.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, subtype, context);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GAssociatable Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
    *  Determine if specified key has associated value.
    *
    *  @param key     Key used to store object.
    *
    *  @return    true if object is in context, false otherwise.
    */
    @Override
    public boolean hasContext(long key) {
        return _sink.hasContext(key);
    }


    /**
    *  Associate context data.
    *
    *  @param key    Key used to store object.
    *  @param object Object to store.
    */
    @Override
    public void associateContext(long key, Object object) {
        _sink.associateContext(key, object);
    }


    /**
    *  Get context data.
    *
    *   @param key Key used to retrieve object.
    *
    *   @return    Object.
    */
    @Override
    public Object getContext(long key) {
        return _sink.getContext(key);
    }


    /**
    *  Clear context data.
    *
    *  @param key Key used to clear object.
    */
    @Override
    public void clearContext(long key) {
        _sink.clearContext(key);
    }


    /**
    *  Get enumerator to iterate over context keys.
    *
    *   @return    Enumerator of keys.
    */
    @Override
    public Enumeration<Long> getContextKeys() {
        return _sink.getContextKeys();
    }


    /**
    *  Derive context data.
    *
    *  @param sink Source to derive.
    */
    @Override
    public void deriveContext(GEventSink sink) {
        _sink.deriveContext(sink);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////

    private CommonSink _sink;
	private GBrirotoPrivate _briroto;
    private GCardMemberDescriptor _inviter;
    private GCardTicketPrivate _ticket;
    private GCardTicketPrivate _request;
	private GCardMemberStatePrivate _state;
    private String _id;
    private String _userId;
    private String _cardId;
    private String _inviteId;
    private long _createdTime;
    private long _lastModifiedTime;
    /**
     * Set while a member delete awaits a server reply; cleared again if it fails.
     */
    private boolean _deleting = false;
}
