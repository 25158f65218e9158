package com.briroto.android.lib;

/**
 * One contact of a person.
 */
public interface GContact
{
    /**
     * 1 phone number, 2 e-mail address.
     */
    int getType();

    /**
     * A phone number or an e-mail address, as getType tells.
     */
    String getAddress();
}
