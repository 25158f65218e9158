/*
 * Keeps the saved places in a list in memory between load and stop. load opens a file storage unit
 * under the given prefix and the places_v2 key and rebuilds a GPlace from each stored entry. save
 * writes the whole list back as an array of objects. load must run before start, because start
 * only records the SDK. stop saves only when a start came before it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Holds the user's saved places, read from storage before start and written back at stop. Each
 * place is stored as {name, lat, lng}.
 */
class PlacesManagerImpl implements GPlacesManager
{
    public PlacesManagerImpl()
    {
        _places = new GVector<GPlace>();
        _storage = new FileStorageUnit();
    }

    @Override
    public void load(GContextHolder contextHolder, String prefix)
    {
        _storage.openStorage(contextHolder, prefix, null, KEY_PLACES_STORAGE);

        GPrimitive stored = _storage.load();
        // A missing file, or stored data that is not an array (type 1), gives zero places, so the
        // list starts empty.
        int count = ((null != stored) && (1 == stored.type())) ? stored.size() : 0;
        for (int i = 0; i < count; ++i)
        {
            GPrimitive entry = stored.get(i);
            GPlace place = LibFactory.createPlace(entry.getDouble(KEY_LAT), entry.getDouble(KEY_LNG),
                    entry.getString(KEY_NAME));
            // Entries whose place has no location, for example ones with no coordinates, are
            // dropped while loading.
            if ((null != place) && place.hasLocation())
            {
                _places.addElement(place);
            }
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
        // A stop without a prior start, or a second stop, writes nothing, because _briroto gates
        // the save.
        if (null != _briroto)
        {
            save();
            _briroto = null;
        }
    }

    private void save()
    {
        // Each place becomes an object (type 2) inside an array (type 1), the shape load checks
        // for.
        Primitive stored = new Primitive(1);
        int count = _places.size();
        for (int i = 0; i < count; ++i)
        {
            GPlace place = _places.elementAt(i);
            GPrimitive entry = new Primitive(2);
            // A place with no name is stored without the name key, so reading it back gives a null
            // name.
            if (!Helpers.isEmpty(place.getName()))
            {
                entry.put(KEY_NAME, place.getName());
            }
            entry.put(KEY_LAT, place.getLatitude());
            entry.put(KEY_LNG, place.getLongitude());
            stored.put(entry);
        }
        _storage.save(stored);
    }

    private static String KEY_PLACES_STORAGE = Helpers.staticString("places_v2");
    private static String KEY_NAME = Helpers.staticString("name");
    private static String KEY_LAT = Helpers.staticString("lat");
    private static String KEY_LNG = Helpers.staticString("lng");

    private GBrirotoPrivate _briroto;
    private GVector<GPlace> _places;
    private FileStorageUnit _storage;
}
