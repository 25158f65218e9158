package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Locale;

/**
 * The person behind an invite to an SDK user (invite type 1): named after the user's nickname.
 */
class PersonImpl implements GPerson
{
    /**
     * The user is kept, not its nickname. Contacts start empty.
     */
    public PersonImpl(GUserPrivate user)
    {
        _user = user;
        _contacts = new GVector<GContact>();
    }

    /**
     * A user is no address-book entry, so it has no contact id (0).
     */
    @Override
    public int getId()
    {
        return 0;
    }

    /**
     * Lower case follows the device locale, so the same nickname can normalize differently between
     * locales (the Turkish "I", for one).
     */
    @Override
    public String getNormalizedName()
    {
        // Read each time, as the nickname may arrive after the person is made
        return Helpers.safeStr(_user.getNickname()).toLowerCase(Locale.getDefault());
    }

    @Override
    public GArray<GContact> getContacts()
    {
        return _contacts;
    }

    @Override
    public void addContact(GContact contact)
    {
        _contacts.addElement(contact);
    }

    private GUserPrivate _user;
    private GVector<GContact> _contacts;
}
