package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * Receives the people read from the address book.
 */
interface GPeopleHolder
{
    /**
     * Takes the whole list at once, as a GVector.
     */
    void setPeople(GVector<GPerson> people);
}
