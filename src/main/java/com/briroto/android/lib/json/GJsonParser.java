package com.briroto.android.lib.json;

/**
 * A streaming JSON parser that reports what it reads to a stack of handlers.
 */
public interface GJsonParser extends GJsonHandlerStack
{
    /**
     * Parses a whole JSON text.
     *
     * @return false when the text is missing or not well-formed JSON, or when a handler asked to
     * stop.
     */
    boolean parse(String text);

    /**
     * Removes every handler left on the stack.
     */
    void clearStack();
}
