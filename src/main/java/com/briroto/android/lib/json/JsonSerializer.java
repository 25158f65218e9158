package com.briroto.android.lib.json;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Primitive;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Converts between JSON text and primitives.
 */
public class JsonSerializer
{
    /**
     * Parses a JSON text into a primitive.
     *
     * @return the value, or null when the text is missing or not well-formed JSON.
     */
    public static GPrimitive toPrimitive(String text)
    {
        JsonParser parser = new JsonParser();
        // Depth 0 on an empty stack captures the whole text: a top-level object closes at depth 1,
        // a top-level scalar comes at depth 0, and either way the capture pops itself.
        PrimitiveCapture capture = new PrimitiveCapture(parser, 0);
        parser.pushHandler(capture);
        boolean result = parser.parse(text);
        // A failed parse can leave the capture on the stack.
        parser.clearStack();
        // On failure the partly built value is dropped.
        return result ? capture.getPrimitive() : null;
    }

    /**
     * Writes a primitive as compact JSON text; null for a null primitive.
     */
    public static String toString(GPrimitive primitive)
    {
        // 64 is only the starting size of the buffer.
        return toString(primitive, 64);
    }

    /**
     * Writes a primitive as compact JSON text; null for a null primitive.
     *
     * @param capacity the expected length of the text, the initial size of the buffer. It changes
     *                 nothing in the text.
     */
    public static String toString(GPrimitive primitive, int capacity)
    {
        if (null == primitive)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(capacity);
        write(sb, primitive);
        return sb.toString();
    }

    private static void write(StringBuilder sb, GPrimitive primitive)
    {
        // A null element, and any type not listed, is written as null.
        switch ((null != primitive) ? primitive.type() : 64)
        {
            case 1:
            {
                sb.append('[');
                GArray<GPrimitive> array = primitive.getArray();
                int count = array.length();
                for (int i = 0; i < count; ++i)
                {
                    if (i > 0)
                    {
                        sb.append(',');
                    }
                    write(sb, array.at(i));
                }
                sb.append(']');
                break;
            }

            case 2:
            {
                sb.append('{');
                boolean first = true;
                // Pairs are written in the order getKeys gives; a missing value is written as
                // null.
                Enumeration<String> keys = primitive.getKeys();
                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    if (!first)
                    {
                        sb.append(',');
                    }
                    first = false;
                    writeString(sb, key);
                    sb.append(':');
                    write(sb, primitive.get(key));
                }
                sb.append('}');
                break;
            }

            case 4:
                sb.append(primitive.getLong());
                break;

            case 8:
            {
                // JSON has no infinity nor NaN
                double d = primitive.getDouble();
                if (Double.isInfinite(d) || Double.isNaN(d))
                {
                    sb.append("null");
                }
                else
                {
                    // Java may write an exponent, as in 1.0E10 for 1e10, which JSON accepts.
                    sb.append(d);
                }
                break;
            }

            case 16:
                sb.append(primitive.getBool());
                break;

            case 32:
                writeString(sb, primitive.getString());
                break;

            default:
                sb.append("null");
                break;
        }
    }

    private static void writeString(StringBuilder sb, String s)
    {
        sb.append('"');
        int length = s.length();
        for (int i = 0; i < length; ++i)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    /**
     * A handler that builds a primitive of the value it is pushed on, then pops itself.
     * <p>
     * It is pushed (keeping the numbering of the handler below) when a pair starts, and given the
     * depth of that pair: the value is then a scalar at that depth, or an object or an array one
     * level deeper. Pushed on an empty stack with depth 0, it captures the whole text.
     */
    public static class PrimitiveCapture extends JsonHandlerBasic
    {
        public PrimitiveCapture(GJsonHandlerStack stack, int depth)
        {
            _stack = stack;
            _depth = depth;
            _open = new ArrayList<GPrimitive>();
        }

        /**
         * The captured value, or null when none was read.
         */
        public GPrimitive getPrimitive()
        {
            return _root;
        }

        @Override
        public boolean startObject(int depth)
        {
            open(new Primitive(2));
            return true;
        }

        @Override
        public boolean startArray(int depth)
        {
            open(new Primitive(1));
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Example: pushed for pair "a" at depth 1 in {"a": {"b": 1}}, the inner object ends at
            // depth 2 and the capture pops; deeper objects inside do not.
            close(depth);
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            close(depth);
            return true;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            // The key of a container's own pair is used when the container opens, before its inner
            // pairs replace _key.
            _key = key;
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            GPrimitive p;
            switch (value.getType())
            {
                case 1:
                    // The string is kept in the tree, so it is taken as owned.
                    p = new Primitive(value.ownString(false));
                    break;

                case 2:
                {
                    // A number written with a fraction or an exponent is a double
                    String text = value.getString(false);
                    // The type follows the text: "1e3" becomes the double 1000.0, "-0" the long 0.
                    boolean whole = (text.indexOf('.') < 0) && (text.indexOf('e') < 0) && (text.indexOf('E') < 0);
                    p = whole ? new Primitive(value.getLong()) : new Primitive(value.getDouble());
                    break;
                }

                case 3:
                    p = new Primitive(value.getBool());
                    break;

                default:
                    p = new Primitive(64);
                    break;
            }
            add(p);

            // A scalar value on its own is the whole capture
            if (depth == _depth)
            {
                _stack.popHandler();
            }
            return true;
        }

        private void open(GPrimitive container)
        {
            add(container);
            _open.add(container);
        }

        private void close(int depth)
        {
            _open.remove(_open.size() - 1);

            // The value's own container has closed
            if (depth == _depth + 1)
            {
                _stack.popHandler();
            }
        }

        private void add(GPrimitive value)
        {
            if (_open.isEmpty())
            {
                // With no container open the value is the root.
                _root = value;
                return;
            }
            GPrimitive parent = _open.get(_open.size() - 1);
            // Objects take the value under the current key; arrays add it at the end.
            if (2 == parent.type())
            {
                parent.put(_key, value);
            }
            else
            {
                parent.put(value);
            }
        }

        private final GJsonHandlerStack _stack;
        private final int _depth;
        private final ArrayList<GPrimitive> _open;
        private GPrimitive _root;
        private String _key;
    }

    /**
     * The same handler as {@link PrimitiveCapture}, under the name some callers use.
     */
    public static class PrimitiveHandler extends PrimitiveCapture
    {
        public PrimitiveHandler(GJsonHandlerStack stack, int depth)
        {
            super(stack, depth);
        }
    }
}
