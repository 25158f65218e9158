package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Keeps every known user: a single list for display, lookup tables by user ID and by invite code,
 * a standalone list (self always at index 0) and tracking reference counts. Self is rebuilt in
 * start() and dropped in clear(), so it is null before start and after stop.
 */
class UserManagerImpl implements GUserManagerPrivate
{
    private interface UserComparatorType extends Comparator<GUser> {}

    private static class ActiveFirstComparator implements UserComparatorType
    {
        @Override
        public int compare(GUser object1, GUser object2)
        {
            return compareActiveFirst(object1, object2);
        }

        /**
         * Order is self first, then users with an active ticket, then tickets in state 16 ahead of
         * those not in it, then the later start time first. Users with no active ticket on either
         * side compare equal.
         */
        public int compareActiveFirst(GUser first, GUser second)
        {
            // By default the first object is first.
            int result = -1;

            // Self should always be at the top of any list.
            if (first.isSelf()) {
                // No-op.
            } else if (second.isSelf()) {
                result = 1;
            } else {
                // Get tickets for comparison.
                GTicket ticket1 = first.getActive();
                GTicket ticket2 = second.getActive();

                // Active tickets are always first.
                if (ticket1 == null) {
                    // Neither user has an active ticket, so they tie (0); if only the second has
                    // one, it sorts ahead.
                    result = (ticket2 != null) ? 1 : 0;
                } else if (ticket2 == null) {
                    // First ticket is first.
                } else {
                    // A ticket in state 16 comes before one that is not.
                    boolean tracking1 = (ticket1.getState() == 16);
                    boolean tracking2 = (ticket2.getState() == 16);
                    if (tracking1 != tracking2) {
                        result = tracking1 ? -1 : 1;
                    } else {
                        // Whichever started later is first.
                        long startTime1 = ticket1.getStartTime();
                        long startTime2 = ticket2.getStartTime();
                        // An earlier start sorts later, so a ticket started at 2000 comes before
                        // one started at 1000.
                        if (startTime1 < startTime2) {
                            result = 1;
                        } else if (startTime1 == startTime2) {
                            result = 0;
                        }
                    }
                }
            }

            return result;
        }
    }

    private static class TrackEventListener implements GEventListener
    {
        private GTrackPrivate _selfTrack;

        public TrackEventListener(GTrackPrivate track)
        {
            _selfTrack = track;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object object)
        {
            // Clears the raw self track locations only for events of type 65538 that carry the
            // 0x2000 bit; other bits on the same event leave the track alone.
            if (65538 == type1 && (type2 & 0x2000) != 0) {
                _selfTrack.getLocationsRaw().clear();
            }
        }
    }
    
    /**
     * Read without null checks by saveState() and setSelfUserId(), so those must run between
     * start() and stop().
     */
    private GUserPrivate self;    // Self object, never null for completely loaded instance.
    private GTicketPrivate selfTicket;
    private GTrackPrivate selfTrack;
    private TrackEventListener trackListener;
    private GHashtable<String,GCommon> userCache = new GHashtable<String, GCommon>();
    private GVector<GUser> users = new GVector<GUser>();
    private GHashtable<String,GUser> usersByUserId = new GHashtable<String, GUser>();
    private GHashtable<String,GUser> usersByInviteCode = new GHashtable<String, GUser>();
    private GHashtable<String,GTicket> ticketsByInviteCode = new GHashtable<String,GTicket>();
    private GVector<GUser> standaloneUsers = new GVector<GUser>();
    /**
     * Counts how many callers asked to track each user; a user stays tracked until each retain has
     * a matching release or reset.
     */
    private ReferenceCounter<GUser> trackers = new ReferenceCounter<GUser>();
    private boolean started = false;
    private boolean sortEnabled = false;
    private Comparator<GUser> userComparator = new ActiveFirstComparator();
    private boolean orderChanged = false;
    private boolean persistenceEnabled = true;
    /**
     * Stored and returned as given; nothing in this class checks the range or acts on the value.
     */
    private int trackingMode = 1;
    private FileStorageUnit storage = new FileStorageUnit();
    private GBrirotoPrivate _briroto;
    /**
     * Blocks saveState() until the load in start() finishes, so users added while reading storage do
     * not rewrite the file they came from.
     */
    private boolean loading = true;

    public UserManagerImpl()
    {
    }

    @Override
    public GArray<GUser> getUsers()
    {
        // Sorts lazily: the returned list is reordered only if something flagged an order change
        // since the last call.
        sortUsers();
        return users;
    }

    @Override
    public GUser getSelf()
    {
        return self;
    }

    @Override
    public GTrack getSelfTrack()
    {
        return selfTrack;
    }

    @Override
    public void enableSorting(boolean enabled)
    {
        sortEnabled = enabled;
        // Flags the order as changed so the next getUsers() call applies the new setting.
        orderChanged();
    }

    @Override
    public boolean anyActive()
    {
        return hasActiveTicket(standaloneUsers.elements());
    }

    @Override
    public GArray<GUser> getStandaloneUsers()
    {
        return standaloneUsers;
    }

    @Override
    public void enablePersistence(boolean enabled)
    {
        persistenceEnabled = enabled;
        if (!persistenceEnabled) {
            // Turning persistence off saves at once, so the stored copy is rewritten with self
            // only and earlier users are dropped.
            save();
        }
    }

    @Override
    public void setUserTrackingMode(int mode)
    {
        trackingMode = mode;
    }

    @Override
    public int getUserTrackingMode()
    {
        return trackingMode;
    }

    @Override
    public void startTrackingAll()
    {
        int len = standaloneUsers.size();
        // Starts at 1 because index 0 is self, which startTracking refuses anyway.
        for (int ii = 1; ii < len; ++ii) {
            startTracking(standaloneUsers.elementAt(ii));
        }
    }

    @Override
    public void stopTrackingAll(boolean systemOnly)
    {
        if (systemOnly) {
            // Drops every tracking count at once instead of releasing users one at a time.
            trackers.reset();
        } else {
            int len = standaloneUsers.size();
            for (int ii = 1; ii < len; ++ii) {
                stopTracking(standaloneUsers.elementAt(ii));
            }
        }
    }

    @Override
    public int startTracking(GUser user)
    {
        int value = -1;
        // Returns -1, and changes nothing, for self or for a user not in the standalone list.
        if (standaloneUsers.contains(user) && !user.isSelf()) {
            Debug.log(1, "[User.startTracking] User: " + Helpers.safeStr(user.getId()));
            value = trackers.retain(user);
            // Only the first retain (count going to 1) asks for a server post after 5000, so
            // repeat callers do not cause extra posts.
            if ((1 == value) && (null != _briroto)) {
                _briroto.getServerPost().doPost(5000);
            }
        }
        return value;
    }

    @Override
    public int stopTracking(GUser user)
    {
        Debug.log(1, "[User.stopTracking] User: " + Helpers.safeStr(user.getId()));
        return trackers.release(user);
    }

    @Override
    public int getNumTrackers(GUser user)
    {
        return trackers.count(user);
    }

    @Override
    public Enumeration<GUser> getTracking()
    {
        return trackers.keys();
    }

    @Override
    public boolean anyActiveTracked()
    {
        return hasActiveTicket(trackers.keys());
    }

    private boolean hasActiveTicket(Enumeration<GUser> enumerator)
    {
        while (enumerator.hasMoreElements()) {
            // Assumes every enumerated user is a GUserPrivate; another GUser type would throw
            // ClassCastException.
            GUserPrivate u = (GUserPrivate) enumerator.nextElement();
            GTicket t = u.getActiveStandalone();
            if ((t != null) && !t.isCompleted()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public GUser findOrCreateUserByUserId(String userId)
    {
        // Returns null before start() or after stop(), since a new user needs the image cache and
        // event dispatch.
        if (null == _briroto) {
            return null;
        }
        if (Helpers.isEmpty(userId)) {
            return null;
        }

        GUserPrivate user = (GUserPrivate) findUserByUserId(userId);
        if (user == null) {
            user = LibFactory.createUser();
            user.setId(userId);
            GImagePrivate image = (GImagePrivate) user.getAvatar();
            image.attachCache(_briroto.getImageCache());
            // Adds the user locally first, then asks the server to refresh it, so callers get an
            // object at once and it fills in later.
            addUser(user);
            refreshUser(user);
        }

        // Return user in question, which may be the new cached copy.
        return user;
    }

    @Override
    public GUser findUserByUserId(String userId)
    {
        if (Helpers.isEmpty(userId)) {
            return null;
        }
        return usersByUserId.get(userId);
    }

    @Override
    public GUser findUserByInviteCode(String code)
    {
        // A code that cleans up to null returns null without any lookup.
        String inviteCode = TicketCode.cleanupInviteCode(code);
        if (null == inviteCode) {
            return null;
        }
        return findUserByCode(inviteCode);
    }

    @Override
    public GTicket findTicketByInviteCode(String code)
    {
        String inviteCode = TicketCode.cleanupInviteCode(code);
        if (null == inviteCode) {
            return null;
        }
        return findTicketByCode(inviteCode);
    }

    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive config)
    {
        // Save reference to Briroto.
        _briroto = briroto;
        loading = true;

        // Prepare storage unit.
        storage.start(_briroto, null, KEY_USERS_STORAGE);

        // Store off current user ID and then start fresh.
        String cachedUserId = null;

        // Reset self.
        self = new PersistedUserEntry();
        self.setSelf(true);
        if (null != config) {
            // The cached user ID comes from the "un" entry in config; with no config, self has no
            // ID and saveState() will not write.
            cachedUserId = config.getString(Helpers.staticString("un"));
            setSelfUserId(cachedUserId, false);
        }
        // Self is added before load() so it sits at index 0 of the standalone list, which the
        // loops that start at 1 depend on.
        addUser(self);
        addStandaloneUser(self);

        // Reset self tickets.
        selfTicket = new SelfTicketImpl(true);
        selfTrack = (GTrackPrivate) selfTicket.getTrack();
        // Self ticket is attached after addUser, so self's invite codes are never indexed.
        self.addTicket(selfTicket);

        // Listen for events that we care about.
        trackListener = new TrackEventListener(selfTrack);
        _briroto.addListener(trackListener);

        // Load data from storage.
        load(cachedUserId);

        // Finally, mark ourselves as started.
        started = true;
    }

    @Override
    public void stop()
    {
        // Remove track reset listener
        _briroto.removeListener(trackListener);
        trackListener = null;

        // Store the existing state for later.
        saveState();

        // Reset storage unit.
        storage.stop();

        // Reset all user information.
        clear();

        // Finally, mark ourselves as no longer started.
        started = false;

        // Null out reference to Briroto.
        _briroto = null;
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void setActive(boolean active)
    {
        // Update all tickets which are cached to match launcher state.
        Enumeration<GUser> users = this.users.elements();
        while (users.hasMoreElements()) {
            GUser user = users.nextElement();
            if (!user.isSelf()) {
                GArray<GTicket> tickets = user.getTickets();
                int ticketCount = tickets.length();
                for (int ii = 0; ii < ticketCount; ++ii) {
                    GTicketPrivate ticket = (GTicketPrivate) tickets.at(ii);
                    ticket.setActive(active);
                }
            }
        }

        // When deactivating, save copy of invites to storage.
        if (!active) {
            save();
        }
    }

    @Override
    public void save()
    {
        if (null != _briroto) {
            saveState();
        }

    }

    public static void deleteStoredUsers(GDirectory directory, String userId)
    {
        String name = FileStorageUnit.buildFileName(userId, KEY_USERS_STORAGE);
        directory.deleteFile(name);
    }

    @Override
    public GTicket viewTicket(GUserTicket userTicket)
    {
        // If no user ticket specified, something is wrong
        if (userTicket == null) {
            return null;
        }

        // Get the acutal user and ticket.
        GUserPrivate user = (GUserPrivate) userTicket.getUser();
        GTicketPrivate ticket = (GTicketPrivate) userTicket.getTicket();
        if (user == null || ticket == null) {
            return null;
        }

        String userId = user.getId();
        String inviteCode = ticket.getCode();
        // Self, or a user or ticket without an ID or invite code, cannot be viewed and yields
        // null.
        if (user.isSelf() || Helpers.isEmpty(userId) || Helpers.isEmpty(inviteCode)) {
            return null;
        }

        boolean addTicket = true;
        boolean isNewTicket = true;

        // Find the destination user based on the user ID and the invite code.
        GUserPrivate destUser = (GUserPrivate) findUserByUserId(userId);
        if (destUser == null) {
            destUser = user;
            addUser(destUser);
            // For a new user, its own ticket list may already hold this ticket; adding it again
            // would duplicate it.
            addTicket = destUser.findTicketByInviteCode(inviteCode) == null;
        } else {
            GTicket alreadyHasTicket = destUser.findTicketByInviteCode(inviteCode);
            if (alreadyHasTicket != null) {
                // The ticket is already shown for this user, so nothing is added and null is
                // returned.
                return null;
            }
            // An existing user with an active standalone ticket is already in the standalone list;
            // adding it again would duplicate it.
            isNewTicket = destUser.getActiveStandalone() == null;
        }

        // If this is a new ticket, then add it to the user.
        if (addTicket) {
            destUser.addTicket(ticket);
        }

        // For a standalone ticket, update the standalone list and save.
        if (ticket.isStandalone()) {
            // If the user has no active standalone ticket yet, then add this user to the
            // standalone list
            if (isNewTicket) {
                addStandaloneUser(destUser); // Adds and dispatches an event
            }
            saveState();
        }

        // Dispatch ticket event
        ticket.eventsOccurred(_briroto, 4, 4, ticket);

        // Finally, return the ticket
        return ticket;
    }

    @Override
    public void setSelfUserId(String userId, boolean saveImmediately)
    {
        // Set the user ID on self.
        self.setId(userId);
        // Updates the cache and user ID index but leaves any entry for the previous ID in both
        // tables. With no ID yet (no account), self is indexed once it gets one.
        if (!Helpers.isEmpty(userId)) {
            cacheUser(self);

            // Index self by user ID.
            usersByUserId.put(userId, self);
        }

        // If accounts are linked, refresh self from the server.
        GConfigPrivate configPrivate = _briroto.getConfigPrivate();
        if (configPrivate.areAccountsLinked()) {
            refreshUser(self);
        }

        // Store data again.
        if (saveImmediately) {
            saveState();
        }
    }

    @Override
    public void setSelfLocation(GLocation location, boolean addToTrack, boolean isEvent)
    {
        // Update location of self.
        self.setLocation(location);

        // Determine the appropriate event to send out.
        int userFlags = (isEvent ? 33792 : 1024);

        // Add to the tracks only when requested.
        if (addToTrack) {
            // Add to the self track and trim it.
            long oldest = _briroto.getTime();
            long trackTrimLength = _briroto.getConfig().getTrackTrimLength();
            selfTrack.add(location, oldest);
            selfTrack.trim(oldest, false, trackTrimLength);
            if (isEvent) {
                selfTicket.eventsOccurred(_briroto, 4, 128, selfTicket);
            }

            // Add to and trim the tracks of the history tickets, stopping at the
            // first ticket that is not active and visible.
            GArray<GTicket> ts = _briroto.getHistoryManager().getTickets();
            int count = ts.length();
            for (int ii = 0; ii < count; ++ii) {
                GTicketPrivate ticket = (GTicketPrivate) ts.at(ii);
                if (!ticket.isActive() || !ticket.isVisible()) {
                    // Stops at the first ticket that is not active and visible; later tickets are
                    // skipped even if active, so this relies on the history order placing those
                    // first.
                    break;
                }
                GTrackPrivate track = (GTrackPrivate) ticket.getTrack();
                track.add(location, oldest);
                track.trim(oldest, false, trackTrimLength);
                if (isEvent) {
                    ticket.eventsOccurred(_briroto, 4, 128, ticket);
                }
            }
        }

        _briroto.eventsOccurred(_briroto, 1, userFlags, null);
    }

    @Override
    public GUserPrivate resolveUser(GUserPrivate user)
    {
        // Resolve fully only if we have a valid user ID.
        GUserPrivate resolved = user;
        String userId = resolved.getId();
        if (Helpers.isEmpty(userId)) {
            // A user with no ID cannot be cached, so resolve returns null.
            resolved = null;
        } else {
            // Get from cache.
            GUserPrivate existingUser = (GUserPrivate) userCache.get(userId);
            if (null == existingUser) {
                cacheUser(resolved);
            } else {
                // An already cached user absorbs the new data and is returned, so callers share
                // one instance per user ID.
                existingUser.merge(resolved, _briroto);
                resolved = existingUser;
            }
        }

        // Return user in question, which may be the new cached copy.
        return resolved;
    }

    @Override
    public GUserPrivate extractFromCache(String userId, boolean refresh)
    {
        GUserPrivate user = (GUserPrivate) userCache.get(userId);
        if (null == user) {
            user = new PersistedUserEntry();
            user.setId(userId);
            cacheUser(user);
            // A user found in the cache is returned as is; refresh only applies to a newly made
            // entry.
            if (refresh) {
                refreshUser(user);
            }
        }
        return user;
    }

    private void cacheUser(GUserPrivate user)
    {
        // Bind the avatar instance so we can quickly grab the image from the cache.
        if (_briroto != null) {
            GImagePrivate avatarPrivate = (GImagePrivate) user.getAvatar();
            avatarPrivate.attachCache(_briroto.getImageCache());
        }

        // Cache the user for later use.
        userCache.put(user.getId(), user);
    }

    @Override
    public void addUser(GUserPrivate user)
    {
        // Add to user list.
        users.addElement(user);

        // Add to by user ID collection.
        String userId = user.getId();
        if (!Helpers.isEmpty(userId)) {
            usersByUserId.put(userId, user);
        }

        // Add to by ticket collection.
        addInviteCodes(user);

        // Announce that a new user has joined.
        user.setBriroto(_briroto);
        // Reads _briroto without a check, so addUser must follow start(); it throws on a null
        // _briroto.
        _briroto.eventsOccurred(_briroto, 1, 8192, user);
        user.orderChanged();
    }

    @Override
    public void removeUser(GUserPrivate user)
    {
        // Remove self references from the user.
        user.setBriroto(null);

        // Remove from user list.
        users.removeElement(user);

        // Remove from by user ID collection.
        String userId = user.getId();
        if (!Helpers.isEmpty(userId)) {
            usersByUserId.remove(userId);
        }

        // Remove from by ticket collection.
        removeInviteCodes(user);

        // Announce that the user was removed.
        _briroto.eventsOccurred(_briroto, 1, 16384, user);
    }

    @Override
    public void addStandaloneUser(GUserPrivate user)
    {
        // Add user to standalone list and announce it.
        standaloneUsers.addElement(user);
        // Each standalone add takes a reference, matched by removeReference in
        // removeStandaloneUser.
        user.addReference();
        _briroto.eventsOccurred(_briroto,
                                65538,
                                32,
                                user);
        // Skipped while loading, because saveState() checks the loading flag.
        saveState();
    }

    @Override
    public void removeStandaloneUser(GUserPrivate user)
    {
        // We need to remove standalone tickets and their association
        // with this user first.
        GArray<GTicket> tickets = user.getTickets();
        int numTickets = tickets.length();
        // Collects standalone tickets first, because removing them from the list being walked
        // would shift the indices.
        GVector<GTicket> removeList = new GVector<GTicket>(numTickets);
        for (int ii = 0; ii < numTickets; ii++) {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
            if (ticket.isStandalone()) {
                removeList.addElement(ticket);
            }
        }
        numTickets = removeList.length();
        for (int ii = 0; ii < numTickets; ii++) {
            GTicketPrivate ticket = (GTicketPrivate)removeList.at(ii);
            user.removeTicket(ticket);
        }

        // Remove the user from the tracking collections.
        standaloneUsers.removeElement(user);
        // Drops one tracking reference; a user retained several times may stay in the tracker set.
        trackers.release(user);
        user.removeReference();
        _briroto.eventsOccurred(_briroto,
                                65538,
                                64,
                                user);

        // Since we've now modified the standalone list, resave the state.
        saveState();
    }

    @Override
    public void refreshUser(GUserPrivate user)
    {
        // Send API request to synchronize information.
        if (user.isSelf()) {
            // For self, skips a pending notification sync before the update request.
            _briroto.getNotificationCenter().skipSync(1);
        }
        String userId = user.getId();
        if (!Helpers.isEmpty(userId)) {
            UserUpdateRequest request = new UserUpdateRequest(_briroto, user);
            _briroto.getServerPost().invokeEndpoint(request, true);
        }
    }

    @Override
    public void modifyUser(GUserPrivate user, String nickname, String avatarUrl)
    {
        // The request sends the user's nickname as the new name and takes the old one; the avatar
        // goes through the avatar uploader
        if (!Helpers.isEmpty(nickname)) {
            String oldNickname = user.getNickname();
            user.setNicknameCore(nickname);
            user.setNicknameSynced(false);
            UpdateNicknameRequest request = new UpdateNicknameRequest(_briroto, user, oldNickname, null);
            _briroto.getServerPost().invokeEndpoint(request, true);
        }
        if (!Helpers.isEmpty(avatarUrl)) {
            AvatarUploaderImpl.upload(_briroto, user, avatarUrl);
        }
    }

    @Override
    public void orderChanged()
    {
        // Set flag to double-check ordering during UI display.
        if (!orderChanged) {
            orderChanged = true;

            // Inform interested parties that the order has changed.
            if (_briroto != null) {
                _briroto.eventsOccurred(_briroto, 1, 65536, null);
            }
        }
    }

    private void sortUsers()
    {
        // If order changed, do sorting if enabled.
        if (orderChanged) {
            // Clears the flag even when sorting is off, so turning sorting on later must call
            // orderChanged() again.
            orderChanged = false;
            if (sortEnabled) {
                users.sort(userComparator);
            }
        }
    }

    private void load(String cachedUserId)
    {
        loadFromStorage(cachedUserId);
        // Cleared even when loading fails or stops early, so later changes save normally.
        loading = false;
    }

    private void loadFromStorage(String cachedUserId)
    {
        // Load from storage unit.
        GPrimitive loaded = storage.load();
        if (loaded == null) {
            return;
        }

        // See if we have a user record we can refer to.
        GPrimitive selfData = loaded.get(KEY_SELF);
        if (selfData != null) {
            GUserPrivate storageSelf = new PersistedUserEntry();
            storageSelf.decode(selfData);

            // Merge with in-memory instance or abort if user ID
            // has changed since last time.
            if (Helpers.safeEquals(cachedUserId, storageSelf.getId())) {
                self.merge(storageSelf, _briroto);
            } else {
                storage.remove();
                return;
            }
        }

        // Load saved users, as long as we have that option enabled.
        if (persistenceEnabled) {
            long now = _briroto.getTime();
            GPrimitive usersData = loaded.get(KEY_USERS);
            if (usersData != null) {
                int sz = usersData.size();
                for (int ii = 0; ii < sz; ++ii) {
                    GPrimitive entry = usersData.get(ii);
                    GUserPrivate user = new PersistedUserEntry();
                    user.decode(entry);

                    // Move tickets in state 8 to state 16.
                    // Remove tickets that expired more than two days ago.
                    GArray<GTicket> tickets = user.getTickets();
                    int count = tickets.length();
                    for (int jj = 0; jj < count; ++jj) {
                        GTicketPrivate ticket = (GTicketPrivate) tickets.at(jj);
                        if (8 == ticket.getState()) {
                            // Tickets stored in state 8 are reloaded in state 16.
                            ticket.setState(16);
                        }
                        // 172800000 ms is 48 hours: a ticket expired at 1000 is dropped once now
                        // passes 172801000.
                        if ((now - ticket.getExpireTime()) > 172800000L) {
                            // Ticket has been expired too long; remove it completely.
                            user.removeTicket(ticket);
                            // Removal shifts later tickets down a slot, so the index and count
                            // step back to read the shifted one.
                            --jj;
                            --count;
                        }
                    }

                    // Hook up any tickets that we have left, if any.
                    if (tickets.length() != 0) {
                        cacheUser(user);
                        addUser(user);
                        addStandaloneUser(user);
                    }
                }
            }
        }
    }

    private void saveState()
    {
        // Always try to store the user, but not if we don't have a user ID yet.
        // Also skip saving in middle of a load operation.
        if (null != self.getId() && !loading) {
            // Build main container.
            Primitive container = new Primitive(2);

            // Store self information.
            Primitive selfData = new Primitive(2);
            self.encode(selfData, 0);
            container.put(KEY_SELF, selfData);

            // Store standalone user information, as long as we have that option enabled.
            if (persistenceEnabled) {
                int sz = standaloneUsers.size();
                Primitive usersData = new Primitive(1);
                // Starts at 1 to leave out self, which is stored under KEY_SELF.
                for (int ii = 1; ii < sz; ++ii) {
                    GUserPrivate userPrivate = (GUserPrivate) standaloneUsers.elementAt(ii);
                    Primitive entry = new Primitive(2);
                    userPrivate.encode(entry, 1);
                    usersData.put(entry);
                }
                container.put(KEY_USERS, usersData);
            }

            // Save main container.
            storage.save(container);
        }

    }

    private void clear()
    {
        // Remove the users one at a time.
        while (users.size() > 0) {
            // Always removes index 0, since each removal shifts the list down.
            removeUser((GUserPrivate) users.elementAt(0));
        }

        // Clear remaining items in lists.
        standaloneUsers.removeAllElements();
        trackers.reset();

        // Finally, remove references.
        self = null;
    }

    private void addInviteCodes(GUserPrivate user)
    {
        if (!user.isSelf()) {
            // Loop through and get all ticket references.
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii) {
                GTicket ticket = tickets.at(ii);
                addTicketToInviteIndex(user, ticket);
            }
        }
    }

    @Override
    public void addTicketToInviteIndex(GUser user, GTicket ticket)
    {
        // The self ticket is never placed in the invite code tables.
        if (ticket != selfTicket) {
            String code = ticket.getCode();
            if (code != null) {
                // A code held by two tickets keeps only the last one added; removing either drops
                // the entry for both.
                usersByInviteCode.put(code, user);
                ticketsByInviteCode.put(code, ticket);
            }
        }
    }

    private void removeInviteCodes(GUserPrivate user)
    {
        if (!user.isSelf()) {
            // Loop through and get all ticket references.
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii) {
                GTicket ticket = tickets.at(ii);
                removeTicketFromInviteIndex(ticket);
            }
        }
    }

    @Override
    public void removeTicketFromInviteIndex(GTicket ticket)
    {
        if (ticket != selfTicket) {
            String code = ticket.getCode();
            if (code != null) {
                usersByInviteCode.remove(code);
                ticketsByInviteCode.remove(code);
            }
        }
    }

    private GUser findUserByCode(String code)
    {
        return usersByInviteCode.get(code);
    }

    private GTicket findTicketByCode(String code)
    {
        return ticketsByInviteCode.get(code);
    }

    // Keys used for JSON serialization.
    private static String KEY_USERS_STORAGE = Helpers.staticString("users_v2");
    private static String KEY_SELF = Helpers.staticString("self");
    private static String KEY_USERS = Helpers.staticString("users");
}
