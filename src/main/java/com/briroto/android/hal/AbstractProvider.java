package com.briroto.android.hal;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for providers that react to session, user, ticket and history events. Subclasses override
 * send, onStarted and onStopped.
 */
class AbstractProvider implements GEventListener
{
    /**
     * self is set in start, so this must not run before start.
     */
    protected void notify(int eventId)
    {
        // Only send if the user has an id.
        if(null != self.getId())
        {
            send(eventId);
        }
    }
    
    public void send(int eventId)
    {        
    }

    public void setActive(boolean active)
    {
        
    }

    /**
     * The same wrapped listener is attached to the session, the user and the user's avatar, and
     * stop removes it from all three.
     */
    public void start(GBriroto briroto)
    {
        this.briroto = briroto;

        // Listen for events.
        GEventListener eventListener = Helpers.wrapThis(this);
        this.briroto.addListener(eventListener);

        // Get user.
        self = briroto.getUserManager().getSelf();
        self.addListener(eventListener);
        self.getAvatar().addListener(eventListener);

        // Let subclasses know they can do one-time setup.
        onStarted();
    }

    /**
     * onStopped runs while the listeners are still attached and briroto is still set. Removal uses
     * a newly wrapped listener, so it matches only if Helpers.wrapThis returns an equal listener
     * for the same object.
     */
    public void stop()
    {
        // Let subclasses know they should do any one-time tear-down.
        onStopped();

        // Un-listen for events.
        GEventListener eventListener = Helpers.wrapThis(this);
        briroto.removeListener(eventListener);
        self.removeListener(eventListener);
        self.getAvatar().removeListener(eventListener);
        for (GTicket ticket : tickets)
        {
            ticket.removeListener(eventListener);
        }
        tickets.clear();

        // self is kept after stop.
        briroto = null;
    }

    public void onStarted()
    {

    }

    public void onStopped()
    {

    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        switch (type)
        {
            // Both event types take the same path: bit 0x1 of code sends event 1.
            case 3:
            case 7:
            {
                if ((code & 0x1) != 0)
                {
                    notify(1);
                }
                
                break;
            }            
            case 1:
            {
                // The bits are tested in order with else, so a code carrying 0x80 never reaches
                // the ticket added or removed handling.
                if ((code & 0x80) != 0)
                {
                    // Simulate adding all events to internal listener.
                    briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
                }
                else if ((code & 0x20000) != 0)
                {
                    // A ticket was added.  If it is ours and in one of the flagged states, notify.
                    GTicket ticket = (GTicket)object;
                    // Every added ticket gets the listener, but only the user's own tickets with
                    // one of the 0x12 state bits send event 2.
                    if (ticket.isMine() && 0 != (ticket.getState() & 0x12))
                    {
                        notify(2);
                    }
                    
                    // Listen for changes to the ticket.
                    ticket.addListener(Helpers.wrapThis(this));
                    tickets.add(ticket);
                }
                else if ((code & 0x40000) != 0)
                {
                    // A ticket was removed.  We may need to end.
                    GTicket ticket = (GTicket)object;
                    // Removal sends event 2 for any ticket, not only the user's own, while the
                    // session is started.
                    if (briroto.isStarted())
                    {
                        notify(2);
                    }
                    
                    // Stop listening for changes to the ticket.
                    ticket.removeListener(Helpers.wrapThis(this));
                    tickets.remove(ticket);
                }
                
                break;
            }
            case 4:
            {
                GTicket ticket = (GTicket)object;
                
                // The two checks are independent, so a code with both bits sends event 2 twice.
                if ((code & 0x10) != 0 && ticket.isMine())
                {                
                    notify(2);
                }
                
                if ((code & 0x1000000) != 0 && ticket.isMine())
                {
                    notify(2);
                }
                
                break;
            }
            default:
                break;
        }
    }

    protected GBriroto briroto;    
    protected GUser self;
    private final Set<GTicket> tickets = new HashSet<GTicket>();
}
