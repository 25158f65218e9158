package com.briroto.android.core;

import java.util.Enumeration;

/**
 * A JSON-like value: an array, an object or a scalar.
 * <p>
 * Types: 1 array, 2 object, 4 long, 8 double, 16 boolean, 32 string, 64 null.
 * The typed getters convert between numbers, and return 0, false or null when the value (or the
 * key) is missing or does not convert. getString also gives the text of a number or a boolean.
 */
public interface GPrimitive
{
    /**
     * The type of this value.
     */
    int type();

    /**
     * The number of elements of an array or entries of an object; 0 for a scalar.
     */
    int size();

    /**
     * Tests the stored type. getLong converts a double (type 8) as well, so use this to tell 4
     * from 8.
     */
    boolean isLong();

    boolean isString();

    /**
     * The element at the given position of an array, or null.
     */
    GPrimitive get(int index);

    /**
     * The value under the given key of an object, or null.
     */
    GPrimitive get(String key);

    /**
     * Whether an object holds the given key.
     */
    boolean hasKey(String key);

    /**
     * The keys of an object, in insertion order.
     */
    Enumeration<String> getKeys();

    /**
     * The elements of an array, or null for any other type.
     */
    GArray<GPrimitive> getArray();

    /**
     * Also gives the text of a number or a boolean, so a non-null result does not mean type 32;
     * use isString.
     */
    String getString();

    /**
     * A missing or unconvertible value also gives 0. When 0 is a valid value, check hasKey or type
     * first.
     */
    long getLong();

    double getDouble();

    boolean getBool();

    String getString(String key);

    long getLong(String key);

    double getDouble(String key);

    boolean getBool(String key);

    /**
     * Appends an element to an array.
     */
    void put(GPrimitive value);

    /**
     * Appends a string element to an array.
     */
    void put(String value);

    /**
     * The keyed puts apply to an object (type 2), the unkeyed ones above to an array (type 1).
     */
    void put(String key, GPrimitive value);

    void put(String key, String value);

    void put(String key, long value);

    void put(String key, double value);

    void put(String key, boolean value);

    void remove(String key);

    /**
     * Copies the entries of another object into this one, replacing those under the same keys.
     * When deep, an object under a key that both hold is merged in turn instead of replaced.
     */
    void merge(GPrimitive other, boolean deep);
}
