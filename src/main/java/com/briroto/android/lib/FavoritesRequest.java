/*
 * Fetches the user's favorites and passes them to the favorites manager. A streaming JSON handler
 * fills in result, version, time and error fields, and captures the data subtree as a primitive
 * while the response is parsed. process forwards the captured favorites and version only when
 * result is "ok". cancel discards any partial parse by swapping in a fresh handler.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/* package private */ class FavoritesRequest extends ApiRequest {
    public FavoritesRequest(final GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        response = new FavoritesResponse();
        _responseHandler = response;
    }

    public int shouldAdd(final GApiEndpoint that)
    {
        // Answers 4 for another FavoritesRequest, whatever its state, and 0 for any other
        // endpoint.
        if (!(that instanceof FavoritesRequest)) {
            return 0;
        }
        return 4;
    }

    public boolean url(final StringBuilder path)
    {
        path.append("users/self/favorites");
        return false;
    }

    public boolean process()
    {
        if (response.result.equals("ok")) {
            ((GFavoritesManagerPrivate)_briroto.getFavoritesManager()).updateFavorites(response.favorites, response.version, -1L);
            return true;
        }
        return false;
    }

    public void cancel()
    {
        // _responseHandler is what the parser feeds, so both references are replaced together and
        // no half-read fields remain.
        response = new FavoritesResponse();
        _responseHandler = response;
    }

    private static class FavoritesResponse extends JsonResponseHandler {
        public FavoritesResponse()
        {
        }

        public boolean startPair(final int depth, final String name)
        {
            currentKey = name;
            // At depth 2 a "data" key pushes a PrimitiveCapture onto the handler stack, so the
            // whole data value is collected as one primitive instead of passing through
            // primitive() below.
            if (2 == depth) {
                if (currentKey.equals("data")) {
                    dataHandler = new JsonSerializer.PrimitiveCapture(jsonStack, depth);
                    jsonStack.pushHandler(dataHandler);
                }
            }
            return true;
        }

        public boolean primitive(final int depth, final GJsonPrimitive value)
        {
            // Depth 1 holds only result; version, time and the error fields are read one level
            // further down.
            switch (depth) {
            case 1:
                if (currentKey.equals("result")) {
                    result = value.ownString(true);
                }
                break;

            case 2:
                if (currentKey.equals("version")) {
                    version = value.ownString(false);
                } else if (currentKey.equals("time")) {
                    _time = value.getLong();
                } else if (currentKey.equals("error")) {
                    errorCode = value.ownString(true);
                } else if (currentKey.equals("error_detail")) {
                    errorDetail = value.ownString(true);
                }
                break;
            }
            return true;
        }

        public boolean endObject(final int depth)
        {
            switch (depth) {
            case 1:
                // Closing the top-level object pops this handler off the parse stack.
                jsonStack.popHandler();
                break;

            case 2:
                // Any object closing at depth 2 copies out the captured data, if a data key was
                // seen.
                if (dataHandler != null) {
                    favorites = dataHandler.getPrimitive();
                }
                break;
            }
            return true;
        }

        private JsonSerializer.PrimitiveCapture dataHandler;
        public String version;
        public GPrimitive favorites;
    }

    private GBrirotoPrivate _briroto;
    private FavoritesResponse response;
}
