/*
 * Supplies a provider name and id, both read from HandoffConstants, as overrides of
 * HandoffProviderBase, and keeps no state of its own.
 */
package com.briroto.android.lib;

/*package*/ class TicketHandoffProvider extends HandoffProviderBase
{
    public TicketHandoffProvider()
    {
    }

    //
    // Overrides
    //
    @Override
    public String getProviderName()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER();
    }

    @Override
    public String getProviderId()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER_ID();
    }
}
