package com.briroto.android.lib;

/**
 * A phone number of an address book contact, with the label of its kind ("home", "work", ...).
 */
public class ContactPhone implements GContact
{
    /**
     * The label may be null; the number is what getAddress returns.
     */
    public ContactPhone(String label, String number)
    {
        _label = label;
        _address = number;
    }

    /**
     * Always 1, the phone number type.
     */
    @Override
    public int getType()
    {
        return 1;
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
