package com.briroto.android.lib;

/**
 * A postal address of an address book contact, with the label of its kind ("home", "work", ...).
 */
public class ContactPostal implements GContact
{
    /**
     * The label may be null; the address is stored as given.
     */
    public ContactPostal(String label, String address)
    {
        _label = label;
        _address = address;
    }

    /**
     * Always 3, the postal address type.
     */
    @Override
    public int getType()
    {
        return 3;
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
