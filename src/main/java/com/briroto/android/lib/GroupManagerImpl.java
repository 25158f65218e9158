package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroup;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Keeps the user's groups and pending group invitations, stored between runs, syncs the groups
 * from the server (GroupsSyncJob) and watches the groups viewed. Events go out on listener 9.
 */
class GroupManagerImpl implements GGroupManagerPrivate
{
    public GroupManagerImpl()
    {
        _groups = new GVector<GGroup>();
        _pendingGroups = new GVector<GGroup>();
        _sink = new CommonSink(Helpers.staticString("Groups"));
        _storage = new FileStorageUnit();
        // A single runnable is reused for every posted sync check.
        _syncCheck = new SyncCheck(Helpers.wrapThis(this));
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Read the groups kept from the last run
        _storage.start(briroto, null, KEY_GROUPS_STORAGE);
        load();

        // Fetch the user's groups; the sync ends once each new group has been viewed
        if (briroto.arePrivateGroupsEnabled())
        {
            // Set before the request goes out, so views that happen during the sync post
            // completion checks.
            _syncing = true;
            briroto.getServerPost().invokeEndpoint(new GroupsSyncJob(briroto), true);
        }
    }

    @Override
    public void stop()
    {
        // Save runs before the lists are cleared and before _briroto is nulled; save returns early
        // without _briroto and would otherwise write empty lists.
        save();
        _storage.stop();
        _groups.removeAllElements();
        _pendingGroups.removeAllElements();
        _syncing = false;
        _briroto = null;
    }

    public static void deleteStoredGroups(GDirectory directory, String prefix)
    {
        // Works without start, so stored groups can be deleted while the manager is stopped.
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, KEY_GROUPS_STORAGE));
    }

    @Override
    public GArray<GGroup> getGroups()
    {
        // The live vector; later changes show up in it.
        return _groups;
    }

    @Override
    public GArray<GGroup> getPendingGroups()
    {
        return _pendingGroups;
    }

    @Override
    public GGroup findGroupByGroupId(String groupId)
    {
        return findById(_groups, groupId);
    }

    @Override
    public GGroup findPendingGroupByGroupId(String groupId)
    {
        return findById(_pendingGroups, groupId);
    }

    /**
     * Adds a group the user belongs to; a pending invitation to the same group is dropped.
     */
    @Override
    public void addGroup(GGroupPrivate group)
    {
        GroupImpl groupImpl = (GroupImpl)group;
        // A group whose id is already known is ignored, with no save and no event.
        if (null != findById(_groups, groupImpl.getId()))
        {
            return;
        }

        GGroup pending = findById(_pendingGroups, groupImpl.getId());
        if (null != pending)
        {
            _pendingGroups.removeElement(pending);
        }

        _groups.addElement(group);
        save();
        // Listener 9, code 4, with the group added as extra.
        eventsOccurred(_briroto, 9, 4, group);
    }

    /**
     * Adds an invitation decoded from a code; its id and members are filled in by the caller
     * afterwards, so it is stored on the next change or at stop.
     */
    @Override
    public void addPendingGroup(GGroupPrivate group)
    {
        _pendingGroups.addElement(group);
    }

    /**
     * The group of that id, known or pending; otherwise a public group, which is added to the
     * groups. Either way it is then viewed.
     */
    @Override
    public GGroup viewGroup(String groupId)
    {
        // An empty or null id gives null, and no public group is made.
        if (Helpers.isEmpty(groupId))
        {
            return null;
        }

        GGroup group = findById(_groups, groupId);
        if (null == group)
        {
            group = findById(_pendingGroups, groupId);
        }
        if (null == group)
        {
            // An unknown id becomes a public group (state 1); addGroup stores it and sends the
            // added event.
            GroupImpl publicGroup = new GroupImpl(true);
            publicGroup.setId(groupId);
            publicGroup.setState(1);
            addGroup(publicGroup);
            group = publicGroup;
        }

        viewGroup(group);
        return group;
    }

    /**
     * Starts watching the group; the first view sends GROUP_FIRST_VIEWED on the group.
     */
    @Override
    public void viewGroup(GGroup group)
    {
        if (null == group)
        {
            return;
        }

        GroupImpl groupImpl = (GroupImpl)group;
        // Only the first view saves and sends the event; later views only post the sync check.
        if (groupImpl.watch())
        {
            save();
            group.eventsOccurred(_briroto, 10, 256, group);
        }

        // Checked once the caller is done: a sync views each group as it adds it, and is complete
        // only when all of them are added and viewed
        if (_syncing)
        {
            // Posted on every view during a sync; a check that finds an unviewed group just
            // returns, so extra posts end without effect.
            _briroto.getHandler().post(_syncCheck);
        }
    }

    @Override
    public boolean anyActiveTracked()
    {
        int count = _groups.size();
        for (int i = 0; i < count; ++i)
        {
            GroupImpl group = (GroupImpl)_groups.elementAt(i);
            if (group.isWatched() && group.isActive())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends GROUPS_SYNCED_WITH_SERVER once a sync is running and every group synced from the
     * server (state 2) has been viewed.
     */
    @Override
    public void checkServerSyncComplete()
    {
        if (!_syncing)
        {
            return;
        }

        int count = _groups.size();
        for (int i = 0; i < count; ++i)
        {
            GroupImpl group = (GroupImpl)_groups.elementAt(i);
            // Only state-2 groups hold the sync; public groups and pending invitations never block
            // it. With no state-2 groups, the first check completes it.
            if ((2 == group.getState()) && !group.isWatched())
            {
                return;
            }
        }

        // Cleared before the event, so a check that runs during or after it returns at once and
        // the event goes out once per sync.
        _syncing = false;
        eventsOccurred(_briroto, 9, 32, null);
    }

    private static GGroup findById(GVector<GGroup> groups, String groupId)
    {
        // A null id matches nothing, and a stored group with a null id is never found.
        if (null != groupId)
        {
            int count = groups.size();
            for (int i = 0; i < count; ++i)
            {
                GGroup group = groups.elementAt(i);
                if (groupId.equals(((GroupImpl)group).getId()))
                {
                    return group;
                }
            }
        }
        return null;
    }

    private void load()
    {
        GPrimitive stored = _storage.load();
        // With nothing stored, the lists stay empty; stop has already cleared them.
        if (null == stored)
        {
            return;
        }
        loadList(stored.get(KEY_GROUPS), _groups);
        loadList(stored.get(KEY_PENDING), _pendingGroups);
    }

    private static void loadList(GPrimitive list, GVector<GGroup> groups)
    {
        int count = (null != list) ? list.size() : 0;
        for (int i = 0; i < count; ++i)
        {
            GroupImpl group = GroupImpl.decode(list.get(i));
            // Entries without an id are skipped, matching saveList, which never writes them.
            if (!Helpers.isEmpty(group.getId()))
            {
                groups.addElement(group);
            }
        }
    }

    private void save()
    {
        // Does nothing before start or after stop, so calls outside the life cycle never overwrite
        // the stored file.
        if (null == _briroto)
        {
            return;
        }
        Primitive stored = new Primitive(2);
        stored.put(KEY_GROUPS, saveList(_groups));
        stored.put(KEY_PENDING, saveList(_pendingGroups));
        _storage.save(stored);
    }

    private static GPrimitive saveList(GVector<GGroup> groups)
    {
        GPrimitive list = new Primitive(1);
        int count = groups.size();
        for (int i = 0; i < count; ++i)
        {
            GroupImpl group = (GroupImpl)groups.elementAt(i);
            // A pending group whose id is not filled in yet is left out
            if (!Helpers.isEmpty(group.getId()))
            {
                GPrimitive entry = new Primitive(2);
                group.encode(entry);
                list.put(entry);
            }
        }
        return list;
    }

    // Event sink

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    private static class SyncCheck implements Runnable
    {
        public SyncCheck(GroupManagerImpl owner)
        {
            _owner = owner;
        }

        @Override
        public void run()
        {
            _owner.checkServerSyncComplete();
        }

        private GroupManagerImpl _owner;
    }

    private static String KEY_GROUPS_STORAGE = Helpers.staticString("groups_v2");
    private static String KEY_GROUPS = Helpers.staticString("groups");
    private static String KEY_PENDING = Helpers.staticString("pending");

    private GBrirotoPrivate _briroto;
    private GVector<GGroup> _groups;
    private GVector<GGroup> _pendingGroups;
    private boolean _syncing;
    private FileStorageUnit _storage;
    private CommonSink _sink;
    private SyncCheck _syncCheck;
}
