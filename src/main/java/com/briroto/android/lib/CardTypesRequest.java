/*
 * Request for the list of card types at a fixed path; url returns false because no query string is
 * added.
 */
package com.briroto.android.lib;

class CardTypesRequest extends ServerRequest {
    public CardTypesRequest(final RequestCallback callback) {
        _callback = callback;
    }

    @Override
    public boolean url(final StringBuilder builder) {
        builder.append("cards/types");

        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
