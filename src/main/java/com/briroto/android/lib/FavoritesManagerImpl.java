package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonParser;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * The user's favorites: ticket templates (message, duration, destination, invites) kept on the
 * server under a version. A new version is fetched (FavoritesRequest), stored and reported with
 * FAVORITES_CHANGED on listener 18.
 */
class FavoritesManagerImpl implements GFavoritesManagerPrivate
{
    public FavoritesManagerImpl()
    {
        _favorites = new GVector<GTicket>();
        _storage = new FileStorageUnit();
    }

    @Override
    public void load(GContextHolder contextHolder, String prefix)
    {
        // The storage must be opened before load() and before updateFavorites saves.
        _storage.openStorage(contextHolder, prefix, null, KEY_FAVORITES_STORAGE);

        GPrimitive stored = _storage.load();
        // With nothing stored the list stays empty and the version null, so the first
        // checkFavoritesVersion fetches.
        if (null != stored)
        {
            _version = stored.getString(KEY_VERSION);
            _timestamp = stored.getLong(KEY_TIMESTAMP);
            _data = stored.get(KEY_DATA);
            _favorites = decodeFavorites(_data);
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    /**
     * Must build the same file name as load() opened with the same prefix.
     */
    public static void deleteStoredFavorites(GDirectory directory, String prefix)
    {
        directory.deleteFile(FileStorageUnit.buildFileName(prefix, KEY_FAVORITES_STORAGE));
    }

    @Override
    public GArray<GTicket> getFavorites()
    {
        return _favorites;
    }

    /**
     * Fetches the favorites when the version differs from the one held; the same version fetches
     * nothing.
     */
    @Override
    public void checkFavoritesVersion(String version)
    {
        // A null held version differs from any non-empty one, so a fresh install always fetches.
        if ((null == _briroto) || Helpers.isEmpty(version) || version.equals(_version))
        {
            return;
        }

        Debug.log(2, "[FavoritesManager] Version " + version + " differs from " + _version + ", fetching favorites");
        _briroto.getServerPost().invokeEndpoint(new FavoritesRequest(_briroto), true);
    }

    /**
     * @param favorites the array of favorites, as the server sent it
     * @param timestamp when they were read, or -1 for now
     */
    @Override
    public void updateFavorites(GPrimitive favorites, String version, long timestamp)
    {
        _version = version;
        // A negative timestamp becomes the current time only while started; otherwise it is stored
        // as given.
        _timestamp = ((timestamp < 0) && (null != _briroto)) ? _briroto.getTime() : timestamp;
        // Null favorites are kept as an empty Primitive(1), the type decodeFavorites reads as a
        // list.
        _data = (null != favorites) ? favorites : new Primitive(1);
        _favorites = decodeFavorites(_data);

        // Store for the next run
        Primitive stored = new Primitive(2);
        // With no version the key is left out of the stored data.
        if (null != _version)
        {
            stored.put(KEY_VERSION, _version);
        }
        stored.put(KEY_TIMESTAMP, _timestamp);
        stored.put(KEY_DATA, _data);
        _storage.save(stored);

        // The data is stored even when not started; only the event needs the SDK.
        if (null != _briroto)
        {
            _briroto.eventsOccurred(_briroto, 18, 1, Helpers.wrapThis(this));
        }
    }

    /**
     * Each entry is a ticket object in the server's ticket form, read by the ticket JSON handler.
     */
    private static GVector<GTicket> decodeFavorites(GPrimitive data)
    {
        // Data of any other type gives an empty list.
        int count = ((null != data) && (1 == data.type())) ? data.size() : 0;
        GVector<GTicket> favorites = new GVector<GTicket>(count);
        for (int i = 0; i < count; ++i)
        {
            GPrimitive entry = data.get(i);
            // Entries that are not objects are skipped, and entries that fail to parse are
            // dropped. So the list can be shorter than the data and its indexes need not match.
            if (2 != entry.type())
            {
                continue;
            }

            GTicketPrivate ticket = LibFactory.createTicket(false);
            // A fresh parser per entry. The entry is written back to JSON so the ticket handler
            // reads it in the server's form.
            JsonParser parser = new JsonParser();
            parser.pushHandler(new TicketJsonHandlers.TicketHandler(parser, ticket));
            if (parser.parse(JsonSerializer.toString(entry)))
            {
                favorites.addElement(ticket);
            }
            // Cleared whether or not the parse worked.
            parser.clearStack();
        }
        return favorites;
    }

    /**
     * Changing this name leaves favorites already stored unread and undeleted.
     */
    private static String KEY_FAVORITES_STORAGE = Helpers.staticString("favorites_v2");
    private static String KEY_VERSION = Helpers.staticString("version");
    private static String KEY_TIMESTAMP = Helpers.staticString("ts");
    private static String KEY_DATA = Helpers.staticString("data");

    private GBrirotoPrivate _briroto;
    private GVector<GTicket> _favorites;
    private GPrimitive _data;
    private String _version;
    private long _timestamp;
    private FileStorageUnit _storage;
}
