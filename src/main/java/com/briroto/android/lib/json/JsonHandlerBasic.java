package com.briroto.android.lib.json;

/**
 * A handler of the events of the streaming parser, doing nothing; subclasses override the events
 * they need. Every event returns true to go on, false to stop the parse.
 * <p>
 * The depth is the number of open objects and arrays, counted from where the handler was pushed
 * (see {@link GJsonHandlerStack}). An object or an array is reported at its own depth, a pair and
 * a scalar at the depth of the container that holds them: in {"a": {"b": 1}} read from the start,
 * the outer object is 1, the pair "a" is 1, the inner object 2, the pair "b" and the scalar 1 are
 * 2. A scalar alone at the top is reported at depth 0.
 */
public class JsonHandlerBasic
{
    public JsonHandlerBasic()
    {
    }

    public boolean startObject(int depth)
    {
        // Returning true lets the parse go on; a subclass that returns false from any event makes
        // parse return false at once.
        return true;
    }

    public boolean endObject(int depth)
    {
        return true;
    }

    public boolean startArray(int depth)
    {
        return true;
    }

    public boolean endArray(int depth)
    {
        return true;
    }

    /**
     * A pair of an object begins; its value follows.
     */
    public boolean startPair(int depth, String key)
    {
        // The key arrives with its escapes already decoded. A handler pushed from here receives
        // the events of the value.
        return true;
    }

    /**
     * The value of the pair has ended.
     */
    public boolean endPair(int depth)
    {
        // This goes to the handler on top after the value, which is the one below any handler that
        // popped itself.
        return true;
    }

    /**
     * A scalar: the value of a pair or an element of an array.
     */
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        return true;
    }
}
