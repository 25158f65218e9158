package com.briroto.android.lib;

/**
 * A e-mail address of an address book contact, with the label of its kind ("home", "work", ...).
 */
public class ContactEmail implements GContact
{
    /**
     * The label may be null; the address is stored as given.
     */
    public ContactEmail(String label, String address)
    {
        _label = label;
        _address = address;
    }

    /**
     * Always 2, the e-mail address type.
     */
    @Override
    public int getType()
    {
        return 2;
    }

    @Override
    public String getAddress()
    {
        return _address;
    }

    /**
     * The label, or null when the kind is unknown.
     */
    public String getLabel()
    {
        return _label;
    }

    private String _label;
    private String _address;
}
