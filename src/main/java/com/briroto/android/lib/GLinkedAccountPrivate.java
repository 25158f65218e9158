/*
 * Adds the state and server error setters a linked-account refresh reports through.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GServerError;

interface GLinkedAccountPrivate extends GLinkedAccount
{
    void setState(int state);

    void setError(GServerError error);
}
