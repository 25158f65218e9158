/*
 * Builds the request path for a card's activity feed, adding optional range, paging and sort
 * parameters as a query string.
 */
package com.briroto.android.lib;

class CardActivityRequest extends ServerRequest {
    /**
     * A value of -1 for the numbers and null for the strings means that parameter is left out of
     * the query.
     */
    public CardActivityRequest(final RequestCallback callback, final GCardPrivate card, final long fromTimestamp, final long toTimestamp, final String fromId, final String toId, final long limit, final String sort)
    {
        _callback = callback;
        this.card = card;
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
        this.fromId = fromId;
        this.toId = toId;
        this.limit = limit;
        this.sort = sort;
    }

    @Override
    public boolean url(final StringBuilder builder)
    {
        builder.append("cards/");
        builder.append(card.getId());
        builder.append("/");
        builder.append("activity");

        // hasQueryParam picks '?' for the first parameter and '&' for each later one, and is
        // returned to show whether a query string was added. For example, fromTimestamp 100 and
        // limit 20 with everything else absent gives cards/<id>/activity?from_ts=100&limit=20 and
        // returns true. With nothing set, the path ends at activity and false is returned.
        boolean hasQueryParam = false;
        if (-1L != fromTimestamp) {
            builder.append('?');
            builder.append("from_ts=");
            builder.append(fromTimestamp);
            hasQueryParam = true;
        }

        if (-1L != toTimestamp) {
            builder.append(hasQueryParam ? '&' : '?');
            builder.append("to_ts=");
            builder.append(toTimestamp);
            hasQueryParam = true;
        }

        if (null != fromId) {
            builder.append(hasQueryParam ? '&' : '?');
            builder.append("from_id=");
            builder.append(fromId);
            hasQueryParam = true;
        }

        if (null != toId) {
            builder.append(hasQueryParam ? '&' : '?');
            builder.append("to_id=");
            builder.append(toId);
            hasQueryParam = true;
        }

        if (-1L != limit) {
            builder.append(hasQueryParam ? '&' : '?');
            builder.append("limit=");
            builder.append(limit);
            hasQueryParam = true;
        }

        if (null != sort) {
            builder.append(!hasQueryParam ? '?' : '&');
            builder.append("sort=");
            builder.append(sort);
            hasQueryParam = true;
        }

        return hasQueryParam;
    }

    @Override
    public int methodType() {
        return 1;
    }

    private GCardPrivate card;
    private long fromTimestamp;
    private long toTimestamp;
    private String fromId;
    private String toId;
    private long limit;
    private String sort;
}
