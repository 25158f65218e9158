package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A ticket's travel mode: 0 unknown, 1 driving, 2 cycling, 3 walking, 5 transit, with the
 * settings the server keeps for it.
 */
class TravelMode implements GCommon
{
    public TravelMode(int type, GPrimitive settings)
    {
        _type = type;
        // The settings are kept as given and may be null.
        _settings = settings;
    }

    /**
     * The mode for its name in the ticket's "travel_mode" property; 0 for an unknown name.
     */
    public static int parseType(String name)
    {
        if (Helpers.safeEquals(name, Helpers.staticString("driving")))
        {
            return 1;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("cycling")))
        {
            return 2;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("walking")))
        {
            return 3;
        }
        else if (Helpers.safeEquals(name, Helpers.staticString("transit")))
        {
            // No name maps to 4.
            return 5;
        }
        return 0;
    }

    /**
     * The name of a mode as the server and the directions sources know it.
     */
    public static String typeToString(int type)
    {
        switch (type)
        {
            case 1: return Helpers.staticString("driving");
            case 2: return Helpers.staticString("cycling");
            case 3: return Helpers.staticString("walking");
            case 5: return Helpers.staticString("transit");
            default:
                break;
        }
        // Any other type, 0 included, gives "unknown", which parseType reads back as 0.
        return Helpers.staticString("unknown");
    }

    /**
     * The speed in meters per second assumed for a mode when no route is known; an unknown mode
     * is taken as driving.
     */
    public static double speedOf(int type)
    {
        switch (type)
        {
            // For example, cycling 9,000 m at 4.5 m/s takes 2,000 s.
            case 2: return 4.5;
            case 3: return 1.4;
            case 5: return 8.0;
            default:
                break;
        }
        // 13 m/s (about 47 km/h) applies to driving and to every type not listed above.
        return 13.0;
    }

    public int getType()
    {
        return _type;
    }

    /**
     * May be null.
     */
    public GPrimitive getSettings()
    {
        return _settings;
    }

    private int _type;
    private GPrimitive _settings;
}
