/*
 * Shared base for card server actions: subclasses set _briroto and card, and their callbacks
 * extend CardCallback. On the three-argument success path, CardCallback runs the subclass's
 * two-argument onSuccess first and then feeds the extra payload into the card's activity.
 * cancelCard puts the card in state 1 and drops it from the card manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Common base class for Card related server requests
 */
class CardAction implements GCommon
{
    public static class CardCallback<T> implements ServerRequest.RequestCallback
    {
        public void setOwner(T owner)
        {
            this.owner = owner;
        }

        protected T owner;

        @Override
        public void onSuccess(ServerRequest request, GPrimitive envelope)
        {
        }

        @Override
        public void onSuccess(ServerRequest request, GPrimitive envelope, GPrimitive extraKey2)
        {
            // The subclass handles the response before activity events are appended. The owner
            // must be a CardAction, because it is cast on the next line.
            onSuccess(request, envelope);
            ((CardAction)owner).addActivityEvents(extraKey2);
        }

        @Override
        public void onError(ServerRequest request, String reason) {}
    }

    protected void addActivityEvents(GPrimitive eventsContainer)
    {
        if (null != card && null != eventsContainer) {
            // Only the "activity" entry of the container is read, so a container without that
            // entry adds nothing.
            GPrimitive events = eventsContainer.get(Helpers.staticString("activity"));
            if (null != events) {
                // Add events to activity
                GVector<GCardEvent> eventVector = new GVector<GCardEvent>();
                CardParser.readEvents(eventVector, events);
                // The cast requires the card's activity object to implement GCardActivityPrivate,
                // as CardActivityImpl does.
                GCardActivityPrivate activity = (GCardActivityPrivate)card.getActivity();
                activity.addEvents(eventVector);
            }
        }
    }

    protected void cancelCard()
    {
        card.setState(1);
        GCardManagerPrivate cardManagerPrivate = _briroto.getCardManagerPrivate();
        cardManagerPrivate.removeCard(card);
    }
    

    protected GBrirotoPrivate _briroto;
    protected GCardPrivate card;
}
