package com.briroto.android.api;

/**
 * Holds the provider that hands tickets over to another owner.
 */
public interface GHandoffManager
{
    /**
     * Check isEnabled on the provider before calling handoff.
     */
    GHandoffProvider getHandoffProvider();
}
