package com.briroto.android.hal;

/**
 * Hears that a GContactsProvider has finished loading.
 */
public interface GContactsListener
{
    /**
     * The provider passed is the one that finished, ready for getPeople.
     */
    void contactsProviderUpdateComplete(GContactsProvider provider);
}
