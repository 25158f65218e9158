package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Locale;

/**
 * A person of the device's address book, or an application shown as a person, with the phone
 * numbers, e-mail and postal addresses added to it.
 */
public class PersonLocal implements GPerson
{
    /**
     * A contact; the display name is used, or given and family name when it is empty.
     */
    public PersonLocal(int id, String givenName, String familyName, String displayName, GImage icon)
    {
        _id = id;
        // Example: an empty display name with given "Ann" and family "Lee" gives "Ann Lee". With
        // only a given name, the trailing space is trimmed off.
        _name = Helpers.isEmpty(displayName)
            ? (Helpers.safeStr(givenName) + " " + Helpers.safeStr(familyName)).trim()
            : displayName;
        _icon = icon;
    }

    /**
     * An application, which has no contact id (0).
     */
    public PersonLocal(String name, GImage icon)
    {
        // The name goes in as the display name, so it is kept as given.
        this(0, null, null, name, icon);
    }

    @Override
    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public GImage getIcon()
    {
        return _icon;
    }

    /**
     * The name in lower case, for sorting and matching.
     */
    @Override
    public String getNormalizedName()
    {
        // Lower case follows the device locale, so the same name can sort differently between
        // locales.
        return _name.toLowerCase(Locale.getDefault());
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

    private int _id;
    private String _name;
    private GImage _icon;
    private GVector<GContact> _contacts = new GVector<GContact>();
}
