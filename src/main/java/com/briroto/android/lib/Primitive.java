/*
 * Holds one value tagged by a type number and uses only the field that belongs to that type. The
 * array type gets a GVector, the object type a LinkedHashMap, and each scalar its own field.
 * Readers convert loosely: numbers and booleans read as text, longs as doubles, and doubles are
 * truncated to longs. A wrong type or a missing key gives 0, false or null instead of an error. A
 * write that does not fit the container is ignored, and a null is replaced by a type-64 value, so
 * containers never hold Java null.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A JSON-like value: an array, an object (keys kept in insertion order) or a scalar.
 * <p>
 * Types: 1 array, 2 object, 4 long, 8 double, 16 boolean, 32 string, 64 null. A null stored
 * under a key or in an array is held as a null value (type 64).
 */
public class Primitive implements GPrimitive
{
    /**
     * An empty value of the given type: 1 array, 2 object, 64 null.
     */
    public Primitive(int type)
    {
        // Only types 1 and 2 get a container; a value made with any other number has no payload,
        // and its getters give null, 0 or false.
        _type = type;
        if (1 == type)
        {
            _array = new GVector<GPrimitive>();
        }
        else if (2 == type)
        {
            _map = new LinkedHashMap<String, GPrimitive>();
        }
    }

    /**
     * A string value; a null string gives the null value.
     */
    public Primitive(String value)
    {
        // For example, new Primitive((String) null) has type 64, so put(key, (String) null) stores
        // the null value under the key.
        _type = (null == value) ? 64 : 32;
        _string = value;
    }

    public Primitive(long value)
    {
        _type = 4;
        _long = value;
    }

    public Primitive(double value)
    {
        _type = 8;
        _double = value;
    }

    public Primitive(boolean value)
    {
        _type = 16;
        _bool = value;
    }

    @Override
    public int type()
    {
        return _type;
    }

    @Override
    public int size()
    {
        if (null != _array)
        {
            return _array.size();
        }
        // Scalars and the null value report size 0.
        return (null != _map) ? _map.size() : 0;
    }

    @Override
    public boolean isLong()
    {
        return 4 == _type;
    }

    @Override
    public boolean isString()
    {
        return 32 == _type;
    }

    @Override
    public GPrimitive get(int index)
    {
        // A negative or too large index, or a value that is not an array, gives null instead of
        // throwing.
        return ((null != _array) && (index >= 0) && (index < _array.size())) ? _array.elementAt(index) : null;
    }

    @Override
    public GPrimitive get(String key)
    {
        // get gives null both for a missing key and on a non-object; hasKey tells a missing key
        // from a stored null value, which get returns as a type-64 Primitive.
        return (null != _map) ? _map.get(key) : null;
    }

    @Override
    public boolean hasKey(String key)
    {
        return (null != _map) && _map.containsKey(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        // The empty enumeration lets merge and other callers loop over the keys of any value
        // without checking for null.
        return (null != _map) ? Collections.enumeration(_map.keySet()) : Collections.<String>emptyEnumeration();
    }

    @Override
    public GArray<GPrimitive> getArray()
    {
        // Null for every type but the array.
        return _array;
    }

    /**
     * The text of a string, or of a number or a boolean; null for any other type.
     */
    @Override
    public String getString()
    {
        switch (_type)
        {
            case 4:
                // For example, the long 42 gives "42" and the double 1.5 gives "1.5".
                return Long.toString(_long);
            case 8:
                return Double.toString(_double);
            case 16:
                return _bool ? "true" : "false";
            case 32:
                return _string;
            default:
                return null;
        }
    }

    @Override
    public long getLong()
    {
        switch (_type)
        {
            case 4:
                return _long;
            case 8:
                // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2; values past the
                // long range become Long.MAX_VALUE or Long.MIN_VALUE.
                return (long) _double;
            default:
                return 0;
        }
    }

    @Override
    public double getDouble()
    {
        switch (_type)
        {
            case 4:
                return _long;
            case 8:
                return _double;
            default:
                return 0;
        }
    }

    @Override
    public boolean getBool()
    {
        // Only a stored boolean true reads as true; the string "true" and non-zero numbers give
        // false.
        return (16 == _type) && _bool;
    }

    @Override
    public String getString(String key)
    {
        GPrimitive value = get(key);
        // The keyed getters give the same null, 0 or false for a missing key as for a value of the
        // wrong type.
        return (null != value) ? value.getString() : null;
    }

    @Override
    public long getLong(String key)
    {
        GPrimitive value = get(key);
        return (null != value) ? value.getLong() : 0;
    }

    @Override
    public double getDouble(String key)
    {
        GPrimitive value = get(key);
        return (null != value) ? value.getDouble() : 0;
    }

    @Override
    public boolean getBool(String key)
    {
        GPrimitive value = get(key);
        return (null != value) && value.getBool();
    }

    @Override
    public void put(GPrimitive value)
    {
        if (null != _array)
        {
            // A put on anything but an array is ignored, with no error.
            _array.addElement((null != value) ? value : new Primitive(64));
        }
    }

    @Override
    public void put(String value)
    {
        put(new Primitive(value));
    }

    @Override
    public void put(String key, GPrimitive value)
    {
        if (null != _map)
        {
            // Putting an existing key replaces its value but keeps the key's first place in the
            // insertion order; on a non-object the put is ignored.
            _map.put(key, (null != value) ? value : new Primitive(64));
        }
    }

    @Override
    public void put(String key, String value)
    {
        put(key, new Primitive(value));
    }

    @Override
    public void put(String key, long value)
    {
        put(key, new Primitive(value));
    }

    @Override
    public void put(String key, double value)
    {
        put(key, new Primitive(value));
    }

    @Override
    public void put(String key, boolean value)
    {
        put(key, new Primitive(value));
    }

    @Override
    public void remove(String key)
    {
        if (null != _map)
        {
            _map.remove(key);
        }
    }

    @Override
    public void merge(GPrimitive other, boolean deep)
    {
        // Merging only works into an object; on an array or a scalar, or with a null other,
        // nothing changes.
        if ((null == _map) || (null == other))
        {
            return;
        }

        Enumeration<String> keys = other.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            GPrimitive value = other.get(key);
            GPrimitive mine = _map.get(key);

            // Objects on both sides are merged in turn when deep
            if (deep && (null != mine) && (2 == mine.type()) && (null != value) && (2 == value.type()))
            {
                mine.merge(value, true);
            }
            else
            {
                // The other value's own object is stored, not a copy, so later changes to it show
                // up in both values.
                put(key, value);
            }
        }
    }

    /**
     * The type is fixed at construction; only the contents of an array or an object can change
     * afterwards.
     */
    private final int _type;
    private GVector<GPrimitive> _array;
    private LinkedHashMap<String, GPrimitive> _map;
    private String _string;
    private long _long;
    private double _double;
    private boolean _bool;
}
