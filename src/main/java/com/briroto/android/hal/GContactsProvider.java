/*
 * Interface for reading contacts; the listener passed to start hears when loading has finished.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GPerson;

/**
 * Reads the address book.
 */
public interface GContactsProvider
{
    void start(GContactsListener listener, GHandler handler);

    void stop();

    void setActive(boolean isActive);

    void refresh();

    GVector<GPerson> getPeople();

    /**
     * The contact id selects whose picture to load.
     */
    GDrawable loadAvatar(long contactId);
}
