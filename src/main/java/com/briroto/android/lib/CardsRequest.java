/*
 * Request for the card list at a fixed path; url returns false because no query string is added.
 */
package com.briroto.android.lib;

class CardsRequest extends ServerRequest {
    public CardsRequest(final RequestCallback callback) {
        _callback = callback;
    }

    @Override
    public boolean url(final StringBuilder builder) {
        builder.append("cards");

        return false;
    }

    @Override
    public int methodType() {
        return 1;
    }
}
