/*
 * Fetches full details for one card from the server and loads them into that card object. start
 * posts a CardDetailRequest whose handler holds this task. On success the JSON is read into the
 * card by CardParser.readCardFull and the optional callback is told. An "invalid_access" error
 * cancels the card through cancelCard, and any other error is dropped. The callback only fires if
 * it was set before the response arrives.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardFetchTask extends CardAction
{
    public CardFetchTask(GBrirotoPrivate briroto, GCardPrivate card)
    {
        _briroto = briroto;
        this.card = card;
        this.includeMembers = false;
        this.includeEvents = false;
    }

    /**
     * Chooses whether the request also asks for the card's members and events; the shorter
     * constructor leaves both false.
     */
    public CardFetchTask(GBrirotoPrivate briroto, GCardPrivate card, boolean includeMembers, boolean includeEvents)
    {
        _briroto = briroto;
        this.card = card;
        this.includeMembers = includeMembers;
        this.includeEvents = includeEvents;
    }

    public void setCallback(CardFetchCallback callback)
    {
        this.callback = callback;
    }

    public void start()
    {
        // The handler receives the task through Helpers.wrapThis, and both trailing true flags are
        // passed unchanged to invokeEndpoint.
        _briroto.getServerPost().invokeEndpoint(new CardDetailRequest(new CardFetchHandler(Helpers.<CardFetchTask>wrapThis(this)), card.getId(), includeMembers, includeEvents), true, true);
    }

    private void onCardFetched(GPrimitive json)
    {
        // Load new data, fire callback and that's about it.
        CardParser.readCardFull(card, json);
        // Without a callback the card is still updated in place; only the notification is skipped.
        if (callback != null)
        {
            callback.onCardFetched(card);
        }
    }

    private static class CardFetchHandler extends CardCallback<CardFetchTask>
    {
        public CardFetchHandler(CardFetchTask owner)
        {
            setOwner(owner);
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive json)
        {
            owner.onCardFetched(json);
        }

        @Override
        public void onError(ServerRequest request, String errorType)
        {
            if (errorType.equals("invalid_access"))
            {
                owner.cancelCard();
            }
        }
    }

    private boolean includeMembers;
    private boolean includeEvents;
    private CardFetchCallback callback;

    public interface CardFetchCallback extends GCommon
    {
        public void onCardFetched(GCardPrivate card);
    }
}
