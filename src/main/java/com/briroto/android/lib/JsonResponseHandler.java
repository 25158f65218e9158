/*
 * Base handler for API JSON replies: it records the name of the pair being parsed in currentKey
 * and holds the result, error code, error detail and time that subclasses fill and requests read.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/* package */ class JsonResponseHandler extends JsonHandlerBasic
{
    public String currentKey;
    public String result;
    public String errorCode;
    public String errorDetail;
    public GJsonHandlerStack jsonStack;
    public long _time;

    public JsonResponseHandler()
    {
        currentKey = Helpers.emptyString();
        result = Helpers.emptyString();
        errorCode = Helpers.emptyString();
        errorDetail = Helpers.emptyString();
        _time = 0l;
    }

    @Override
    public boolean startPair(int stackId, String name)
    {
        currentKey = name;
        return true;
    }

    @Override
    public boolean endPair(int stackId)
    {
        // currentKey is null between pairs.
        currentKey = null;
        return true;
    }
}
