package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * A JSON response parser that can optionally capture the response structure and/or meta information.
 */
class JsonResponseParser
        extends JsonResponseHandler
{
    /**
     * Create a JSON response parser that ignore all results and stores result/meta attributes.
     */
    public JsonResponseParser()
    {
        // With both flags off, only result, time, error and error_detail are collected from scalar
        // pairs.
        _parseResponse = false;
        _parseMeta = false;
    }

    /**
     * Create a JSON response parser that optionally stores full result/meta JSON structures.
     *
     * @param parseResponse Specifies whether detailed response data should be parsed.
     * @param parseMeta     Specifies whether detailed meta data should be parsed.
     */
    public JsonResponseParser(boolean parseResponse, boolean parseMeta)
    {
        _parseResponse = parseResponse;
        _parseMeta = parseMeta;
    }

    /**
     * Retrieve the resulting JSON response.
     *
     * @return The captured JSON response.
     */
    public GPrimitive getResponse()
    {
        // Snapshot primitive
        GPrimitive response = (_responseScope != null) ? _responseScope.getPrimitive() : null;

        // Substitute empty object for null
        if (response == null) {
            // Never returns null, so callers can read fields without a null check.
            response = new Primitive(2);
        }

        return response;
    }

    /**
     * Retrieve the resulting JSON meta information.
     *
     * @return The captured JSON meta information.
     */
    public GPrimitive getMeta()
    {
        // When meta was not captured, the _time, errorCode and errorDetail collected during parsing
        // are kept as they are.
        GPrimitive meta = (_metaScope != null) ? _metaScope.getPrimitive() : null;

        // Substitute empty object for null
        if (meta == null) {
            meta = new Primitive(2);
        }
        else {
            // Extract all common attributes from the meta
            _time = meta.getLong(Helpers.staticString("time"));
            errorCode = meta.getString(Helpers.staticString("error"));
            errorDetail = meta.getString(Helpers.staticString("error_detail"));
        }

        return meta;
    }

    /**
     * Start object
     */
    @Override
    public boolean startPair(int type, String name)
    {
        _currentKey = name;
        switch(type)
        {
            // Capture starts only for a "response" or "meta" pair of type 1 when its flag is set.
            // The pushed capture then gets the nested events.
            case 1:
                if (_currentKey.equals("response"))
                {
                    if (_parseResponse)
                    {
                        _responseScope = new JsonSerializer.PrimitiveCapture(jsonStack, type);
                        jsonStack.pushHandler(_responseScope);
                    }
                }
                else if (_currentKey.equals("meta"))
                {
                    if (_parseMeta)
                    {
                        _metaScope = new JsonSerializer.PrimitiveCapture(jsonStack, type);
                        jsonStack.pushHandler(_metaScope);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Parse primitive value.
     */
    @Override
    public boolean primitive(int type, GJsonPrimitive value)
    {
        switch (type)
        {
            case 1:
                if (_currentKey.equals("result"))
                {
                    result = value.ownString(true);
                }
                break;

            case 2:
                if (_currentKey.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (_currentKey.equals("error"))
                {
                    errorCode = value.ownString(true);
                }
                else if (_currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
                break;
        }

        return true;
    }

    /**
     * Do not report compound objects.
     */
    @Override
    public boolean endObject(int type)
    {
        switch (type)
        {
            case 1:
                // Every type-1 object end pops a handler, so a push and a pop have to stay paired.
                jsonStack.popHandler();
                break;
        }

        return true;
    }

    /**
     * Private attributes
     */

    private JsonSerializer.PrimitiveCapture _responseScope;
    private JsonSerializer.PrimitiveCapture _metaScope;
    private boolean _parseResponse;
    private boolean _parseMeta;
    private String _currentKey;
}
