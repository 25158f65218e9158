/*
 * Reads the JSON text once by recursive descent over a shared position _pos, keeping _depth as the
 * absolute count of open objects and arrays. Each event is sent to whichever handler is on top at
 * that moment, and its depth is shifted by that handler's base. Because top() is looked up afresh
 * for every event, a handler may push or pop during a callback, and the next event goes to the new
 * top. Scalars are all reported through the single _value object, which is overwritten for each
 * one. A false from any handler ends the parse at once.
 */
package com.briroto.android.lib.json;

import java.util.ArrayList;

/**
 * A streaming JSON parser: it reads the text once and reports objects, arrays, pairs and scalars
 * to the handler on top of its stack, as they come.
 */
public class JsonParser implements GJsonParser
{
    public JsonParser()
    {
        _handlers = new ArrayList<Entry>();
        _value = new Value();
    }

    @Override
    public void pushHandler(JsonHandlerBasic handler)
    {
        // The new handler keeps the numbering of the one below it
        int base = _handlers.isEmpty() ? 0 : _handlers.get(_handlers.size() - 1)._base;
        // Example: if the top entry has base 1, the new one also gets base 1, so both number an
        // object at absolute depth 3 as 2.
        _handlers.add(new Entry(handler, base));
    }

    /**
     * Example: pushed from startPair while the holding object is at absolute depth 3, with depth
     * 1, gives base 2; that object is 1 for the new handler, and an object nested in it is 2.
     */
    @Override
    public void pushHandler(JsonHandlerBasic handler, int depth)
    {
        // The container open now is numbered depth for the new handler
        _handlers.add(new Entry(handler, _depth - depth));
    }

    @Override
    public void popHandler()
    {
        // Popping an empty stack does nothing.
        if (!_handlers.isEmpty())
        {
            _handlers.remove(_handlers.size() - 1);
        }
    }

    @Override
    public void clearStack()
    {
        _handlers.clear();
    }

    @Override
    public boolean parse(String text)
    {
        // A null text is rejected before any handler sees an event.
        if (null == text)
        {
            return false;
        }

        _text = text;
        _pos = 0;
        // Bases of handlers still on the stack keep counting from this fresh absolute 0.
        _depth = 0;

        // One value, then nothing but white space
        boolean result = parseValue();
        if (result)
        {
            skipSpace();
            // Text after the value fails the parse, even though that value's events were already
            // sent: "1 2" reports 1, then returns false.
            result = (_pos == _text.length());
        }

        // The text is dropped when the parse ends, so the helpers that read _text are only called
        // during parse.
        _text = null;
        return result;
    }

    /*
     * Parsing
     */

    private boolean parseValue()
    {
        skipSpace();
        // At the end of the text, peek gives 0, which falls to parseNumber and fails there, so an
        // empty or blank text gives false.
        switch (peek())
        {
            case '{':
                return parseObject();

            case '[':
                return parseArray();

            case '"':
            {
                String s = parseString();
                return (null != s) && scalar(1, s);
            }

            case 't':
                return literal("true") && scalar(3, "true");

            case 'f':
                return literal("false") && scalar(3, "false");

            case 'n':
                // A null scalar carries a null text, which getString turns into "" only when
                // asked.
                return literal("null") && scalar(4, null);

            default:
                // Any other character also goes here, and it fails there unless a digit or minus
                // starts a valid number.
                return parseNumber();
        }
    }

    private boolean parseObject()
    {
        // Skip the brace
        ++_pos;
        // The depth is raised before startObject, so an object is reported at its own depth and
        // its pairs at the same depth: in {"a":1}, startObject gets 1 and startPair gets 1.
        ++_depth;
        // On a stop, _depth is left raised; parse sets it back to 0 on the next call.
        if (!startObject())
        {
            return false;
        }

        skipSpace();
        if ('}' == peek())
        {
            ++_pos;
        }
        else
        {
            while (true)
            {
                // Key and colon
                skipSpace();
                // Keys must be strings; a trailing comma as in {"a":1,} fails here, since '}' is
                // not a quote.
                if ('"' != peek())
                {
                    return false;
                }
                String key = parseString();
                if (null == key)
                {
                    return false;
                }
                skipSpace();
                if (':' != peek())
                {
                    return false;
                }
                ++_pos;

                // Value
                if (!startPair(key) || !parseValue() || !endPair())
                {
                    return false;
                }

                // Comma or end
                skipSpace();
                char c = peek();
                // The position moves past the character before it is checked; on a bad one the
                // parse ends anyway.
                ++_pos;
                if ('}' == c)
                {
                    break;
                }
                if (',' != c)
                {
                    return false;
                }
            }
        }

        // endObject is sent before the decrement, so it gets the same depth as startObject.
        boolean result = endObject();
        --_depth;
        return result;
    }

    private boolean parseArray()
    {
        // Skip the bracket
        ++_pos;
        ++_depth;
        if (!startArray())
        {
            return false;
        }

        skipSpace();
        if (']' == peek())
        {
            ++_pos;
        }
        else
        {
            while (true)
            {
                // A trailing comma as in [1,] fails here, because ']' goes to parseNumber.
                if (!parseValue())
                {
                    return false;
                }

                // Comma or end
                skipSpace();
                char c = peek();
                ++_pos;
                if (']' == c)
                {
                    break;
                }
                if (',' != c)
                {
                    return false;
                }
            }
        }

        boolean result = endArray();
        --_depth;
        return result;
    }

    /**
     * Reads a string from its opening quote; null when malformed.
     */
    private String parseString()
    {
        // Skip the quote
        ++_pos;
        // The builder is only made once an escape is met; a string without escapes is returned as
        // a plain substring.
        StringBuilder sb = null;
        int start = _pos;
        int length = _text.length();
        while (_pos < length)
        {
            char c = _text.charAt(_pos);
            if ('"' == c)
            {
                String s = (null == sb) ? _text.substring(start, _pos) : sb.toString();
                ++_pos;
                return s;
            }
            // Raw characters below 0x20 make the string malformed.
            if (c < 0x20)
            {
                // Control characters must be escaped
                return null;
            }
            if ('\\' != c)
            {
                if (null != sb)
                {
                    sb.append(c);
                }
                ++_pos;
                continue;
            }

            // An escape: copy what came before it once
            if (null == sb)
            {
                sb = new StringBuilder(_text.substring(start, _pos));
            }
            // A backslash as the last character has no escape letter to read.
            if (_pos + 1 >= length)
            {
                return null;
            }
            char e = _text.charAt(_pos + 1);
            // This skips the backslash and the escape letter together.
            _pos += 2;
            switch (e)
            {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                {
                    if (_pos + 4 > length)
                    {
                        return null;
                    }
                    int code = 0;
                    for (int i = 0; i < 4; ++i)
                    {
                        int digit = Character.digit(_text.charAt(_pos + i), 16);
                        if (digit < 0)
                        {
                            return null;
                        }
                        code = (code << 4) | digit;
                    }
                    sb.append((char) code);
                    _pos += 4;
                    break;
                }
                default:
                    return null;
            }
        }

        // No closing quote
        return null;
    }

    private boolean parseNumber()
    {
        int start = _pos;
        boolean whole = true;

        if ('-' == peek())
        {
            ++_pos;
        }

        // Integer part: 0 alone, or digits not starting with 0
        if ('0' == peek())
        {
            // A leading 0 ends the integer part, so in "012" only 0 is read, and the 1 then fails
            // the check that follows the value.
            ++_pos;
        }
        else if (0 == skipDigits())
        {
            // A lone "-" or a non-digit such as '+' has no digits and fails.
            return false;
        }

        // Fraction
        if ('.' == peek())
        {
            ++_pos;
            whole = false;
            // "1." fails: a dot needs at least one digit after it.
            if (0 == skipDigits())
            {
                return false;
            }
        }

        // Exponent
        char c = peek();
        if (('e' == c) || ('E' == c))
        {
            ++_pos;
            whole = false;
            c = peek();
            if (('+' == c) || ('-' == c))
            {
                ++_pos;
            }
            // "1e" and "1e+" fail: an exponent needs digits.
            if (0 == skipDigits())
            {
                return false;
            }
        }

        String text = _text.substring(start, _pos);
        double d = Double.parseDouble(text);
        // The cast cuts toward zero: "-2.7" gives -2.
        long l = (long) d;
        if (whole)
        {
            try
            {
                // A whole number is read exactly where it fits a long; if it does not, the cast
                // above saturates, so "100000000000000000000" gives Long.MAX_VALUE.
                l = Long.parseLong(text);
            }
            catch (NumberFormatException e)
            {
                // Too big for a long: keep the cut double
            }
        }

        _value.set(2, text, l, d);
        return primitive();
    }

    private int skipDigits()
    {
        int start = _pos;
        // peek gives 0 at the end, which stops the loop.
        while (('0' <= peek()) && (peek() <= '9'))
        {
            ++_pos;
        }
        return _pos - start;
    }

    private boolean literal(String word)
    {
        // Only the word itself is checked; a character right after it is caught by the check that
        // follows the value.
        if (!_text.startsWith(word, _pos))
        {
            return false;
        }
        _pos += word.length();
        return true;
    }

    private boolean scalar(int type, String text)
    {
        // Non-number scalars carry zeros; a boolean's value comes from its text.
        _value.set(type, text, 0, 0);
        return primitive();
    }

    private void skipSpace()
    {
        int length = _text.length();
        while (_pos < length)
        {
            char c = _text.charAt(_pos);
            // Only these four characters count as white space.
            if ((' ' != c) && ('\t' != c) && ('\n' != c) && ('\r' != c))
            {
                break;
            }
            ++_pos;
        }
    }

    /**
     * The character at the current position, or 0 at the end of the text.
     */
    private char peek()
    {
        return (_pos < _text.length()) ? _text.charAt(_pos) : 0;
    }

    /*
     * Events, sent to the handler on top with its own depth numbers; dropped when the stack is
     * empty.
     */

    private Entry top()
    {
        return _handlers.isEmpty() ? null : _handlers.get(_handlers.size() - 1);
    }

    private boolean startObject()
    {
        Entry e = top();
        // With an empty stack, the event is dropped and the parse goes on.
        return (null == e) || e._handler.startObject(_depth - e._base);
    }

    private boolean endObject()
    {
        Entry e = top();
        return (null == e) || e._handler.endObject(_depth - e._base);
    }

    private boolean startArray()
    {
        Entry e = top();
        return (null == e) || e._handler.startArray(_depth - e._base);
    }

    private boolean endArray()
    {
        Entry e = top();
        return (null == e) || e._handler.endArray(_depth - e._base);
    }

    private boolean startPair(String key)
    {
        Entry e = top();
        return (null == e) || e._handler.startPair(_depth - e._base, key);
    }

    private boolean endPair()
    {
        Entry e = top();
        return (null == e) || e._handler.endPair(_depth - e._base);
    }

    private boolean primitive()
    {
        Entry e = top();
        // The handler gets the shared _value, which the next scalar overwrites.
        return (null == e) || e._handler.primitive(_depth - e._base, _value);
    }

    /**
     * A handler on the stack, with the absolute depth that it numbers 0.
     */
    private static class Entry
    {
        Entry(JsonHandlerBasic handler, int base)
        {
            _handler = handler;
            _base = base;
        }

        final JsonHandlerBasic _handler;
        final int _base;
    }

    /**
     * The scalar being reported.
     */
    private static class Value implements GJsonPrimitive
    {
        void set(int type, String text, long l, double d)
        {
            _type = type;
            _text = text;
            _long = l;
            _double = d;
        }

        @Override
        public int getType()
        {
            return _type;
        }

        @Override
        public String getString(boolean nonNull)
        {
            // Only a null value has a null text.
            return ((null == _text) && nonNull) ? "" : _text;
        }

        @Override
        public String ownString(boolean nonNull)
        {
            // Java strings are immutable, so the same reference can be handed to the caller to
            // keep.
            return getString(nonNull);
        }

        @Override
        public long getLong()
        {
            return _long;
        }

        @Override
        public double getDouble()
        {
            return _double;
        }

        @Override
        public boolean getBool()
        {
            // Only a boolean whose literal is true gives true.
            return (3 == _type) && "true".equals(_text);
        }

        private int _type;
        private String _text;
        private long _long;
        private double _double;
    }

    private final ArrayList<Entry> _handlers;
    private final Value _value;
    private String _text;
    private int _pos;
    /**
     * This is the absolute count of open containers, 0 outside any value; handlers see it minus
     * their base.
     */
    private int _depth;
}
