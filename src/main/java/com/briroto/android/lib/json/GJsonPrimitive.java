package com.briroto.android.lib.json;

/**
 * A scalar value met by the streaming parser and handed to {@link JsonHandlerBasic#primitive}.
 * <p>
 * Types: 1 string, 2 number, 3 boolean, 4 null. The parser reuses the object for the next scalar,
 * so a handler takes what it needs during the callback.
 */
public interface GJsonPrimitive
{
    /**
     * The type of the value.
     */
    int getType();

    /**
     * The text of the value: the string itself, or the literal of a number or a boolean. A null
     * value gives an empty string when nonNull is set, and null otherwise.
     */
    String getString(boolean nonNull);

    /**
     * Same as {@link #getString(boolean)}; the returned string is the caller's to keep.
     */
    String ownString(boolean nonNull);

    /**
     * The value of a number, cut to a whole number; 0 for any other type.
     */
    long getLong();

    /**
     * The value of a number; 0 for any other type.
     */
    double getDouble();

    /**
     * The value of a boolean; false for any other type.
     */
    boolean getBool();
}
