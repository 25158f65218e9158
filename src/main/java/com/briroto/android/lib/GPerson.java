package com.briroto.android.lib;

import com.briroto.android.core.GArray;

/**
 * A person of the address book (or an application) with its contacts.
 */
public interface GPerson
{
    int getId();

    String getNormalizedName();

    /**
     * Contacts are read as an array and added one at a time.
     */
    GArray<GContact> getContacts();

    void addContact(GContact contact);
}
