package com.briroto.android.lib.json;

/**
 * The stack of handlers that a streaming parser drives: every event goes to the handler on top.
 * <p>
 * A handler usually pushes another one to parse a nested value, and that handler pops itself
 * when the value ends; the events after the pop go to the handler below it.
 */
public interface GJsonHandlerStack
{
    /**
     * Pushes a handler that goes on with the depth numbers of the handler below it (or from 0 when
     * the stack is empty).
     */
    void pushHandler(JsonHandlerBasic handler);

    /**
     * Pushes a handler whose depth numbers start again from where the parser stands: the container
     * open at the time of the push (the object just started, or the object holding the pair just
     * started) is given the given depth.
     */
    void pushHandler(JsonHandlerBasic handler, int depth);

    /**
     * Removes the handler on top.
     */
    void popHandler();
}
